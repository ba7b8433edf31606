package com.taldafen.client.render.terrain.anim;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.model.Model;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide registry of {@link BakedFrame}s keyed by
 * {@code (modelId, frameId)}, plus the manager for the shared
 * position/normal atlases the frames live in.
 */
public final class BakedAnimationCache {

    /** Atlas dimension floor, also used when the device limit can't be queried. */
    private static final int DEFAULT_MAX_DIM = 4096;

    /** Texture units the baked-animation atlases are bound to. */
    public static final int POSITION_TEX_UNIT = 14;
    /**
     * bindFor remembers what it bound to these units. Any other code that binds them leaves that
     * memory stale until clear() resets it.
     */
    public static final int NORMAL_TEX_UNIT = 15;

    /** Atlases: a 2048-wide one and a maxDim-wide one for larger meshes. */
    private static final List<BakedFrameTexture> atlases = new ArrayList<>();

    /** key -> baked record. A frame whose atlas is exhausted is not cached. */
    private static final ConcurrentHashMap<String, BakedFrame> cache =
            new ConcurrentHashMap<>();

    /** Baked frames waiting to be uploaded by {@link #processUploads()}. */
    private static final Queue<PendingUpload> pendingUploads = new ConcurrentLinkedQueue<>();

    /** True once {@link #init()} allocated the atlases; every getOrBake returns null until then. */
    private static boolean initialized = false;

    /** Resolved atlas dimension. */
    private static int maxDim = DEFAULT_MAX_DIM;

    // Last-bound atlases, so repeated binds of the same atlas are skipped.
    private static int boundPos = -1;
    private static int boundNrm = -1;

    private static final class PendingUpload {
        final BakedFrame frame;
        final BakedAnimationBaker.Encoded enc;

        PendingUpload(BakedFrame frame, BakedAnimationBaker.Encoded enc) {
            this.frame = frame;
            this.enc = enc;
        }
    }

    private BakedAnimationCache() {
    }

    /** Allocates the atlases at the device-supported width: 8192 when the device allows it,
     *  4096 otherwise; below 4096 GPU animation stays disabled. Must be called from the GL thread. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Only 8192 or 4096 is ever chosen, never the device maximum itself. The disabled path
        // runs only when the device reports less than 4096.
        int dev = queryMaxTextureSize();
        int atlasDim = dev >= 8192 ? 8192 : 4096;
        if (dev < atlasDim) {
            // Below the 4096 floor: the atlas can't be allocated.
            System.err.println("[BakedAnimationCache] device max texture size " + dev
                    + " < required " + atlasDim + " \u2014 GPU animation disabled, CPU fallback");
            return;
        }
        maxDim = atlasDim;
        // 2048-wide atlas for smaller meshes.
        // Order matters: atlasFor takes the first atlas that fits, so the 2048-wide atlas must
        // come first to keep small meshes out of the wide one.
        atlases.add(new BakedFrameTexture(2048, 1024));
        // maxDim-wide atlas for larger meshes.
        atlases.add(new BakedFrameTexture(maxDim, 1024));
        for (BakedFrameTexture t : atlases) {
            t.ensureGlAllocated();
        }
        // Set only after both atlases are allocated. An early return leaves it false, so getOrBake
        // keeps returning null and a later init() can retry.
        initialized = true;
        System.out.println("[BakedAnimationCache] init atlases=" + atlases.size() + " maxDim=" + maxDim);
    }

    /** Device GL_MAX_TEXTURE_SIZE, or the default if the context is not ready / the query fails. */
    private static int queryMaxTextureSize() {
        try {
            if (Gdx.gl == null) {
                return DEFAULT_MAX_DIM;
            }
            IntBuffer ib = BufferUtils.newIntBuffer(1);
            Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, ib);
            int v = ib.get(0);
            // A non-positive reply falls back to 4096.
            return v > 0 ? v : DEFAULT_MAX_DIM;
        } catch (Throwable ignored) {
            return DEFAULT_MAX_DIM;
        }
    }

    /** True when {@link #init()} allocated the atlases. */
    public static boolean isInitialized() {
        return initialized;
    }

    /** The first atlas that fits a mesh of vertexCount vertices, or null if none can hold it. */
    private static BakedFrameTexture atlasFor(int vertexCount) {
        for (BakedFrameTexture t : atlases) {
            if (t.fits(vertexCount)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns the baked frame record for {@code (modelId, frameId)}, baking it
     * now if it isn't cached. Returns null if the cache isn't initialized, the model
     * doesn't fit any atlas, baking fails, or the atlas is out of rows.
     */
    public static synchronized BakedFrame getOrBake(Model model, int modelId, int frameId) {
        if (!initialized || frameId < 0 || model == null) {
            return null;
        }
        // One key per (modelId, frameId). The model is not part of the key, so matchesModel
        // is what keeps two meshes from sharing a record.
        String key = "model_" + modelId + "_" + frameId + "_-1";
        BakedFrame f = cache.get(key);
        if (f != null && f.alive) {
            if (matchesModel(f, model)) {
                return f;
            }
            // Cached frame belongs to a different mesh: retire it and bake anew.
            f.alive = false;
            // The two-argument remove drops the entry only if it still maps to f. Any pending
            // upload for the retired frame is skipped because alive is now false.
            cache.remove(key, f);
            f.texture.freeRow(f.key, f.row);
        }
        BakedFrameTexture atlas = atlasFor(model.vertexCount);
        if (atlas == null) {
            return null; // exceeds the largest atlas
        }
        // The atlas width is passed as maxDim, so the encoded buffers are exactly one row of this
        // atlas.
        BakedAnimationBaker.Encoded enc = BakedAnimationBaker.bake(model, frameId, atlas.width);
        if (enc == null) {
            return null;
        }
        // The row is claimed only after a successful bake, so a failed bake never holds a row.
        Integer row = atlas.allocateRow(key);
        if (row == null) {
            return null; // atlas exhausted
        }
        // The returned frame's ready stays false until processUploads has uploaded both of its
        // textures.
        BakedFrame frame = new BakedFrame(atlas, row, enc.vertexCount, model.triangleCount, key, model);
        frame.setBounds(enc.scaleFactor, enc.minY, enc.maxY, enc.radiusXZ);
        cache.put(key, frame);
        pendingUploads.add(new PendingUpload(frame, enc));
        return frame;
    }

    /** A cached frame matches a model when it was baked from that model and the counts agree. */
    private static boolean matchesModel(BakedFrame f, Model m) {
        return f.model == m && f.vertexCount == m.vertexCount && f.triangleCount == m.triangleCount;
    }

    /** Drains finished bakes into the GL atlases. Must be called from the GL thread. */
    public static void processUploads() {
        if (!initialized) {
            return;
        }
        PendingUpload pu;
        // Drains everything queued, including frames added by other threads during the drain.
        while ((pu = pendingUploads.poll()) != null) {
            if (!pu.frame.alive) {
                continue; // invalidated before it was uploaded
            }
            try {
                BakedFrameTexture atlas = pu.frame.texture;
                atlas.uploadPositionAlpha(pu.frame.row, pu.enc.positionAlpha, pu.enc.vertexCount);
                atlas.uploadNormals(pu.frame.row, pu.enc.normals, pu.enc.vertexCount);
                // ready is set only after both the position and normal uploads succeed.
                pu.frame.ready = true;
            } catch (Throwable t) {
                // Upload failed: kill the record, drop it from the map, and return its row.
                pu.frame.alive = false;
                cache.remove(pu.frame.key);
                pu.frame.texture.freeRow(pu.frame.key, pu.frame.row);
            }
        }
    }

    /**
     * Binds the atlas's position and normal textures to their units, skipping
     * whichever is already bound.
     */
    public static void bindFor(BakedFrameTexture atlas) {
        if (atlas == null) {
            return;
        }
        if (boundPos != atlas.positionAlphaTex) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + POSITION_TEX_UNIT);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, atlas.positionAlphaTex);
            boundPos = atlas.positionAlphaTex;
        }
        if (boundNrm != atlas.normalTex) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + NORMAL_TEX_UNIT);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, atlas.normalTex);
            boundNrm = atlas.normalTex;
        }
        // Restore unit 0 as the active texture unit.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /** Drops every cached frame record and pending upload, and resets every atlas's rows. */
    public static synchronized void clear() {
        // The atlases stay allocated; only bookkeeping is reset, and queued uploads are dropped.
        cache.clear();
        pendingUploads.clear();
        for (BakedFrameTexture a : atlases) {
            a.resetRows();
        }
        // Force the next bindFor to rebind.
        boundPos = -1;
        boundNrm = -1;
    }

    /** Full teardown: disposes every atlas and empties the cache. */
    public static void dispose() {
        // Afterwards init() can run again, because initialized is false and the atlas list is
        // empty.
        for (BakedFrameTexture t : atlases) {
            t.dispose();
        }
        atlases.clear();
        cache.clear();
        pendingUploads.clear();
        // New atlases may get the deleted handle numbers back, so the next bindFor must bind.
        boundPos = -1;
        boundNrm = -1;
        initialized = false;
    }

    public static int cachedCount() {
        return cache.size();
    }

    public static int pendingUploadCount() {
        return pendingUploads.size();
    }
}
