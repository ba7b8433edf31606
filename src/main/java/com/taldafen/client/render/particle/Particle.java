package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

/**
 * A single live particle slot. Mutable-by-design: {@link ParticlePool} reuses
 * {@code Particle} instances in place so we never allocate per tick.
 *
 * <p>{@code brightness} follows the config's start/end size curve, and
 * {@code renderSize} follows its brightness curve and feeds the per-particle
 * size sent to the shader.
 */
public class Particle {
    public ParticleConfig config;
    public int seqId;
    public int spriteFrameId;

    public Vector3 position;
    public Vector3 velocity;

    /** Ticks elapsed since spawn. */
    public double elapsed = 0.0;

    /** Current value of the config's start/end size curve. */
    public double brightness;

    /** Scale multiplier applied by the emitter at spawn time (default 1.0). */
    public double scale = 1.0;

    /** Render size before the final scale multiplication in {@link #finalSize()}. */
    public double renderSize;

    /** Random seeds fixed at spawn (used by offset functions for per-particle jitter). */
    public double rndA = 0.0;
    public double rndB = 0.0;

    public boolean expired = false;

    /**
     * Reset this slot with a fresh spawn. Called by {@link ParticlePool#spawn}.
     */
    public void init(ParticleConfig cfg, Vector3 emitterPos, int seqId, float scale) {
        config         = cfg;
        this.seqId     = seqId;
        spriteFrameId  = cfg.spriteFrameId();
        this.scale     = scale;
        elapsed        = 0.0;
        expired        = false;

        // position is a fresh vector, so adding emitterPos changes neither the scatter result nor
        // emitterPos.
        Vector3 offset = cfg.scatter().scatter(ParticleConfig.RNG);
        position = new Vector3(offset);
        position.add(emitterPos);
        // The velocity is copied, so this slot does not share the config's vector.
        velocity = new Vector3(cfg.velocity());

        renderSize = cfg.brightnessStart() * scale;
        brightness = cfg.startSize();

        // Without motion, rndA and rndB keep whatever the previous occupant of this reused slot
        // set.
        if (cfg.motion() != null) {
            rndA = (float) Math.random();
            rndB = (float) Math.random();
        }
    }

    /**
     * Advance the particle by {@code dt} ticks. Returns {@code false} once the
     * particle has expired (either lifetime reached or config was null).
     */
    public boolean update(double dt) {
        // A slot that was never initialised has no config and counts as dead.
        if (config == null) return false;
        elapsed += dt;
        // Expiry is checked before moving, so t stays below 1. With lifetime 45 and dt 1, t runs
        // 1/45 to 44/45.
        if (elapsed >= config.lifetimeTicks()) {
            expired = true;
            return false;
        }

        position.mulAdd(velocity, (float) dt);
        double t = elapsed / config.lifetimeTicks();

        // Interpolate between startSize and endSize.
        double sizeSpan = config.endSize() - config.startSize();
        // When start and end are equal, brightness keeps the startSize value set in init.
        if (sizeSpan != 0) {
            brightness = config.startSize() + t * sizeSpan;
        }

        // Render size curve.
        float bSpan = config.brightnessEnd() - config.brightnessStart();
        // Spans of 0.01 or less count as flat and use the branches below.
        if (Math.abs(bSpan) > 0.01f) {
            renderSize = (config.brightnessStart() + t * bSpan) * scale;
        } else if (t > 0.8f) {
            // Fade-out clause — last 20% of lifetime tapers the render size.
            renderSize = config.brightnessStart() * (1.0 - t) * 5.0;
        } else {
            renderSize = config.brightnessStart() * scale;
        }

        if (config.motion() != null) {
            Vector3 d = config.motion().offset(t, rndA, rndB);
            // The motion delta is added on every update, so it builds up over the lifetime.
            position.add(d.x, d.y, d.z);
        }
        return true;
    }

    /**
     * Final quad size emitted to the vertex shader: the render size multiplied by the emitter scale.
     */
    public double finalSize() { return renderSize * scale; }
}
