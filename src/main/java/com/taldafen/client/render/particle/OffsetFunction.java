package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

/**
 * Strategy for a per-particle positional offset, evaluated on each update and
 * added to the particle's current position.
 *
 * <p>Given the particle progress {@code t ∈ [0, 1)} and two random seeds
 * {@code rndA, rndB ∈ [0, 1)} (fixed per particle at spawn), returns a single
 * delta {@link Vector3} for this update.
 */
@FunctionalInterface
public interface OffsetFunction {
    /**
     * Called on every update. The result is added each time, so a constant result accumulates as
     * drift.
     */
    Vector3 offset(double t, double rndA, double rndB);
}
