package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.model.Client;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.IntBuffer;

/**
 * Cascaded orthographic shadow maps rendered from a fixed sun direction.
 *
 * <p>Each cascade is a square centred on the focus point (snapped to the tile grid) and is
 * rendered into its own FBO with a colour attachment and a depth texture attachment; the depth
 * texture is bound for the lit world pass via {@link #bindCascadeDepthTexture(int, int)}.
 * Outer cascades are refreshed less often (see {@link #shouldRefreshCascade(int)}).</p>
 */
public final class ShadowMap {

    /** Number of cascade slots. */
    private static final int MAX_CASCADES = 4;
    /** Per-cascade extent multipliers (0 falls back to 1). */
    private static final float[] SCALES = {1.0f, 3.5f, 8.0f, 0.0f};
    /** Texture units the cascade depth maps are sampled from. */
    private static final int[] SAMPLER_UNITS = {2, 3, 4, 5};
    /** Base cascade size in tiles per quality level. */
    private static final int[] BASE_TILES = {8, 9, 10, 11};
    /**
     * Cascades to skip per quality level ({@code count = 4 - reduction}):
     * the two lower levels use 2 cascades, the two higher levels use 3.
     */
    private static final int[] CASCADE_REDUCTION = {2, 2, 1, 1};

    /**
     * Index 1 holds only while the colour attachment is added before the depth attachment in
     * ensureFbo().
     */
    private static final int DEPTH_ATTACHMENT_INDEX = 1;

    /** Unit vector used as the sun direction for all cascades. */
    private static final Vector3 SUN_DIR = new Vector3(-0.27167f, 0.76604f, -0.58256f).nor();

    /**
     * All shadow state is static, so there is a single shadow map for the whole process.
     */
    private static final FrameBuffer[] cascadeFbos = new FrameBuffer[MAX_CASCADES];
    private static final int[] cascadeRes = new int[MAX_CASCADES];
    private static boolean initFailed;

    /**
     * Sized for 16 ints even though the viewport query writes only 4.
     */
    private static final IntBuffer savedViewport = BufferUtils.newIntBuffer(16);

    private static final Matrix4[] cascadeVp = new Matrix4[MAX_CASCADES];
    private static final float[] cascadeStep = new float[MAX_CASCADES];
    private static final Matrix4 ortho = new Matrix4();
    private static final Matrix4 lightView = new Matrix4();
    private static final Vector3 eye = new Vector3();
    private static final Vector3 center = new Vector3();
    private static final Vector3 up = new Vector3();

    /** Frame counter for staggered refresh (outer cascades refresh every 4th frame). */
    private static int frameCounter;
    /** True when the main camera moved this frame (forces outer cascade refresh). */
    private static boolean cameraMoved = true;
    /** Per cascade: true after it has been rendered at least once since its FBO was built. */
    private static final boolean[] cascadeRendered = new boolean[MAX_CASCADES];
    /** Track last focus for movement detection. */
    private static float lastFocusX = Float.NaN;
    private static float lastFocusZ;
    private static float lastFocusY;
    private static int lastYaw;
    private static int lastPitch;

    static {
        for (int i = 0; i < MAX_CASCADES; i++) {
            cascadeVp[i] = new Matrix4();
        }
    }

    private ShadowMap() {
    }

    /** Shadow setting clamped to an index 0..3. */
    private static int qualityIndex() {
        // Settings 1..4 map to indices 0..3. Anything lower uses 0 and anything higher uses 3.
        return Math.max(0, Math.min(3, Client.shadowSetting - 1));
    }

    /** Active cascade count for the current setting. */
    public static int cascadeCount() {
        // Gives 2 or 3 cascades, so cascade slot 3 is never active.
        return MAX_CASCADES - CASCADE_REDUCTION[qualityIndex()];
    }

    /**
     * Cascade resolution: the configured shadow map resolution (default 2048), reduced step by
     * step for each outer cascade, scaled by the scene downscale factor when it is on, and never
     * below 256.
     */
    private static int resolutionFor(int cascade) {
        final int mapResolution = Client.shadowMapResolution > 0
                ? Client.shadowMapResolution : 2048;
        int size = mapResolution;
        for (int i = 0; i < cascade; i++) {
            // Each outer cascade steps down in size. With 2048, the cascades are 2048, 1536 and
            // 1024. With 4096, they are 4096, 3072 and 2048.
            size -= size >= 3072 ? 1024 : (size > 1024 ? 512 : 256);
        }
        // With scene downscale on, the depth pass is rendered smaller as well.
        final float sceneScale = GraphicsDisplay.glSceneScale
                ? GraphicsDisplay.sceneFboScale : 1f;
        // For example, 1536 at scene scale 0.5 gives 768, and the result is never below 256.
        return Math.max(256, Math.round(size * sceneScale));
    }

    /** Build or rebuild this cascade's FBO when its resolution changed. */
    private static boolean ensureFbo(int cascade) {
        // The resolution is recomputed on each call, so a settings change rebuilds the FBO on its
        // next use. This check comes before initFailed, so existing FBOs keep working after a
        // later failure.
        if (cascadeFbos[cascade] != null && cascadeRes[cascade] == resolutionFor(cascade)) {
            return true;
        }
        // Depth texture attachments are only attempted with a GL30 context.
        if (initFailed || Gdx.gl30 == null) {
            return false;
        }
        try {
            int res = resolutionFor(cascade);
            if (cascadeFbos[cascade] != null) {
                cascadeFbos[cascade].dispose();
                cascadeFbos[cascade] = null;
            }
            // Colour attachment first, so the depth texture is attachment index 1.
            GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(res, res);
            builder.addBasicColorTextureAttachment(Pixmap.Format.RGBA8888);
            builder.addDepthTextureAttachment(GL30.GL_DEPTH_COMPONENT24, GL20.GL_UNSIGNED_INT);
            FrameBuffer fb = builder.build();
            Texture depthTex = fb.getTextureAttachments().get(DEPTH_ATTACHMENT_INDEX);
            // Nearest filtering keeps depth values from being blended across texels.
            depthTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            depthTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            cascadeFbos[cascade] = fb;
            cascadeRes[cascade] = res;
            // Forces an outer cascade to refresh on its first frame after a rebuild.
            cascadeRendered[cascade] = false;
            return true;
        } catch (Throwable t) {
            initFailed = true;
            System.err.println("[ShadowMap] depth FBO init failed (cascade "
                    + cascade + ") — shadows disabled: " + t);
            return false;
        }
    }

    /** Compute view-projection for every active cascade from the current sun + focus. */
    private static void buildCascadeVps() {
        int cc = cascadeCount();
        int squareSize = BASE_TILES[qualityIndex()];
        // Sizes 8, 9, 10 and 11 become 8, 9, 10 and 10 (10.45 rounds down).
        int pixelSize = Math.round(squareSize * 0.95f);

        float worldX = WorldController.getCenterX() * 128.0f;
        float worldZ = WorldController.getCenterY() * 128.0f;
        // Snapping to whole tiles keeps shadow texels stable while the focus moves within a tile.
        float fx = (float) Math.floor(worldX / 128.0f) * 128.0f; // snap to tile grid
        float fz = (float) Math.floor(worldZ / 128.0f) * 128.0f;
        float fy = WorldController.camHeight;

        // +Z works as up because it is not parallel to SUN_DIR.
        up.set(0, 0, 1);

        for (int cascade = 0; cascade < cc; cascade++) {
            // A skipped cascade keeps its previous matrix, which still matches the depth image in
            // its FBO.
            if (!shouldRefreshCascade(cascade)) {
                continue;
            }
            float s = SCALES[cascade] > 0.0f ? SCALES[cascade] : 1.0f;
            // Half-size of the cascade square in world units.
            float halfSize = (pixelSize + 1.5f) * 128.0f * s;
            // Distance from the focus back along the sun ray to the light eye.
            float off = halfSize * 2.0f + 4000.0f;
            // Depth padding around the eye distance, growing with the cascade scale.
            float zPad = Math.max(2.5f, Math.min(32f, s)) * 1000.0f;
            float near = Math.max(1f, off - zPad);
            float far = off + zPad + 300.0f;

            // Eye in light-direction space, looking back at focus from the sun.
            eye.set(
                    fx - SUN_DIR.x * off,
                    fy - SUN_DIR.y * off,
                    fz - SUN_DIR.z * off);
            center.set(fx, fy, fz);

            lightView.setToLookAt(eye, center, up);
            ortho.setToOrtho(-halfSize, halfSize, -halfSize, halfSize, near, far);
            // ortho * lightView, so a point goes through the light view first.
            cascadeVp[cascade].set(ortho).mul(lightView);
            // For example, 1 * 8 * 128 = 1024 for cascade 0 at quality 0, and 3584 for cascade 1.
            cascadeStep[cascade] = s * pixelSize * 128.0f;
        }
    }

    /**
     * Whether this cascade should be re-rendered this frame. Cascades 0 and 1 always refresh;
     * outer cascades refresh when not yet rendered, when the camera moved, or every 4th frame.
     */
    public static boolean shouldRefreshCascade(int cascade) {
        if (cascade < 2) return true;
        // frameCounter & 3 is 0 every 4th frame, and stays periodic after int wraparound.
        return !cascadeRendered[cascade] || cameraMoved || ((frameCounter & 3) == 0);
    }

    public static Matrix4 lightViewProjection(int cascade) {
        // Returns the shared matrix, which the next buildCascadeVps() overwrites.
        return cascadeVp[cascade];
    }

    /** Per-cascade split distances, indexed by cascade. */
    public static float[] splitDistances() {
        // Only the first cascadeCount() entries are updated each frame.
        return cascadeStep;
    }

    public static int samplerUnit(int cascade) {
        return SAMPLER_UNITS[cascade];
    }

    /** World point far along the sun ray from the current focus. */
    public static void sunPoint(float[] out) {
        float fx = WorldController.getCenterX() * 128.0f;
        float fz = WorldController.getCenterY() * 128.0f;
        float fy = WorldController.camHeight;
        float far = 6000.0f;
        out[0] = fx - SUN_DIR.x * far;
        out[1] = fy - SUN_DIR.y * far;
        out[2] = fz - SUN_DIR.z * far;
    }

    public static int resolution() {
        // Before cascade 0 is built, this reports the size it would be built at.
        return cascadeRes[0] > 0 ? cascadeRes[0] : resolutionFor(0);
    }

    /**
     * Prepare the shadow frame: ensure cascade 0's FBO, detect camera movement, rebuild the
     * cascade matrices and save the current viewport.
     */
    public static boolean begin() {
        // Only cascade 0 is built here. Other cascades are built in beginCascade(), and a failure
        // here skips the whole shadow frame.
        if (!ensureFbo(0)) {
            return false;
        }
        frameCounter++;
        // Detect camera movement to drive staggered cascade refresh.
        float fx = WorldController.getCenterX() * 128.0f;
        float fz = WorldController.getCenterY() * 128.0f;
        float fy = WorldController.camHeight;
        int yaw = WorldController.camYaw;
        int pitch = WorldController.camPitch;
        // Focus moves of up to 0.5 world units are ignored, but any yaw or pitch change counts as
        // movement.
        cameraMoved = Float.isNaN(lastFocusX)
                || Math.abs(fx - lastFocusX) > 0.5f
                || Math.abs(fz - lastFocusZ) > 0.5f
                || Math.abs(fy - lastFocusY) > 0.5f
                || yaw != lastYaw || pitch != lastPitch;
        lastFocusX = fx; lastFocusZ = fz; lastFocusY = fy;
        lastYaw = yaw; lastPitch = pitch;
        // Must run after cameraMoved is updated, because shouldRefreshCascade() reads it.
        buildCascadeVps();

        // Save the current GL viewport; end() restores it.
        savedViewport.clear();
        // Saved before any cascade changes the viewport.
        Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, savedViewport);
        return true;
    }

    /** Bind and clear one cascade's FBO and set depth state for the shadow pass. */
    public static boolean beginCascade(int cascade) {
        if (!ensureFbo(cascade)) {
            return false;
        }
        cascadeFbos[cascade].begin();
        Gdx.gl.glViewport(0, 0, cascadeRes[cascade], cascadeRes[cascade]);
        // Only depth is cleared. The colour attachment keeps whatever it held.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // With culling off, both faces write depth.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // Marked as rendered at bind time, before any draw.
        cascadeRendered[cascade] = true;
        return true;
    }

    public static void endCascade(int cascade) {
        if (cascadeFbos[cascade] != null) {
            cascadeFbos[cascade].end();
        }
    }

    /** Restore the viewport saved in {@link #begin()}. */
    public static void end() {
        savedViewport.position(0);
        int x = savedViewport.get(0);
        int y = savedViewport.get(1);
        int w = savedViewport.get(2);
        int h = savedViewport.get(3);
        // If begin() never ran, the buffer holds zeros and no viewport is restored.
        if (w > 0 && h > 0) {
            Gdx.gl.glViewport(x, y, w, h);
        }
    }

    /** Bind a cascade depth texture for the lit world pass. */
    public static void bindCascadeDepthTexture(int cascade, int unit) {
        FrameBuffer fb = cascadeFbos[cascade];
        if (fb == null || fb.getTextureAttachments().size <= DEPTH_ATTACHMENT_INDEX) {
            return;
        }
        fb.getTextureAttachments().get(DEPTH_ATTACHMENT_INDEX).bind(unit);
    }

    public static boolean isReady() {
        return cascadeFbos[0] != null;
    }
}
