package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * Spawn scatter — picks the initial offset of a particle, sampled with the
 * shared particle RNG in {@link Particle#init}. The result is added to the
 * emitter position.
 */
public interface OffsetStrategy {

    /** Returns one spawn offset, to be added to the emitter position. */
    Vector3 scatter(Random rng);

    /** Characteristic scatter size of this strategy. */
    float radius();
}
