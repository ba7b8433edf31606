package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

/**
 * Fixed-capacity particle pool with swap compaction. Zero per-frame
 * allocation: {@link #tick} walks the live range and packs alive particles
 * toward the front via swap, so the live prefix length is always
 * {@link #activeCount}.
 *
 * <p>The pool does not drive emitters; callers spawn particles through
 * {@link #spawn}.
 */
public class ParticlePool {
    /**
     * Slots [0, activeCount) hold live particles. Slots past that hold stale instances that are
     * reused on spawn.
     */
    private final Particle[] particles;
    private final int capacity;
    private int activeCount = 0;
    private int spawnSeq = 0;

    public ParticlePool() {
        this(ParticleConfig.poolCap());
    }

    public ParticlePool(int cap) {
        this.capacity = cap;
        // Every slot is allocated up front, so neither spawn nor tick allocates.
        this.particles = new Particle[cap];
        for (int i = 0; i < cap; i++) {
            particles[i] = new Particle();
        }
    }

    public int capacity()    { return capacity; }
    public int activeCount() { return activeCount; }

    /** Direct slot access. */
    public Particle at(int slot) { return particles[slot]; }

    /** Spawn one particle. Returns the slot index, or {@code -1} if full or config is null. */
    public int spawn(ParticleConfig config, Vector3 origin, float scale) {
        // A rejected spawn does not consume a sequence number.
        if (config == null || activeCount >= capacity) return -1;
        // New particles go at the end of the live prefix, which keeps it contiguous.
        int slot = activeCount;
        // spawnSeq wraps on int overflow.
        particles[slot].init(config, origin, spawnSeq++, scale);
        activeCount++;
        return slot;
    }

    /** Convenience overload with unit scale. */
    public int spawn(ParticleConfig config, Vector3 origin) {
        return spawn(config, origin, 1.0f);
    }

    /**
     * Resolve a config by integer id and spawn a particle. Returns the slot index
     * or {@code -1} if the id is invalid / pool is full.
     */
    public int spawnById(int configId, Vector3 origin) {
        // Unknown ids resolve to null, so they hit the -1 path in spawn.
        return spawn(ParticleConfig.byId(configId), origin, 1.0f);
    }

    /**
     * Advance every live particle by {@code deltaTicks}, pack expired
     * particles into the tail via swap, and shrink {@link #activeCount}
     * to the survivor count. Returns the new active count.
     */
    public int tick(double deltaTicks) {
        int write = 0;
        // write never passes i. Swapping rather than overwriting keeps every Particle instance in
        // the array and preserves the survivors' order.
        for (int i = 0; i < activeCount; i++) {
            Particle p = particles[i];
            if (p.update(deltaTicks)) {
                if (write != i) {
                    Particle tmp = particles[write];
                    particles[write] = p;
                    particles[i] = tmp;
                }
                write++;
            }
        }
        activeCount = write;
        return activeCount;
    }

    /** Reset activeCount to 0 without touching slot state. */
    public void clear() { activeCount = 0; }
}
