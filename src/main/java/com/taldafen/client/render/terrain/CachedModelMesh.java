package com.taldafen.client.render.terrain;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.Rasterizer;

import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Cached GPU mesh for a {@link Model}.
 *
 * <p>Built once via {@link ModelMeshBuilder} and kept keyed by model identity,
 * so subsequent renders just bind the stored {@link Mesh} and draw it.
 *
 * <p>{@link #hasTransparency()} reports whether any triangle has an alpha value
 * in [1..253].
 */
public final class CachedModelMesh {

    private final Mesh mesh;
    private final int vertexCount;
    private final boolean hasTransparency;

    private CachedModelMesh(Mesh mesh, int vertexCount, boolean hasTransparency) {
        this.mesh = mesh;
        this.vertexCount = vertexCount;
        this.hasTransparency = hasTransparency;
    }

    public Mesh mesh() { return mesh; }
    public int vertexCount() { return vertexCount; }
    public boolean hasTransparency() { return hasTransparency; }

    /** Sentinel for "model failed to build; don't retry". */
    private static final CachedModelMesh EMPTY = new CachedModelMesh(null, 0, false);

    /** Cached meshes, keyed by model identity. */
    private static final IdentityHashMap<Model, CachedModelMesh> CACHE = new IdentityHashMap<>();

    /**
     * Cross-thread signal that every cached mesh is stale. Consumed on the
     * render thread via {@link #drainRequestedClear()}.
     */
    private static volatile boolean clearRequested;

    /**
     * Consecutive failed build attempts per model. Once a model reaches
     * {@link #MAX_BUILD_RETRY} failures it is permanently marked EMPTY.
     */
    private static final IdentityHashMap<Model, Integer> MISS = new IdentityHashMap<>();
    /** Failure-count threshold. */
    private static final int MAX_BUILD_RETRY = 16;

    /**
     * Look up (or build) the cached mesh for {@code model}. Returns null if the
     * model has no usable geometry, or if building produced no vertices.
     *
     * <p>After {@link #MAX_BUILD_RETRY} failed builds the model is stored as
     * {@link #EMPTY}, so the build is not attempted again.
     */
    public static CachedModelMesh of(Model model, IntSet scratch) {
        // CACHE and MISS are plain IdentityHashMaps with no locking, so of and clearCacheNow must
        // run on a single thread. Keying by identity means two equal but distinct Model objects
        // get separate meshes.
        if (model == null) return null;
        CachedModelMesh cached = CACHE.get(model);
        // An EMPTY entry means the model was given up on; callers get null and never see the
        // sentinel's null mesh.
        if (cached != null) return cached == EMPTY ? null : cached;

        // Models with no geometry are neither cached nor counted in MISS, so this check runs again
        // on every call.
        if (model.vertexCount <= 0 || model.triangleCount <= 0) {
            return null;
        }

        // Each vertex takes 15 floats and each triangle 3 vertices, with room for at least 64
        // vertices. For example, 100 triangles reserve 300 * 15 = 4500 floats, and 10 triangles
        // still reserve 64 * 15 = 960.
        FloatArray sink = new FloatArray(Math.max(64, model.triangleCount * 3) * TerrainMeshBuilder.FLOATS_PER_VERTEX);
        boolean threw = false;
        try {
            ModelMeshBuilder.appendModel(sink, model, 0, 0, 0, 0, 0, 0,
                    TerrainRenderer.sharedAtlas(),
                    Rasterizer.modelsTextured, scratch);
        } catch (Throwable t) {
            // Any throwable from the builder counts as a failed build, the same as producing zero
            // vertices.
            threw = true;
        }

        int verts = threw ? 0 : (sink.size / TerrainMeshBuilder.FLOATS_PER_VERTEX);
        if (verts == 0) {
            // Allow a few retries before giving up on the model for good.
            Integer attempts = MISS.get(model);
            int n = attempts == null ? 0 : attempts;
            // n counts earlier failures. With MAX_BUILD_RETRY at 16, failures 1 to 15 are recorded
            // and return null. On the 16th, n is 15, the test fails, and the model is stored as
            // EMPTY.
            if (n + 1 < MAX_BUILD_RETRY) {
                MISS.put(model, n + 1);
                return null;
            }
            MISS.remove(model);
            CACHE.put(model, EMPTY);
            System.out.println("[CachedModelMesh] EMPTY after " + MAX_BUILD_RETRY
                    + " tries: verts=" + model.vertexCount + " tris=" + model.triangleCount
                    + " threw=" + threw);
            return null;
        }
        // A successful build drops the failure count, since CACHE now answers for this model.
        MISS.remove(model);

        // Copy into an exactly-sized array for upload.
        float[] packed = new float[sink.size];
        System.arraycopy(sink.items, 0, packed, 0, sink.size);

        Mesh m = TerrainRenderer.newWorldMesh(verts);
        m.setVertices(packed, 0, packed.length);

        boolean hasAlpha = false;
        // Transparency comes only from triangleAlphaValues. A null array or values of 0, 254 or
        // 255 leave the mesh opaque.
        int[] alphas = model.triangleAlphaValues;
        if (alphas != null) {
            for (int i = 0; i < alphas.length; i++) {
                int a = alphas[i];
                if (a > 0 && a < 254) { hasAlpha = true; break; }
            }
        }
        CachedModelMesh out = new CachedModelMesh(m, verts, hasAlpha);
        // The cache owns this Mesh; it is disposed only by clearCacheNow.
        CACHE.put(model, out);
        return out;
    }

    /**
     * Schedule a cache clear for the next render-thread drain. Safe to call from
     * any thread.
     */
    public static void requestClear() {
        // This only sets a flag; disposing meshes needs the GL context, so the work waits for
        // drainRequestedClear.
        clearRequested = true;
    }

    /**
     * Render-thread hook — flushes a pending clear requested via
     * {@link #requestClear()}.
     */
    static void drainRequestedClear() {
        if (clearRequested) {
            // The flag is reset before clearing, so a request that arrives during the clear
            // survives until the next drain.
            clearRequested = false;
            clearCacheNow();
        }
    }

    /** Disposes and drops every cached mesh. */
    static void clearCacheNow() {
        Iterator<CachedModelMesh> iter = CACHE.values().iterator();
        while (iter.hasNext()) {
            CachedModelMesh cm = iter.next();
            // EMPTY holds no mesh and is skipped. Clearing both maps gives every failed model a
            // new set of retries.
            if (cm != null && cm != EMPTY && cm.mesh != null) cm.mesh.dispose();
        }
        CACHE.clear();
        MISS.clear();
    }
}
