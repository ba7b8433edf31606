package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * Scatter source that offsets samples from {@code anchor} on the XY plane by a
 * random angle, with each axis scaled by the radius times its own random factor.
 * Snow uses this to spread flakes around the anchor; further per-particle
 * movement comes from the config's {@link OffsetFunction}.
 */
public class DiskScatterOffset implements OffsetStrategy {
    /**
     * The anchor is copied, so later changes to the caller's vector do not move the disk.
     */
    private final Vector3 anchor;
    private final float radius;

    public DiskScatterOffset(Vector3 center, float radius) {
        this.anchor = new Vector3(center);
        this.radius = radius;
    }

    public Vector3 scatter(Random rng) {
        // theta is uniform over [0, 2π).
        double theta = rng.nextFloat() * Math.PI * 2.0;
        // Each axis takes its own factor in [0, 1), so every sample stays within radius of the
        // anchor on the XY plane.
        float rx = (float) Math.cos(theta) * radius * rng.nextFloat();
        float ry = (float) Math.sin(theta) * radius * rng.nextFloat();
        return new Vector3(anchor.x + rx, anchor.y + ry, anchor.z);
    }

    public float radius() {
        return radius;
    }
}
