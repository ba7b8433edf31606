package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * Spawn scatter that collapses to a single point — the default scatter of
 * a {@link ParticleConfig}.
 */
public class PointOffset implements OffsetStrategy {
    private final Vector3 point;
    /**
     * The point is copied here and again on every scatter call, so callers may mutate the result
     * freely.
     */
    public PointOffset(Vector3 point) { this.point = new Vector3(point); }

    public Vector3 scatter(Random rng) { return new Vector3(point); }
    /**
     * A single point has no spread.
     */
    public float   radius()            { return 0f; }
}
