package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.IntBuffer;

/**
 * Owns three offscreen framebuffers with depth attachments (reflection,
 * refraction and depth) that water rendering draws into.
 * <p>
 * Each begin/end pair binds and unbinds its framebuffer; {@link #begin()}
 * and {@link #end()} save and restore the viewport around them.
 */
public final class WaterFbo {

    /**
     * FBO edge length is {@code 256 * qualityMultiplier} clamped to
     * {@code [512, 2048]}, then scaled by {@link #textureQualityScale()}.
     */
    private static int edgeFor(int qualityMultiplier) {
        // Examples: q=4 gives 1024; q=1 gives 256, raised to 512; q=16 gives 4096, capped at 2048.
        // At scale 0.5, q=4 gives 512. The smallest possible edge is 512 × 0.25 = 128.
        int q = Math.max(1, qualityMultiplier);
        int maxEdge = Math.max(512, Math.min(2048, 256 * q));
        return Math.max(1, Math.round(maxEdge * textureQualityScale()));
    }

    private static float textureQualityScale() {
        if (!GraphicsDisplay.glSceneScale) {
            return 1f;
        }
        // Scene FBO scale, limited to [0.25, 1].
        return Math.max(0.25f, Math.min(1f, GraphicsDisplay.sceneFboScale));
    }

    private FrameBuffer reflectionFbo;
    private FrameBuffer refractionFbo;
    private FrameBuffer depthFbo;
    private int builtEdge;
    private boolean initFailed;
    /**
     * glGetIntegerv(GL_VIEWPORT) writes four ints, and only indices 0..3 are read back.
     */
    private final IntBuffer savedViewport = BufferUtils.newIntBuffer(16);

    /**
     * Allocate (or re-allocate) all three FBOs when the requested edge length
     * differs from the currently-built size or when they aren't yet
     * created. Returns {@code true} on a usable allocation; returns
     * {@code false} without GL3 or on GL init failure (and latches a fail
     * flag so it isn't retried).
     */
    public boolean ensure(int qualityMultiplier) {
        // An unchanged edge reuses the existing FBOs before the failure latch is checked.
        // initFailed is never cleared, not even by dispose(), so one failure stops further
        // allocation for this instance.
        int edge = edgeFor(qualityMultiplier);
        if (reflectionFbo != null && refractionFbo != null && depthFbo != null
                && builtEdge == edge) {
            return true;
        }
        if (initFailed || Gdx.gl30 == null) {
            return false;
        }
        try {
            // Old targets are freed before allocating, so a resize never holds two sets. On
            // failure any partial set is freed too, and isReady() reports false.
            disposeFbos();
            reflectionFbo = new FrameBuffer(Pixmap.Format.RGBA8888, edge, edge, true);
            reflectionFbo.getColorBufferTexture().setFilter(
                    Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            reflectionFbo.getColorBufferTexture().setWrap(
                    Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            refractionFbo = new FrameBuffer(Pixmap.Format.RGBA8888, edge, edge, true);
            refractionFbo.getColorBufferTexture().setFilter(
                    Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            refractionFbo.getColorBufferTexture().setWrap(
                    Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // Nearest filtering keeps stored depth-pass values from being interpolated between
            // texels.
            depthFbo = new FrameBuffer(Pixmap.Format.RGBA8888, edge, edge, true);
            depthFbo.getColorBufferTexture().setFilter(
                    Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            depthFbo.getColorBufferTexture().setWrap(
                    Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            builtEdge = edge;
            System.out.println("[WaterFbo] allocated edge=" + edge + " quality=" + qualityMultiplier
                    + " scale=" + textureQualityScale());
            return true;
        } catch (Throwable t) {
            initFailed = true;
            System.err.println("[WaterFbo] reflection/refraction FBO init failed — water reflections disabled (EMPS downgrades quality to 1 here): " + t);
            disposeFbos();
            return false;
        }
    }

    public boolean isReady() {
        return reflectionFbo != null && refractionFbo != null && depthFbo != null;
    }

    public int edge() { return builtEdge; }

    /** Snapshot the current viewport so {@link #end()} can restore it. */
    public void begin() {
        // Call this before any beginXxx(). FrameBuffer.end() resets the viewport to the full back
        // buffer, and end() puts back the viewport saved here.
        savedViewport.clear();
        Gdx.gl.glGetIntegerv(GL30.GL_VIEWPORT, savedViewport);
    }

    /**
     * Bind the reflection FBO with the viewport set to its full
     * {@link #edge()}. Caller is responsible for setting up its own
     * projection / view matrices to match the reflection camera before
     * issuing draw calls.
     */
    public void beginReflection() {
        if (reflectionFbo == null) return;
        reflectionFbo.begin();
        Gdx.gl.glViewport(0, 0, builtEdge, builtEdge);
        // Clearing to alpha 0 leaves texels that nothing drew over fully transparent.
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);
    }

    public void endReflection() {
        if (reflectionFbo == null) return;
        reflectionFbo.end();
    }

    public void beginRefraction() {
        if (refractionFbo == null) return;
        refractionFbo.begin();
        Gdx.gl.glViewport(0, 0, builtEdge, builtEdge);
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);
    }

    public void endRefraction() {
        if (refractionFbo == null) return;
        refractionFbo.end();
    }

    public void beginDepth() {
        if (depthFbo == null) return;
        depthFbo.begin();
        // Blending stays off while the depth target is drawn; endDepth() re-enables it.
        Gdx.gl.glDisable(GL30.GL_BLEND);
        Gdx.gl.glViewport(0, 0, builtEdge, builtEdge);
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);
    }

    public void endDepth() {
        if (depthFbo == null) return;
        // Blending is enabled unconditionally, whatever its state was before beginDepth().
        Gdx.gl.glEnable(GL30.GL_BLEND);
        depthFbo.end();
    }

    /** Restore the viewport saved by {@link #begin()}. */
    public void end() {
        savedViewport.position(0);
        int vx = savedViewport.get(0);
        int vy = savedViewport.get(1);
        int vw = savedViewport.get(2);
        int vh = savedViewport.get(3);
        // If begin() was never called, the buffer holds zeros and the viewport is left unchanged.
        if (vw > 0 && vh > 0) {
            Gdx.gl.glViewport(vx, vy, vw, vh);
        }
    }

    /**
     * Bind the reflection texture on unit 6, the depth pass on unit 7,
     * and the refraction backdrop on unit 8.
     */
    public void bindSamplers() {
        // Texture.bind(unit) leaves that unit active, so unit 8 stays active afterwards and later
        // binds without a unit land there.
        if (reflectionFbo == null || refractionFbo == null || depthFbo == null) return;
        reflectionFbo.getColorBufferTexture().bind(WaterShader.REFLECTION_UNIT);
        depthFbo.getColorBufferTexture().bind(WaterShader.DEPTH_UNIT);
        refractionFbo.getColorBufferTexture().bind(WaterShader.REFRACTION_UNIT);
    }

    private void disposeFbos() {
        if (reflectionFbo != null) { reflectionFbo.dispose(); reflectionFbo = null; }
        if (refractionFbo != null) { refractionFbo.dispose(); refractionFbo = null; }
        if (depthFbo != null) { depthFbo.dispose(); depthFbo = null; }
    }

    public void dispose() {
        disposeFbos();
        // Resetting builtEdge forces the next ensure() to allocate again.
        builtEdge = 0;
    }
}
