/*
 * Builds a texture-blend map for the terrain floor of the visible tile window, but only when the
 * scanned area holds at least one water-cut tile. Each tile seeds its ground texture into a sparse
 * grid of 32-unit subcells. Each output texel then gathers nearby seeds into at most four atlas
 * layers with normalized weights, packed into two RGBA8 texture arrays. update runs on the GL
 * thread each frame: it waits for the window to stay unchanged, hands build to one background
 * worker, drains finished results into two small LRU caches keyed by a window hash, and uploads
 * cached data. bind and disable then hand the textures and origin to the shader.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Holds the GL texture names, the uploaded window and the async job state, so one instance must be
 * driven from a single GL thread; only the job fields are shared with the worker, under jobLock or
 * through the volatile result slot.
 */
final class TerrainFloorBlend {
    /**
     * Texture units that bind uses for the layer-index array and the weight array; both are also
     * passed to the shader.
     */
    static final int TEXTURE_UNIT = 10;
    static final int WEIGHT_UNIT = 11;

    /**
     * World units per tile; with SUBCELLS_PER_TILE this gives subcells of 128 / 4 = 32 units, the
     * grid step used by Diffusion and by each output texel.
     */
    private static final int TILE = 128;
    private static final int SUBCELLS_PER_TILE = 4;
    private static final int TOP_LAYERS = 4;
    // Radius, in subcells, sampled around each output texel when gathering
    // diffused texture influence.
    private static final int FLOOR_BLEND_SAMPLE_RADIUS = 4;
    private static final int MAX_CACHED_BLEND_DATA = 16;
    /**
     * How long the same window key must be requested before a build is submitted, so a window that
     * changes every frame never starts a build.
     */
    private static final long BUILD_STABLE_DELAY_MS = 750L;
    /**
     * GL texture names, 0 meaning none yet; uploadArray reuses a non-zero name, so later uploads
     * overwrite the same textures.
     */
    private int textureHandle;
    private int weightHandle;
    private int tileSize;
    private int originX;
    private int originZ;
    private boolean ready;
    /**
     * Key of the window whose result is on the GPU or known to be empty; Long.MIN_VALUE means
     * none, which forces the next update to look the key up again.
     */
    private long uploadedKey = Long.MIN_VALUE;

    // ── Async build state ────────────────────────────────────────────────
    // Builds run on a single background thread; the result is uploaded on
    // the GL thread once it is ready. Until then the scene renders without
    // floor blending.
    private final Object jobLock = new Object();
    private ExecutorService worker;
    private Future<?> activeJob;
    private long activeKey = Long.MIN_VALUE;
    /**
     * Debounce state: the key last seen by update and when it first appeared.
     */
    private long pendingKey = Long.MIN_VALUE;
    private long pendingSinceMs;
    /**
     * Written by the worker when a build ends and read by update on the GL thread; volatile makes
     * the finished BlendData visible across the threads.
     */
    private volatile BuildResult completedJob;
    /**
     * Access-ordered LinkedHashMap, so each get refreshes an entry and the least recently used one
     * is evicted once more than 16 are held.
     */
    private final LinkedHashMap<Long, BlendData> dataCache = new LinkedHashMap<>(
        MAX_CACHED_BLEND_DATA, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, BlendData> eldest) {
            return size() > MAX_CACHED_BLEND_DATA;
        }
    };
    /**
     * Keys whose build produced no blend data, so update stops rebuilding them; a key is in at
     * most one of the two caches, since cache removes it from the other.
     */
    private final LinkedHashMap<Long, Boolean> emptyCache = new LinkedHashMap<>(
        MAX_CACHED_BLEND_DATA, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
            return size() > MAX_CACHED_BLEND_DATA;
        }
    };

    /**
     * Returns true only while blend textures for the current window are uploaded and usable.
     * Returns false while the window is off, empty, waiting out the debounce or being built, so
     * the caller renders without blending until a later call succeeds.
     */
    boolean update(Ground[][] grounds, TerrainAtlas atlas, int minX, int maxX, int minZ, int maxZ) {
        if (Client.waterReflectionQuality <= 0 || grounds == null || atlas == null || !atlas.isBuilt()) {
            ready = false;
            uploadedKey = Long.MIN_VALUE;
            pendingKey = Long.MIN_VALUE;
            return false;
        }
        // X is clamped against the column count and Z against the longest column, so an
        // out-of-range window shrinks rather than failing; clamping max against the new min keeps
        // max at least min.
        minX = clamp(minX, 0, grounds.length);
        maxX = clamp(maxX, minX, grounds.length);
        int sceneSize = sceneTileSize(grounds);
        minZ = clamp(minZ, 0, sceneSize);
        maxZ = clamp(maxZ, minZ, sceneSize);
        if (maxX <= minX || maxZ <= minZ) {
            ready = false;
            // Forgetting the uploaded window makes a return to it upload again.
            uploadedKey = Long.MIN_VALUE;
            return false;
        }
        long key = blendKey(grounds, atlas, minX, maxX, minZ, maxZ);

        // Drain any finished background build into the cache.
        BuildResult finished = completedJob;
        if (finished != null) {
            synchronized (jobLock) {
                // Clears the slot only if it still holds the result read above, so a result
                // published in between is left for the next call.
                if (completedJob == finished) {
                    completedJob = null;
                    activeJob = null;
                    activeKey = Long.MIN_VALUE;
                }
            }
            // The drained result may belong to an earlier window, and it is cached under its own
            // key all the same.
            cache(finished);
        }

        if (uploadedKey == key) {
            return ready;
        }
        BlendData data = dataCache.get(key);
        if (data != null) {
            // On an upload failure uploadedKey is left unchanged, so the next call tries the
            // upload again.
            if (upload(data)) {
                uploadedKey = key;
                return true;
            }
            return false;
        }
        if (emptyCache.containsKey(key)) {
            ready = false;
            uploadedKey = key;
            return false;
        }

        long nowMs = System.currentTimeMillis();
        if (pendingKey != key) {
            // Only build once the window has stayed unchanged for a while.
            pendingKey = key;
            pendingSinceMs = nowMs;
            return false;
        }
        // Example: a key first seen at t=1000 ms is skipped at t=1500 and submitted from t=1750
        // on, each later call going to requestBuild until the result is cached.
        if (nowMs - pendingSinceMs < BUILD_STABLE_DELAY_MS) {
            return false;
        }
        requestBuild(grounds, atlas, minX, maxX, minZ, maxZ, key);
        return false;
    }

    /**
     * ready is cleared first, so any failed or partial upload leaves bind refusing to bind.
     */
    boolean upload(BlendData data) {
        ready = false;
        if (data == null || !data.active || data.dimension <= 0 || Gdx.gl30 == null) {
            return false;
        }
        GL30 gl = Gdx.gl30;
        textureHandle = uploadArray(gl, textureHandle, data.dimension, data.textureBytes);
        weightHandle = uploadArray(gl, weightHandle, data.dimension, data.weightBytes);
        tileSize = data.tileSize;
        originX = data.originX;
        originZ = data.originZ;
        // uploadArray returns 0 when a byte array does not match dimension²·4, which leaves the
        // blend not ready.
        ready = textureHandle != 0 && weightHandle != 0;
        return ready;
    }

    boolean bind(GameRenderShader shader) {
        if (!ready || shader == null) {
            return false;
        }
        GL30 gl = Gdx.gl30;
        if (gl == null || textureHandle == 0 || weightHandle == 0) {
            return false;
        }
        gl.glActiveTexture(GL30.GL_TEXTURE0 + TEXTURE_UNIT);
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureHandle);
        gl.glActiveTexture(GL30.GL_TEXTURE0 + WEIGHT_UNIT);
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, weightHandle);
        // Restores unit 0 as the active unit, so later texture binds by other code do not replace
        // the blend arrays on units 10 and 11.
        gl.glActiveTexture(GL30.GL_TEXTURE0);
        shader.setFloorBlending(true, TEXTURE_UNIT, WEIGHT_UNIT, 0, 0, tileSize,
            floorDecayDistance(), originX, originZ);
        return true;
    }

    void disable(GameRenderShader shader) {
        if (shader != null) {
            shader.setFloorBlending(false, TEXTURE_UNIT, WEIGHT_UNIT, 0, 0,
                Math.max(1, tileSize), floorDecayDistance(), 0.0f, 0.0f);
        }
    }

    /**
     * Uploads the pixels as a one-layer RGBA8 2D array texture of dimension×dimension and returns
     * its name, or 0 without touching GL when the byte count is wrong. The buffer is direct, as
     * LWJGL-style GL bindings read from native memory.
     */
    private static int uploadArray(GL30 gl, int handle, int dimension, byte[] pixels) {
        if (pixels == null || pixels.length != dimension * dimension * 4) {
            return 0;
        }
        if (handle == 0) {
            handle = gl.glGenTexture();
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length).order(ByteOrder.nativeOrder());
        buffer.put(pixels);
        buffer.flip();
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, handle);
        gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8, dimension, dimension, 1,
            0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, buffer);
        // Nearest filtering keeps each texel's stored layer index as is, instead of blending it
        // with a neighbour's index.
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        return handle;
    }

    /**
     * Pure function of its inputs, safe to call on the worker. The square texture side is the
     * larger window extent. Example: a 10×8-tile window gives tileSize 10, dimension 40, 1600
     * texels and 6400 bytes per array.
     */
    static BlendData build(Ground[][] grounds, TerrainAtlas atlas, int minX, int maxX, int minZ, int maxZ) {
        if (Client.waterReflectionQuality <= 0 || grounds == null || atlas == null) {
            return BlendData.EMPTY;
        }
        int tileSize = Math.max(maxX - minX, maxZ - minZ);
        if (tileSize <= 0) {
            return BlendData.EMPTY;
        }

        Diffusion diffusion = new Diffusion();
        boolean hasWater = false;
        // Pad the scan 6 tiles beyond the rendered window so seeds just
        // outside the edge still contribute to subcells inside it.
        int scanMinX = clamp(minX - 6, 0, grounds.length);
        int scanMaxX = clamp(maxX + 6, scanMinX, grounds.length);
        int sceneTileSize = sceneTileSize(grounds);
        for (int planeX = scanMinX; planeX < scanMaxX; planeX++) {
            Ground[] column = grounds[planeX];
            if (column == null) continue;
            int scanMinZ = clamp(minZ - 6, 0, column.length);
            int scanMaxZ = clamp(maxZ + 6, scanMinZ, Math.min(column.length, sceneTileSize));
            for (int planeZ = scanMinZ; planeZ < scanMaxZ; planeZ++) {
                Ground tile = column[planeZ];
                if (tile == null) continue;
                boolean watercut = tile.waterOverlayTexture > 0;
                // Seed positions are in world units relative to the window's minimum corner, so
                // padded tiles to the left or above get negative coordinates.
                int baseX = (planeX - minX) * TILE;
                int baseZ = (planeZ - minZ) * TILE;
                hasWater |= watercut;
                // Water-cut tiles seed their replacement texture (when one is
                // set) instead of the authored one, with a wider but weaker
                // footprint than ordinary tiles.
                if (tile.squareTile != null) {
                    int seedTexture = tile.squareTile.groundTexture;
                    seedTexture = (watercut && tile.waterReplacementTexture >= 0)
                        ? tile.waterReplacementTexture
                        : seedTexture;
                    diffusion.seed(baseX, baseZ, seedTexture, watercut);
                }
                if (tile.cutTile != null && tile.cutTile.groundTextures != null) {
                    // Seed each distinct texture of the cut tile once.
                    Set<Integer> seen = new HashSet<>();
                    for (int textureId : tile.cutTile.groundTextures) {
                        int effectiveTexture = (watercut && tile.waterReplacementTexture >= 0)
                            ? tile.waterReplacementTexture
                            : textureId;
                        if (effectiveTexture >= 0 && seen.add(effectiveTexture)) {
                            diffusion.seed(baseX, baseZ, effectiveTexture, watercut);
                        }
                    }
                }
            }
        }
        // With no water-cut tile in the scanned area the window gets no blend at all, even if
        // textures were seeded.
        if (!hasWater || diffusion.isEmpty()) {
            return BlendData.EMPTY;
        }

        int dimension = tileSize * SUBCELLS_PER_TILE;
        int pixelCount = dimension * dimension;
        byte[] texturePixels = new byte[pixelCount * 4];
        byte[] weightPixels = new byte[pixelCount * 4];
        // Each texel stores up to TOP_LAYERS atlas layers and their
        // normalized weights, gathered from the surrounding subcells.
        for (int x = 0; x < dimension; x++) {
            for (int z = 0; z < dimension; z++) {
                int centerX = x * (TILE / SUBCELLS_PER_TILE);
                int centerZ = z * (TILE / SUBCELLS_PER_TILE);
                ArrayList<Contribution> top = diffusion.topAt(centerX, centerZ, FLOOR_BLEND_SAMPLE_RADIUS);
                // Texels are laid out with x as the row and z as the column; slots beyond the
                // contributions found stay zero.
                int offset = (x * dimension + z) * 4;
                for (int slot = 0; slot < TOP_LAYERS && slot < top.size(); slot++) {
                    Contribution contribution = top.get(slot);
                    // The layer number is stored doubled in one byte, so layers above 127 all
                    // clamp to 255.
                    texturePixels[offset + slot] = (byte) clamp(atlas.layerFor(contribution.textureId) * 2, 0, 255);
                    // Example: normalized weights 0.75 and 0.25 are stored as 191 and 63 after
                    // truncation.
                    weightPixels[offset + slot] = (byte) clamp((int) (contribution.weight * 255.0f), 0, 255);
                }
            }
        }
        return new BlendData(true, dimension, tileSize, minX * TILE, minZ * TILE, texturePixels, weightPixels);
    }

    /**
     * Returns the larger of the column count and the longest column, so Z bounds still cover a
     * jagged array whose columns differ in length or are null.
     */
    private static int sceneTileSize(Ground[][] grounds) {
        int sceneSize = 0;
        for (Ground[] column : grounds) {
            if (column == null) continue;
            if (column.length > sceneSize) {
                sceneSize = column.length;
            }
        }
        return Math.max(grounds.length, sceneSize);
    }

    private static float floorDecayDistance() {
        // The floor-blend decay distance passed to the shader: 15 tiles (1920 units) on Android,
        // 30 tiles (3840) elsewhere.
        return TILE * (GraphicsDisplay.isAndroidApp() ? 15.0f : 30.0f);
    }

    /**
     * Assumes min ≤ max; when min > max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    // ── Async build plumbing ─────────────────────────────────────────────

    static final class BlendData {
        /**
         * Marks a window with nothing to blend; upload rejects it because active is false.
         */
        static final BlendData EMPTY = new BlendData(false, 0, 0, 0, 0, null, null);

        final boolean active;
        final int dimension;
        final int tileSize;
        /**
         * Origin in world units of the window's minimum corner, minX·TILE and minZ·TILE.
         */
        final int originX;
        final int originZ;
        final byte[] textureBytes;
        final byte[] weightBytes;

        BlendData(boolean active, int dimension, int tileSize, int originX, int originZ,
            byte[] textureBytes, byte[] weightBytes) {
            this.active = active;
            this.dimension = dimension;
            this.tileSize = tileSize;
            this.originX = originX;
            this.originZ = originZ;
            this.textureBytes = textureBytes;
            this.weightBytes = weightBytes;
        }
    }

    /**
     * Submits at most one build at a time. While a job is still running, a request for another
     * window returns and is retried on the next update after the job finishes.
     */
    private void requestBuild(Ground[][] grounds, TerrainAtlas atlas, int minX, int maxX, int minZ, int maxZ,
        long key) {
        synchronized (jobLock) {
            if (activeJob != null && activeJob.isDone()) {
                activeJob = null;
                activeKey = Long.MIN_VALUE;
            }
            if (activeJob != null && !activeJob.isDone()) {
                return;
            }
            if (activeKey == key) {
                return;
            }
            activeKey = key;
            activeJob = worker().submit(() -> {
                long startNs = System.nanoTime();
                BlendData data = BlendData.EMPTY;
                try {
                    // Any exception or error leaves data as EMPTY, so a failed build is cached as
                    // empty and its key is not rebuilt until it falls out of emptyCache.
                    data = build(grounds, atlas, minX, maxX, minZ, maxZ);
                } catch (Throwable t) {
                    System.out.println("[FloorBlendJob] build failed: " + t);
                } finally {
                    long ns = System.nanoTime() - startNs;
                    if (ns >= 100_000_000L) { // ≥100 ms worth surfacing
                        System.out.println("[FloorBlendJob] build="
                            + String.format(Locale.US, "%.1f", ns / 1_000_000.0) + "ms"
                            + " window=" + minX + ".." + maxX + "," + minZ + ".." + maxZ
                            + " active=" + data.active + " dim=" + data.dimension);
                    }
                }
                // Published after the timing log, and only after build has fully returned.
                completedJob = new BuildResult(key, data);
            });
        }
    }

    /**
     * Created lazily under jobLock. The thread is a daemon, so it does not keep the JVM alive, and
     * it runs at minimum priority to stay behind rendering.
     */
    private ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "terrain-floor-blend");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        }
        return worker;
    }

    private void cache(BuildResult result) {
        if (result.data.active) {
            emptyCache.remove(result.key);
            dataCache.put(result.key, result.data);
        } else {
            dataCache.remove(result.key);
            emptyCache.put(result.key, Boolean.TRUE);
        }
    }

    private static final class BuildResult {
        final long key;
        final BlendData data;

        BuildResult(long key, BlendData data) {
            this.key = key;
            this.data = data;
        }
    }

    /**
     * Uses the 64-bit FNV-1a offset basis and prime. Each int is sign-extended before the XOR, so
     * negative values change the high bits too.
     */
    private static long blendKey(Ground[][] grounds, TerrainAtlas atlas, int minX, int maxX, int minZ, int maxZ) {
        long key = 0xcbf29ce484222325L;
        // The key holds the identity of the grounds array, not its contents. Changing tiles inside
        // the same array keeps the key and reuses any cached or empty result. The atlas does not
        // enter the key.
        key = mix(key, System.identityHashCode(grounds));
        key = mix(key, Client.waterReflectionQuality > 0 ? 1 : 0);
        key = mix(key, minX);
        key = mix(key, maxX);
        key = mix(key, minZ);
        key = mix(key, maxZ);
        return key;
    }

    private static long mix(long key, int value) {
        key ^= value;
        return key * 0x100000001b3L;
    }

    /**
     * Sparse map from a subcell key to the summed seed weight of each texture at that subcell.
     */
    private static final class Diffusion {
        private final HashMap<Long, HashMap<Integer, Float>> cells = new HashMap<>();

        boolean isEmpty() {
            return cells.isEmpty();
        }

        /**
         * Adds the texture to every subcell within radius steps of the seed. Example with the
         * default factor 0.5: an ordinary tile gives 0.5 at the center, 0.5/3 ≈ 0.167 one step
         * away and 0.5/5 = 0.1 diagonally. A water-cut tile starts from 0.0625 and reaches two
         * steps, with 0.0625/9 ≈ 0.0069 at the far corners.
         */
        void seed(int baseX, int baseZ, int textureId, boolean watercut) {
            if (textureId < 0) {
                return;
            }
            int radius = watercut ? 2 : 1;
            float strength = watercut ? 0.125f : 1.0f;
            strength *= textureBlendFactor(textureId);
            if (strength <= 0.0f) {
                return;
            }
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    float distance = 1.0f + (Math.abs(x) + Math.abs(z)) * 2.0f;
                    float weight = x == 0 && z == 0 ? strength : strength / distance;
                    long key = key(baseX + x * 32, baseZ + z * 32);
                    HashMap<Integer, Float> cell = cells.get(key);
                    if (cell == null) {
                        cell = new HashMap<>();
                        cells.put(key, cell);
                    }
                    Float existing = cell.get(textureId);
                    cell.put(textureId, existing == null ? weight : existing + weight);
                }
            }
        }

        /**
         * Sums every texture over the (2·radius+1)² subcells around (x, z), dividing by 1 +
         * Manhattan step distance; radius 4 reads 81 subcells. It keeps the four largest sums and
         * rescales them to total 1, e.g. {a: 0.9, b: 0.3} becomes {a: 0.75, b: 0.25}. It returns
         * an empty list when nothing is found.
         */
        ArrayList<Contribution> topAt(int x, int z, int radius) {
            HashMap<Integer, Float> sums = new HashMap<>();
            for (int xx = -radius; xx <= radius; xx++) {
                int ax = Math.abs(xx);
                for (int zz = -radius; zz <= radius; zz++) {
                    float distance = 1.0f + ax + Math.abs(zz);
                    HashMap<Integer, Float> cell = cells.get(key(x + xx * 32, z + zz * 32));
                    if (cell == null) {
                        continue;
                    }
                    for (Map.Entry<Integer, Float> entry : cell.entrySet()) {
                        float weight = entry.getValue() / distance;
                        Float existing = sums.get(entry.getKey());
                        sums.put(entry.getKey(), existing == null ? weight : existing + weight);
                    }
                }
            }
            ArrayList<Contribution> result = new ArrayList<>(sums.size());
            for (Map.Entry<Integer, Float> entry : sums.entrySet()) {
                result.add(new Contribution(entry.getKey(), entry.getValue()));
            }
            // Sorts by descending weight; equal weights keep HashMap iteration order.
            Collections.sort(result);
            float total = 0.0f;
            int kept = Math.min(TOP_LAYERS, result.size());
            for (int i = 0; i < kept; i++) {
                total += result.get(i).weight;
            }
            if (total <= 0.0f) {
                return new ArrayList<>();
            }
            ArrayList<Contribution> normalized = new ArrayList<>(kept);
            for (int i = 0; i < kept; i++) {
                Contribution contribution = result.get(i);
                normalized.add(new Contribution(contribution.textureId, contribution.weight / total));
            }
            return normalized;
        }

        private static long key(int x, int z) {
            // Puts the subcell x index in the high 32 bits and the z index in the low 32. The mask
            // stops a negative z from sign-extending over x, e.g. x=64, z=-32 gives (2<<32) ^
            // 0xFFFFFFFF.
            return (((long) (x / 32)) << 32) ^ ((z / 32) & 0xffffffffL);
        }
    }

    /**
     * Multiplies the seed strength in Diffusion.seed, e.g. 0.7 for an ordinary tile gives a center
     * weight of 0.7, and 0.125·0.7 = 0.0875 for a water-cut one.
     */
    private static float textureBlendFactor(int textureId) {
        // Per-texture seed strength; 0 keeps a texture out of the blend.
        return switch (textureId) {
            case 197 -> 0.875f;
            case 301, 492, 507, 595, 600, 619 -> 0.0f;
            case 499, 506, 608, 928, 929 -> 0.7f;
            case 505 -> 0.7f;
            default -> 0.5f;
        };
    }

    private static final class Contribution implements Comparable<Contribution> {
        final int textureId;
        final float weight;

        Contribution(int textureId, float weight) {
            this.textureId = textureId;
            this.weight = weight;
        }

        @Override
        public int compareTo(Contribution other) {
            // Operands are reversed so that sorting orders contributions from heaviest to
            // lightest.
            return Float.compare(other.weight, this.weight);
        }
    }
}
