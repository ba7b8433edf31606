package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.UiScale;

/**
 * Renders queued interface widget models with the game-render shader.
 *
 * <p>The queue uses a write/read swap: {@link #queue} appends to
 * {@link #writeBuf}, and {@link #publishFrame()} swaps write/read at the
 * frame boundary. {@link #render(Client)} draws from {@link #readBuf}.
 * {@link Draw} instances are reused from a pool rather than allocated per
 * frame.
 */
public final class InterfaceModelRenderer {

    private InterfaceModelRenderer() {}

    /** One queued interface model draw. */
    private static final class Draw {
        Model model;
        int screenX, screenY;
        int xRot, yRot;
        int depthParam;   // scale divisor
        boolean alwaysOnTop;
    }
    /**
     * Guards the write/read buffers, the pools and the slot counter.
     */
    private static final Object LOCK = new Object();
    /** Draws queued for the next published frame. */
    private static java.util.ArrayList<Draw> writeBuf = new java.util.ArrayList<>(8);
    /** Draws published by the last {@link #publishFrame()}. */
    private static java.util.ArrayList<Draw> readBuf  = new java.util.ArrayList<>(8);
    /**
     * Reusable {@link Draw} slots; {@link #queue} takes a slot from this list
     * rather than allocating. Grows on demand.
     */
    private static java.util.ArrayList<Draw> pool = new java.util.ArrayList<>(8);
    /** Slots held by {@link #readBuf}; swapped with {@link #pool} by {@link #publishFrame()}. */
    private static java.util.ArrayList<Draw> readPool = new java.util.ArrayList<>(8);
    /** How many slots from pool are currently in use this frame. */
    private static int writeCount = 0;

    // Lazy-compiled GL state (deferred until first render).
    private static GameRenderShader shader;
    private static final Matrix4 ORTHO       = new Matrix4();
    private static final Matrix4 IDENTITY_VIEW = new Matrix4();
    private static final Matrix4 MODEL       = new Matrix4();

    /**
     * When true, use a perspective frustum projection; when false (default),
     * use a flat orthographic projection.
     */
    public static boolean PROJECTION_FRUSTUM = false;

    /**
     * Queue a model for interface rendering. The draw is held in the write
     * buffer until {@link #publishFrame()} swaps it to the read buffer.
     */
    public static void queue(Model model, int x, int y, int xRot, int yRot, int depthParam, boolean noDepth) {
        if (model == null) return;
        synchronized (LOCK) {
            Draw b;
            // reuse a slot from the pool when available, otherwise allocate.
            if (writeCount < pool.size()) {
                b = pool.get(writeCount);
            } else {
                b = new Draw();
                pool.add(b);
            }
            writeCount++;
            b.model      = model;
            b.screenX    = x;
            b.screenY    = y;
            b.xRot       = xRot;
            b.yRot       = yRot;
            b.depthParam = depthParam;
            b.alwaysOnTop = noDepth;
            writeBuf.add(b);
        }
    }

    /**
     * Promote the write buffer to the read list and start an empty write
     * buffer.
     */
    public static void publishFrame() {
        synchronized (LOCK) {
            // Swap roles: writeBuf becomes the active queue (empty),
            // readBuf holds the published set for the render thread.
            java.util.ArrayList<Draw> tmp = readBuf;
            readBuf = writeBuf;
            writeBuf = tmp;
            writeBuf.clear();
            // The published slots go with readBuf, and the next queue() call reuses the other
            // pool from slot 0.
            tmp = readPool;
            readPool = pool;
            pool = tmp;
            writeCount = 0;
        }
    }

    /** Projection scale numerator, also used for the model scale. */
    private static final float INTERFACE_MAX_DEPTH = 512.0f;
    /** Degrees per rotation unit (2048 units per full turn). */
    private static final float DEG_PER_UNIT = 0.17578125f;
    /**
     * Render the published interface models into the current GL context;
     * no-op if nothing has been published.
     */
    public static void render(Client client) {
        synchronized (LOCK) {
            // render never clears readBuf, so the same published set is drawn every frame until
            // the next publishFrame.
            if (readBuf.isEmpty()) return;
        }
        // The shader is created on the first render that has draws, inside the GL context.
        if (shader == null) shader = new GameRenderShader();
        if (!shader.ensureCompiled()) return;
        // Apply any pending cache clear before meshes are looked up.
        CachedModelMesh.drainRequestedClear();

        int screenW = UiScale.toLogical(Gdx.graphics.getWidth());
        int screenH = UiScale.toLogical(Gdx.graphics.getHeight());
        buildProjection(screenW, screenH);

        // Neutral shader state with a small alpha cut-off.
        shader.bind();
        shader.setFlatTerrainUniforms();
        // This follows setFlatTerrainUniforms, which resets AlphaCutOff to 0.
        shader.setFloat("AlphaCutOff", 0.001f);
        shader.setFloat("AlphaMult", 1.0f);
        shader.bindWhiteArrayTexture(0); // bind TexSampler to unit 0

        // Clear depth only; stencil is left alone.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);

        // One scratch set is allocated per render call and shared by every model built in it.
        com.badlogic.gdx.utils.IntSet drainScratch = new com.badlogic.gdx.utils.IntSet();
        // The published set is walked under the lock, so publishFrame cannot hand it to queue()
        // while it is drawn.
        synchronized (LOCK) {
            for (int i = 0; i < readBuf.size(); i++) {
                Draw b = readBuf.get(i);
                CachedModelMesh cached = CachedModelMesh.of(b.model, drainScratch);
                if (cached == null) continue;
                // MODEL and ORTHO are shared statics, so render is not reentrant.
                buildModelMatrix(b, screenH);
                shader.setMvp(MODEL, IDENTITY_VIEW, ORTHO);
                // One draw call per cached mesh.
                cached.mesh().render(shader.raw(), GL20.GL_TRIANGLES, 0, cached.vertexCount());
            }
        }

        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Build the orthographic projection, or the perspective frustum when
     * {@link #PROJECTION_FRUSTUM} is enabled.
     */
    private static void buildProjection(int screenW, int screenH) {
        if (PROJECTION_FRUSTUM) {
            ORTHO.idt();
            final float[] v = ORTHO.val;
            // M32 = -1 copies -z into w for the perspective divide. For example, screenW 800 gives
            // M00 = 512 / 400 = 1.28.
            v[Matrix4.M00] =  INTERFACE_MAX_DEPTH / (screenW * 0.5f);
            v[Matrix4.M11] =  INTERFACE_MAX_DEPTH / (screenH * 0.5f);
            v[Matrix4.M22] = -1.0001f;
            v[Matrix4.M32] = -1.0f;
            v[Matrix4.M23] = -2.0001f;
            v[Matrix4.M33] =  0.0f;
        } else {
            // The orthographic origin is at the bottom left, which is why buildModelMatrix uses
            // screenH - screenY.
            ORTHO.setToOrtho(0f, screenW, 0f, screenH, -10000f, 10000f);
        }
    }

    /** Build the widget model transform for one interface model draw. */
    private static void buildModelMatrix(Draw b, int screenH) {
        // A depthParam of zero or below is clamped to 1, giving scale 512. A depthParam of 512
        // gives scale 1.
        final float s = INTERFACE_MAX_DEPTH / Math.max(b.depthParam, 1);
        MODEL.idt();
        MODEL.translate(b.screenX, screenH - b.screenY, 0f);
        // The transforms apply to vertices in reverse order: scale, then yaw, then pitch, then
        // translation. An xRot of 512 units is 90°, giving 270° in total with the fixed 180° flip.
        MODEL.rotate(1f, 0f, 0f, 180.0f + b.xRot * DEG_PER_UNIT);
        MODEL.rotate(0f, 1f, 0f, b.yRot * DEG_PER_UNIT);
        MODEL.scale(s, s, s);
    }

}
