package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * Scatter source whose samples fall inside an axis-aligned square of half-width
 * {@code halfWidth} on the XY plane, keeping the anchor's Z. Rain uses this;
 * further per-particle movement comes from the config's {@link OffsetFunction}.
 */
public class LineDriftOffset implements OffsetStrategy {
    /**
     * The anchor is copied, so changes to the caller's vector do not move the scatter square.
     */
    private final Vector3 anchor;
    private final float halfWidth;

    public LineDriftOffset(Vector3 anchor, float halfWidth) {
        this.anchor = new Vector3(anchor);
        this.halfWidth = halfWidth;
    }

    public Vector3 scatter(Random rng) {
        // (u - 0.5) * 2 maps [0, 1) to [-1, 1). With halfWidth 3072, x falls in [anchor.x - 3072,
        // anchor.x + 3072).
        float x = anchor.x + (rng.nextFloat() - 0.5f) * 2f * halfWidth;
        float y = anchor.y + (rng.nextFloat() - 0.5f) * 2f * halfWidth;
        return new Vector3(x, y, anchor.z);
    }

    /**
     * Reports the half-width as this strategy's radius.
     */
    public float radius() {
        return halfWidth;
    }
}
