package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Static particle-effect configuration.
 *
 * <p>Presets are registered by name in {@link #init()} and given a compact
 * index; {@link #byId(int)} is a direct array lookup, so per-frame code never
 * touches the name map.
 */
public class ParticleConfig {

    // ─── Registry ────────────────────────────────────────────────────────

    private static final Map<String, ParticleConfig> REGISTRY = new HashMap<>();
    private static ParticleConfig[] indexed = null;
    private static int nextIndex = 0;
    private static boolean initialised = false;

    /** RNG shared by all configs; not per-instance. */
    public static final Random RNG = new Random(System.currentTimeMillis());

    /**
     * Read only when a pool is built with the no-argument constructor.
     */
    private static int poolCap = 4096; // default; overridden by setPoolCap

    // ─── Core fields ────────────────────────────────────────────────────────

    private OffsetFunction motion;
    private float startSize       = 100.0F;
    private float endSize         = 100.0F;
    /**
     * A negative colour (the default -1) makes the renderer fall back to white, or to the start
     * colour when only the end is negative.
     */
    private int   startColorRgb   = -1;
    private int   endColorRgb     = -1;
    private float sizeMultiplier  = 1.0F;

    /** Base spawn offset; {@link #jitteredSpawn} adds a small random delta on each axis. */
    private Vector3 spawnBaseOffset = new Vector3(0, 0, 0);
    private Vector3 velocity        = new Vector3(0, 0, 0);

    private float lifetimeTicks    = 1.0F;
    private float brightnessStart  = 1.0F;
    private float brightnessScale  = 1.0F;
    private float brightnessEnd    = 0.9F;
    public  boolean stickToGround  = false;

    private int[] spriteFrameIds   = { 848 };
    private Vector3 driftAnchor    = new Vector3(0, 0, 0);
    /**
     * The default scatter is the origin, so particles spawn exactly at the emitter position.
     */
    private OffsetStrategy scatter = new PointOffset(new Vector3(0, 0, 0));
    private float scatterCube      = 1.5F;

    /** Index into {@link #indexed}; assigned at registration. */
    private int index = 0;

    public ParticleConfig() {}

    /** Copy constructor — used to build variants from a base config. */
    public ParticleConfig(ParticleConfig src) {
        this.endSize        = src.endSize;
        this.startSize      = src.startSize;
        this.brightnessEnd  = src.brightnessEnd;
        this.brightnessScale= src.brightnessScale;
        this.endColorRgb    = src.endColorRgb;
        this.startColorRgb  = src.startColorRgb;
        this.velocity       = new Vector3(src.velocity);
        this.spawnBaseOffset= new Vector3(src.spawnBaseOffset);
        this.driftAnchor    = new Vector3(src.driftAnchor);
        this.lifetimeTicks  = src.lifetimeTicks;
        this.scatterCube    = src.scatterCube;
        this.brightnessStart= src.brightnessStart;
        this.scatter        = src.scatter;
        this.spriteFrameIds = src.spriteFrameIds;
        this.motion         = src.motion;
        this.sizeMultiplier = src.sizeMultiplier;
    }

    // ─── Bootstrap ───────────────────────────────────────────────────────────

    /** Build the preset library. Safe to call multiple times. */
    public static void init() {
        // Clearing makes repeated calls rebuild the table instead of adding to it.
        REGISTRY.clear();

        // Per-particle XY offset: random angle from rA, radius 1..3 from rB.
        OffsetFunction snowMotion = new OffsetFunction() {
            public Vector3 offset(double t, double rA, double rB) {
                // r lies in [1, 3) for rB in [0, 1).
                double r = 1.0 + rB * 2.0;
                // phi lies in [0, 2π) for rA in [0, 1).
                double phi = (float)(rA * Math.PI * 2);
                float x = (float)(r * Math.cos(phi));
                float y = (float)(r * Math.sin(phi));
                return new Vector3(x, y, 0f);
            }
        };

        // Snow and rain presets at three sizes (24/48/72).
        for (int h = 24; h <= 72; h += 24) {
            // Produces keys such as "snow_flakes_48" and "snow_flakes_48x48".
            REGISTRY.put("snow_flakes_" + h,     makeSnow(h, snowMotion));
            REGISTRY.put("snow_flakes_" + h + "x" + h, makeRain(h, snowMotion));
            REGISTRY.put("rain_" + h,            makeSnow(h, snowMotion));
            REGISTRY.put("rain_" + h + "x" + h,  makeRain(h, snowMotion));
        }
        REGISTRY.put("snow_flakes_ge", makeSnow(48f, snowMotion));

        REGISTRY.put("smoke",   makeSmoke());
        REGISTRY.put("sparks",  makeSpark());
        REGISTRY.put("sparkle", makeSparkle());

        // Index-assign from 0, with 256 spare slots in the lookup table.
        indexed = new ParticleConfig[REGISTRY.size() + 256];
        nextIndex = 0;
        // Indices follow the map's iteration order, not the order of the put calls above.
        for (ParticleConfig cfg : REGISTRY.values()) {
            cfg.index = nextIndex;
            indexed[nextIndex] = cfg;
            nextIndex++;
        }
        initialised = true;
    }

    /**
     * True after {@link #init()} has populated the preset table.
     */
    public static boolean isInitialised() { return initialised; }

    /** Number of preset configs currently registered (for diagnostics). */
    public static int registeredCount() { return REGISTRY.size(); }

    /**
     * Resolve a preset name to its compact index. Returns {@code -1} for
     * unknown names.
     */
    public static short idOf(String name) {
        // Lookup by name builds the table on first use. byId does not.
        if (!initialised) init();
        ParticleConfig c = REGISTRY.get(name);
        // The index is narrowed to short. Unknown names give -1.
        return c != null ? (short) c.index : -1;
    }

    /** O(1) lookup by index. Null for invalid indices. */
    public static ParticleConfig byId(int id) {
        // Before init() has run, every id resolves to null.
        if (indexed == null) return null;
        if (id < 0 || id >= indexed.length) return null;
        return indexed[id];
    }

    // ─── Preset factories ────────────────────────────────────────────────────

    /** Snow preset scaled by the given size, with disk scatter. */
    private static ParticleConfig makeSnow(float h, OffsetFunction motion) {
        ParticleConfig cfg = new ParticleConfig();
        cfg.scatterCube      = 1.0F;
        cfg.velocity         = new Vector3(0F, 0F, 30F);
        cfg.spawnBaseOffset  = new Vector3(0F, 0F, 30F);
        cfg.lifetimeTicks   = 45F;
        cfg.startColorRgb   = 0xFFFFFF;
        cfg.endColorRgb     = 0xFFFFFF;
        cfg.startSize       = 80F;
        cfg.endSize         = 64F;
        cfg.spriteFrameIds  = new int[]{ 0x33C, 0x4EA };
        // For h = 48: newH = 3072, a = 24, a² = 576, and 576 × 0.0025 = 1.44. The extra π/4 factor
        // gives about 1.131.
        float newH          = h * 64F;
        float a             = newH / 128F;
        cfg.brightnessStart = (float) Math.pow(a, 2.0) * 0.0025F * 0.7853982F;
        // For h = 48 this is a disk of radius 3072, 1250 units below the anchor on Z.
        cfg.scatter         = new DiskScatterOffset(new Vector3(0F, 0F, -1250F), newH * 1.0F);
        cfg.motion          = motion;
        return cfg;
    }

    /** Rain preset scaled by the given size. Same skeleton, line-drift scatter. */
    private static ParticleConfig makeRain(float h, OffsetFunction motion) {
        ParticleConfig cfg = new ParticleConfig();
        cfg.scatterCube      = 1.0F;
        cfg.velocity         = new Vector3(0F, 0F, 30F);
        cfg.spawnBaseOffset  = new Vector3(0F, 0F, 30F);
        cfg.lifetimeTicks   = 45F;
        cfg.startColorRgb   = 0xFFFFFF;
        cfg.endColorRgb     = 0xFFFFFF;
        cfg.startSize       = 80F;
        cfg.endSize         = 64F;
        cfg.spriteFrameIds  = new int[]{ 0x33C, 0x4EA };
        // For h = 48: newH = 3072 and brightnessStart = 576 × 0.0025 = 1.44, without the π/4
        // factor.
        float newH          = h * 64F;
        float a             = newH / 128F;
        cfg.brightnessStart = (float) Math.pow(a, 2.0) * 0.0025F;
        // The square's half-width equals newH, 3072 for h = 48.
        cfg.scatter         = new LineDriftOffset(new Vector3(0F, 0F, -1250F), newH);
        cfg.motion          = motion;
        return cfg;
    }

    /** Smoke preset. */
    private static ParticleConfig makeSmoke() {
        ParticleConfig cfg = new ParticleConfig();
        cfg.scatterCube = 2F;
        cfg.endSize = 7F;
        cfg.startColorRgb = 0xFFFFFF;
        cfg.endColorRgb = 0xFFFFFF;
        cfg.brightnessStart = 0.10F;
        cfg.startSize = 30F;
        cfg.endSize = 15F;
        cfg.spriteFrameIds = new int[]{ 890 };
        cfg.sizeMultiplier = 2.25F;
        cfg.lifetimeTicks = 30F;
        return cfg;
    }

    /** Spark preset. */
    private static ParticleConfig makeSpark() {
        ParticleConfig cfg = new ParticleConfig();
        cfg.scatterCube = 2F;
        cfg.endSize = 8F;
        cfg.startColorRgb = 0xFFFFFF;
        cfg.endColorRgb = 0xFFFFFF;
        cfg.brightnessStart = 0.20F;
        cfg.startSize = 100F;
        cfg.endSize = 75F;
        cfg.spriteFrameIds = new int[]{ 858 };
        cfg.brightnessEnd = 0.5F;
        cfg.sizeMultiplier = 0.5F;
        cfg.lifetimeTicks = 100F;
        return cfg;
    }

    /** Sparkle preset — short-lived, 33 ticks. */
    private static ParticleConfig makeSparkle() {
        // All other fields keep their defaults, including brightnessStart 1.0 and the point
        // scatter at the origin.
        ParticleConfig cfg = new ParticleConfig();
        cfg.brightnessEnd = 0.25F;
        cfg.spriteFrameIds = new int[]{ 857 };
        cfg.startSize = 100F;
        cfg.endSize = 33F;
        cfg.lifetimeTicks = 33F;
        return cfg;
    }

    // ─── Pool sizing ────────────────────────────────────────────────────────

    /** Current pool cap used by {@link ParticlePool} via {@link #poolCap()}. */
    public static int poolCap() { return poolCap; }

    /** Override the pool capacity; applies to pools created afterwards. */
    public static int setPoolCap(int cap) { return poolCap = cap; }

    // ─── Getters ─────────────────────────────────────────────────────────────

    public float       startSize()       { return startSize; }
    public float       endSize()         { return endSize; }
    public float       brightnessStart() { return brightnessStart; }
    public float       brightnessEnd()   { return brightnessEnd; }
    public float       brightnessScale() { return brightnessScale; }
    public float       lifetimeTicks()   { return lifetimeTicks; }
    public float       sizeMultiplier()  { return sizeMultiplier; }
    public int         startColorRgb()   { return startColorRgb; }
    public int         endColorRgb()     { return endColorRgb; }
    public Vector3     velocity()        { return velocity; }
    public OffsetFunction motion()       { return motion; }
    public OffsetStrategy scatter()      { return scatter; }
    public int         index()           { return index; }

    /** Pick a random sprite frame from this preset's sequence. */
    public int spriteFrameId() { return spriteFrameIds[RNG.nextInt(spriteFrameIds.length)]; }

    /** Uniform-cube jitter on {@link #spawnBaseOffset} in each axis. */
    public Vector3 jitteredSpawn() {
        float c = scatterCube;
        return new Vector3(
                spawnBaseOffset.x + rand(-c, c),
                spawnBaseOffset.y + rand(-c, c),
                spawnBaseOffset.z + rand(-c, c));
    }

    private static float rand(float min, float max) {
        // The result is always min plus a whole number. For c = 1.5 the span is 4, giving -1.5,
        // -0.5, 0.5 or 1.5.
        int scale = (int)(Math.random() * (max - min + 1));
        return scale + min;
    }

}
