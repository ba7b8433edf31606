package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Client;
import com.taldafen.client.render.postprocess.PostProcessPipeline;
import com.taldafen.client.render.postprocess.PostProcessShader;
import com.taldafen.client.view.opengl.GraphicsDisplay;

/**
 * Scene-resolution downscale for the world render. While bound, the world is rendered into an
 * offscreen FBO at {@code scale} × backbuffer; {@link #endAndComposite()} then stretches that
 * image to the backbuffer with a full-screen quad drawn through {@link PostProcessShader}.
 *
 * <p>Usage:</p>
 * <pre>{@code
 * boolean sceneFbo = sceneScale.begin(GraphicsDisplay.sceneFboScale, rgbClear);
 * // ... world pass; nested FBO passes may call reactivateAfterNestedFbo() ...
 * sceneScale.endAndComposite();   // unbinds, samples the RT, draws to the backbuffer
 * sceneScale.dispose();
 * }</pre>
 */
public final class SceneScaleFbo {

    private FrameBuffer fbo;
    /**
     * -1 means no FBO is built, so the next ensure() call always allocates one.
     */
    private int builtW = -1, builtH = -1;
    /**
     * Once set, this stays set: ensure() returns false from then on and begin() keeps telling the
     * caller to render directly.
     */
    private boolean initFailed;

    private Mesh quad;                          // full-screen quad (lazy)
    private final PostProcessShader postShader = new PostProcessShader();

    // Matrices for the composite pass.
    private final Matrix4 postModel = new Matrix4();
    private final Matrix4 postView = new Matrix4();
    private final Matrix4 postProjection = new Matrix4();

    private boolean bound;

    /**
     * Only one instance is bound at a time. reactivateAfterNestedFbo() uses this to find the FBO
     * to re-bind.
     */
    private static SceneScaleFbo activeBound;

    /** (Re)allocate the scene colour FBO for {@code width}×{@code height} when size changed. */
    private boolean ensure(int width, int height) {
        if (initFailed || Gdx.gl == null) {
            return false;
        }
        if (!postShader.ensureCompiled()) {
            initFailed = true;
            System.err.println("[SceneScaleFbo] post-process shader failed — scene downscale disabled: "
                    + postShader.getCompileLog());
            return false;
        }
        if (quad == null) {
            // Two triangles covering 0..1 in both axes, drawn without indices.
            quad = new Mesh(true, 6, 0,
                    new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_pos"));
            quad.setVertices(new float[]{
                    0f, 0f,  1f, 0f,  1f, 1f,
                    0f, 0f,  1f, 1f,  0f, 1f});
        }
        if (fbo == null || builtW != width || builtH != height) {
            // Resets builtW/builtH to -1 first, so a failed allocation never leaves a stale size
            // behind.
            disposeFbo();
            try {
                // hasDepth=true so the world pass can depth-test inside the FBO.
                fbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, /*hasDepth=*/true);
                Texture scene = fbo.getColorBufferTexture();
                scene.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                scene.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                // Leave the scene texture on unit 1, then return to unit 0.
                scene.bind(1);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
                builtW = width;
                builtH = height;
                System.out.println("[SceneScaleFbo] allocated " + width + "x" + height
                        + " (backbuffer " + Gdx.graphics.getBackBufferWidth()
                        + "x" + Gdx.graphics.getBackBufferHeight() + ")");
            } catch (Throwable t) {
                initFailed = true;
                disposeFbo();
                System.err.println("[SceneScaleFbo] FBO init failed — scene downscale disabled: " + t);
                return false;
            }
        }
        return true;
    }

    /**
     * Size the scene colour buffer for {@code scale}, bind it, set the world viewport, and clear
     * to the RGB of {@code clearArgb}. Returns {@code true} when the FBO is bound (caller renders the
     * world then calls {@link #endAndComposite()}); {@code false} if the backbuffer is empty or init
     * failed (caller renders direct).
     */
    public boolean begin(float scale, int clearArgb) {
        // Cleared first so that no false return leaves a stale true from an earlier frame.
        bound = false;
        int bbW = Gdx.graphics.getBackBufferWidth();
        int bbH = Gdx.graphics.getBackBufferHeight();
        if (bbW <= 0 || bbH <= 0) {
            return false;
        }
        // Scale outside (0, 1] means no downscale. For example, a 1920x1080 backbuffer at 0.5
        // gives 960x540, and at 1.5 gives 1920x1080.
        float s = (scale <= 0f || scale > 1f) ? 1f : scale;
        // Math.max keeps tiny scales from rounding to a zero-sized target.
        int w = Math.max(1, Math.round(bbW * s));
        int h = Math.max(1, Math.round(bbH * s));
        if (!ensure(w, h)) {
            return false;
        }
        fbo.begin();
        Gdx.gl.glViewport(0, 0, w, h);
        // The top byte of clearArgb is ignored and alpha is always 1.
        Gdx.gl.glClearColor(((clearArgb >> 16) & 0xFF) / 255f,
                ((clearArgb >> 8) & 0xFF) / 255f,
                (clearArgb & 0xFF) / 255f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // Unit 1 still holds the scene texture from allocation. It is unbound so the FBO's own
        // colour texture is not attached to a sampler while the world renders into it.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        bound = true;
        activeBound = this;
        return true;
    }

    /** Re-bind the active scene FBO (this one or the post-process one) after a nested FBO pass unbound it. */
    public static void reactivateAfterNestedFbo() {
        PostProcessPipeline.reactivateAfterNestedFbo();
        SceneScaleFbo s = activeBound;
        if (s != null && s.bound && s.fbo != null) {
            s.fbo.begin();
        }
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * After the world pass, draw the scene RT onto the backbuffer with a full-screen textured
     * quad through the post-process shader.
     */
    public void endAndComposite() {
        if (!bound || fbo == null) {
            return;
        }
        // This must run before the backbuffer clear below, or that clear would wipe the scene FBO
        // instead.
        fbo.end();
        int bbW = Gdx.graphics.getBackBufferWidth();
        int bbH = Gdx.graphics.getBackBufferHeight();
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glViewport(0, 0, bbW, bbH);
        // Draw the full-screen quad without depth testing or blending.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);

        Texture sceneTex = fbo.getColorBufferTexture();
        postShader.bind();
        // Unit 12 is kept apart from units 0 and 1 and the shadow units 2-5.
        sceneTex.bind(PostProcessShader.SCENE_UNIT);
        configureEmpsPostMatrices(bbW, bbH);
        postShader.setComposite(
                1f,
                0f, 0f,
                1f,
                sceneFxaaQuality(),
                builtW,
                builtH,
                postModel,
                postView,
                postProjection);
        quad.render(postShader.raw(), GL20.GL_TRIANGLES);

        // Depth test and blending are switched back on for the passes that follow, whatever their
        // earlier state was.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Leaves texture unit 0 active.
        sceneTex.bind(0);
        bound = false;
        if (activeBound == this) {
            activeBound = null;
        }
    }

    /**
     * Composite matrices: the view is scaled by the physical window size, the projection spans
     * the logical {@link Client} size (falling back to the output size).
     */
    private void configureEmpsPostMatrices(int outputWidth, int outputHeight) {
        // Pixel sizes are scaled to thousandths, so 1920 px becomes 1.92 units.
        final float EMPS_COORD = 0.001f;
        int lw = Client.clientWidth > 0 ? Client.clientWidth : Math.max(1, outputWidth);
        int lh = Client.clientHeight > 0 ? Client.clientHeight : Math.max(1, outputHeight);
        int physW = Math.max(1, Gdx.graphics.getWidth());
        int physH = Math.max(1, Gdx.graphics.getHeight());
        // Windows under 1000 px keep a view scale of 1. A 2560 px window gives 2.56.
        float viewScaleX = Math.max(1f, physW * EMPS_COORD);
        float viewScaleY = Math.max(1f, physH * EMPS_COORD);
        postModel.idt();
        postView.idt().scale(viewScaleX, viewScaleY, 1f);
        postProjection.setToOrtho(0f, lw * EMPS_COORD, 0f, lh * EMPS_COORD, 0f, 10f);
    }

    /**
     * FXAA quality for the scene-scale composite pass: 0.5 on Android, 0 elsewhere.
     * Override with {@code -Dxyren.sceneScale.fxaa=0..1}.
     */
    private static float sceneFxaaQuality() {
        String override = System.getProperty("xyren.sceneScale.fxaa");
        if (override != null && !override.isEmpty()) {
            try {
                // Clamped to 0..1. An unparsable value gives 0, not the platform default.
                return Math.max(0f, Math.min(1f, Float.parseFloat(override)));
            } catch (NumberFormatException ignored) {
                return 0f;
            }
        }
        return GraphicsDisplay.isAndroidApp() ? 0.5f : 0f;
    }

    private void disposeFbo() {
        if (fbo != null) {
            fbo.dispose();
            fbo = null;
        }
        builtW = -1;
        builtH = -1;
    }

    public void dispose() {
        disposeFbo();
        if (quad != null) {
            quad.dispose();
            quad = null;
        }
        postShader.dispose();
        bound = false;
        if (activeBound == this) {
            activeBound = null;
        }
    }
}
