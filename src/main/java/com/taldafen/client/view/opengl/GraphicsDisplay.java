/*
 * Holds the renderer's global switches and settings, plus one shared facade whose instance methods
 * forward each call unchanged to an installed LegacyGlRenderer. Until installBackend runs, every
 * forwarding method does nothing and every query returns a neutral value: mayRender gives true,
 * the other boolean checks give false, getLastCycleTaken gives 0 and glLoadAtlasModel gives null.
 * Callers can therefore use the facade before a GL backend exists. The static helpers
 * getSpriteDepth, ortho and recomputeUiScaleFromDisplayMode reach the backend through the shared
 * instance. Separate static helpers persist the anti-aliasing choice in a small file and detect
 * Android through libGDX.
 */
package com.taldafen.client.view.opengl;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.view.TextDrawingArea;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.model.DrawableModel;

import java.util.List;

public class GraphicsDisplay {

	/**
	 * Capability flags that all start false; no code in this class ever sets them to true.
	 */
	public static boolean vboRenderingSupported = false, FBOsSupported = false, FBOsSupportedARB = false, shadersSupported = false;

	public static boolean friendlyColors = false;
	public static boolean vboRendering = true;
	public static boolean multiModelBuffers = true;

    public static boolean switchVboRendering = false;

    public static boolean deltaCamera = true;
    static boolean disableAll = false;

	public static int maxFPS = 60;

	public static boolean debug = false;

	public static boolean useMipMapping = true;

	/**
	 * Stays 0 until some other code records the real limit; no code here reads it or writes it.
	 */
	public static int MAX_TEXTURE_SIZE = 0;

	/**
	 * With the default "unknown" string, isIntel returns false, because that text has no "intel"
	 * substring.
	 */
	public static String GPU_VENDOR = "unknown";

    /**
     * Matches without regard to case, on any part of the vendor string. A null vendor gives false
     * instead of throwing. This is an instance method, but it reads only the static field.
     */
    public boolean isIntel() {
        return GPU_VENDOR != null && GPU_VENDOR.toLowerCase().contains("intel");
    }

	/**
	 * When true, ProducingGraphicsBuffer.init skips allocating its CPU pixel array, and
	 * isHardwareRenderer reports true.
	 */
	public static boolean enabled = true;

    /** Whether LibGDX owns the frame. */
    public static boolean libgdxOwned = false;

    /** Whether terrain is drawn through the OpenGL path. */
    public static boolean glTerrain = true;

    public static boolean glSceneLighting = false;

    /** Opt-in scene scaling, enabled by the {@code xyren.sceneScale} system property. */
    public static boolean glSceneScale = "true".equalsIgnoreCase(System.getProperty("xyren.sceneScale"));

    /** Scene scale factor, read from the {@code xyren.sceneScale.factor} system property (default 0.5). */
    public static float sceneFboScale =
            Float.parseFloat(System.getProperty("xyren.sceneScale.factor", "0.5"));

    public static boolean glLoadingScreen = true;

    public static boolean glEmpsNative = true;

    public static boolean interfaceModelGpu = false;

    public static boolean groundTextured = false, modelsTextured = false;

    /**
     * Both flags start true, which matches what readAaPref returns when no preference file exists
     * yet.
     */
    public static boolean antiAliasing = true, lastAntiAliasing = true;
    public static boolean antiAliasingSupported = false;
    public static boolean resizeRequired = false;

    // Persisted AA preference, stored as a single flag in a small flat file
    // under the user's home directory.
    private static java.io.File aaPrefFile() {
        // Falls back to the working directory "." when the user.home property is unset. The file
        // lives in a hidden subdirectory below that base.
        return new java.io.File(System.getProperty("user.home", "."), ".trinity/gfx-aa.txt");
    }

    /**
     * Any outcome other than a file whose trimmed content is exactly "0" counts as enabled. For
     * example, "0\n" trims to "0" and gives false, while "1", an empty file, other text or any
     * read failure gives true.
     */
    public static boolean readAaPref() {
        try {
            java.io.File f = aaPrefFile();
            if (!f.exists())
                return true; // default: AA on, matches the field's own default
            // Reads the whole file as UTF-8 and trims it, so a trailing newline or other
            // surrounding whitespace does not change the result.
            String s = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
            return !s.equals("0");
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Writes a bare "1" or "0" with no newline, which is exactly what readAaPref parses. Any
     * failure is swallowed, so callers get no signal that the value was not saved.
     */
    public static void writeAaPref(boolean enabled) {
        try {
            java.io.File f = aaPrefFile();
            java.io.File dir = f.getParentFile();
            // The parent directory is created first because Files.write does not create missing
            // directories. The result of mkdirs is ignored; a failure there surfaces as an
            // exception from the write that follows.
            if (dir != null)
                dir.mkdirs();
            java.nio.file.Files.write(f.toPath(), (enabled ? "1" : "0").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            // Non-fatal: AA still toggles for this session, just not persisted.
        }
    }

    /** True when libGDX reports ApplicationType.Android, or when
     * {@link #forceAndroid} is set. */
    public static boolean isAndroidApp() {
        // Checked first, so a forced setting returns before libGDX is queried at all.
        if (forceAndroid)
            return true;
        // Gdx.app is null until a libGDX application has started, and that case gives false.
        // Catching Throwable also turns a missing libGDX class (a linkage error) into false rather
        // than a crash.
        try {
            return com.badlogic.gdx.Gdx.app != null && com.badlogic.gdx.Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Android;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Marked volatile so that a write on one thread is seen by isAndroidApp calls made on other
     * threads.
     */
    public static volatile boolean forceAndroid = false;

    /** The GL renderer this façade delegates to. */
    public LegacyGlRenderer backend() {
        // Returns null while no backend is installed.
        return backend;
    }

    // The single shared instance; rendering calls are delegated to the installed backend.
    private static GraphicsDisplay instance = new GraphicsDisplay();

    /**
     * The instance is created when the class initializes, and no code here replaces it, so this
     * never returns null.
     */
    public static GraphicsDisplay getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier backend. Passing null puts the facade back into its no-op mode.
     */
    public void installBackend(LegacyGlRenderer b) {
        this.backend = b;
    }







    /** The installed renderer ({@code null} until {@link #installBackend} is called). */
    private LegacyGlRenderer backend;

    public void initialize(Client client) {
        if (backend != null)
            backend.initialize(client);
    }

    /**
     * Unlike the other boolean queries, this returns true with no backend, so callers that gate
     * drawing on it carry on.
     */
    public boolean mayRender(Client client) {
        return backend == null || backend.mayRender(client);
    }

    public void beginRenderingWorld(Client client) {
        if (backend != null)
            backend.beginRenderingWorld(client);
    }

    public void renderScene() {
        if (backend != null)
            backend.renderScene();
    }

    public void endRenderingWorld(Client client, double lastHelper) {
        if (backend != null)
            backend.endRenderingWorld(client, lastHelper);
    }

    public void drawStart(Client client) {
        if (backend != null)
            backend.drawStart(client);
    }

    public void drawEnd(Client client) {
        if (backend != null)
            backend.drawEnd(client);
    }

    public void setDepthBuffer(boolean enabled) {
        if (backend != null)
            backend.setDepthBuffer(enabled);
    }

    public void setFog() {
        if (backend != null)
            backend.setFog();
    }

    public void glOrthoReset() {
        if (backend != null)
            backend.glOrthoReset();
    }

    public void showVersion() {
        if (backend != null)
            backend.showVersion();
    }

    /**
     * Returns 0 while no backend is installed.
     */
    public int getLastCycleTaken() {
        return backend != null ? backend.getLastCycleTaken() : 0;
    }

    /**
     * Returns false with no backend, so callers never treat a missing backend as a GL error.
     */
    public boolean exitOnGLError(String location) {
        return backend != null && backend.exitOnGLError(location);
    }

    public void exitError(String string) {
        if (backend != null)
            backend.exitError(string);
    }

    public void addScrollbarBox2(int x, int y, int w, int h, int f, Client client) {
        if (backend != null)
            backend.addScrollbarBox2(x, y, w, h, f, client);
    }

    public void addScrollbarBox(int x, int y, int w, int h, int c, Client client) {
        if (backend != null)
            backend.addScrollbarBox(x, y, w, h, c, client);
    }

    /**
     * The parameters run x, y, w, h and are forwarded in that same order.
     */
    public void addBox(int x, int y, int w, int h, int c, Client client) {
        // Forwards the arguments in the same order to the backend overload that has no alpha; the
        // seven-argument overload below also passes alpha a.
        if (backend != null)
            backend.addBox(x, y, w, h, c, client);
    }

    public void addBox(int x, int y, int w, int h, int c, int a, Client client) {
        if (backend != null)
            backend.addBox(x, y, w, h, c, a, client);
    }

    public void addFloorQuad(float v1x, float v1y, float v1z, float v2x, float v2y, float v2z, float v3x,
            float v3y, float v3z, float v4x, float v4y, float v4z, int c1, int c2, int c3, int c4, int ul,
            int ur, int ll, int lr, int alpha) {
        // Forwards all four corner positions, four colours, four corner values and the alpha in
        // their original order.
        if (backend != null)
            backend.addFloorQuad(v1x, v1y, v1z, v2x, v2y, v2z, v3x, v3y, v3z, v4x, v4y, v4z, c1, c2, c3, c4, ul, ur, ll, lr, alpha);
    }

    public void addFloorVertex(float x, float y, float z, float uvx, float uvy, float uvz, float uvx2, float uvy2,
            float uvz2, int c, int alpha, int xv, int yv, int zv, int vertexN, int polygon, int shape) {
        if (backend != null)
            backend.addFloorVertex(x, y, z, uvx, uvy, uvz, uvx2, uvy2, uvz2, c, alpha, xv, yv, zv, vertexN, polygon, shape);
    }

    /**
     * Overload that also passes the polygon coordinate arrays, the plane, the vertex range, a flag
     * and a buffer index to the backend.
     */
    public void addFloorVertex(float x, float y, float z, float uvx, float uvy, float uvz, float uvx2, float uvy2,
            float uvz2, int c, int alpha, int xv, int yv, int zv, int vertexN, int polygon, int[] px, int[] py, int[] pz,
            int plane, int vstart, int vertices, boolean d, int vbuffer) {
        if (backend != null)
            backend.addFloorVertex(x, y, z, uvx, uvy, uvz, uvx2, uvy2, uvz2, c, alpha, xv, yv, zv, vertexN, polygon, px, py, pz, plane, vstart, vertices, d, vbuffer);
    }

    /**
     * Three overloads follow, each adding one trailing argument (shadow, then alpha) and mapping
     * to the backend method with the same signature.
     */
    public void addLetter(byte[] s, int x, int y, int c, int sh, int offset, char gfxPosition, TextDrawingArea tda) {
        if (backend != null)
            backend.addLetter(s, x, y, c, sh, offset, gfxPosition, tda);
    }

    public void addLetter(byte[] s, int x, int y, int c, int sh, int offset, char gfxPosition, TextDrawingArea tda, boolean shadow) {
        if (backend != null)
            backend.addLetter(s, x, y, c, sh, offset, gfxPosition, tda, shadow);
    }

    public void addLetter(byte[] s, int x, int y, int c, int sh, int offset, char gfxPosition, TextDrawingArea tda, boolean shadow, int alpha) {
        if (backend != null)
            backend.addLetter(s, x, y, c, sh, offset, gfxPosition, tda, shadow, alpha);
    }

    public void addBackground(byte[] s, int destX, int destY, int destWidth, int destHeight, int offset) {
        if (backend != null)
            backend.addBackground(s, destX, destY, destWidth, destHeight, offset);
    }

    public void addSprite(Sprite img, int x, int y, int w, int h, int a, long modelHash) {
        if (backend != null)
            backend.addSprite(img, x, y, w, h, a, modelHash);
    }

    /**
     * Same as the overload above, plus an explicit depth value for the sprite.
     */
    public void addSprite(Sprite img, int x, int y, int w, int h, int a, long modelHash, float spriteDepth) {
        if (backend != null)
            backend.addSprite(img, x, y, w, h, a, modelHash, spriteDepth);
    }

    public void addSpritePixels(int[] pixels, int x, int y, int width, int height, int controlHash, long node) {
        if (backend != null)
            backend.addSpritePixels(pixels, x, y, width, height, controlHash, node);
    }

    /**
     * Forwards the full per-model array set and the scalar arguments, 41 in all, unchanged and in
     * the same order. The facade itself reads none of these arrays.
     */
    public void addModel(float[][] textureCoords, float[] vertexX, float[] vertexY, float[] vertexZ, int[] faceA,
            int[] faceB, int[] faceC, int[] lightIntensity, int[] lightAmbient, int vertexCount, int faceCount,
            int[] simpleTexture, int[][] complexTexture, int[] faceInfo, int[] faceAlpha, int[] texturedFaceA,
            int[] texturedFaceB, int[] texturedFaceC, int[] faceTexture, byte[] priority, int[] vertexViewSpace,
            int[] camera, int[] viewportX, int[] viewportY, int[] orthoX, int[] orthoY, int[] cameraSpaceX,
            int[] cameraSpaceY, int[] cameraSpaceZ, int[] modelLocalX, int[] modelLocalY, int[] modelLocalZ,
            int[] vertexHeight, int[] distanceToOrigin, int offsetX, int offsetY, int offsetZ, long modelHash,
            boolean isShadowDraw, boolean colorWriteDisable, int startX) {
        if (backend != null)
            backend.addModel(textureCoords, vertexX, vertexY, vertexZ, faceA, faceB, faceC, lightIntensity, lightAmbient, vertexCount, faceCount, simpleTexture, complexTexture, faceInfo, faceAlpha, texturedFaceA, texturedFaceB, texturedFaceC, faceTexture, priority, vertexViewSpace, camera, viewportX, viewportY, orthoX, orthoY, cameraSpaceX, cameraSpaceY, cameraSpaceZ, modelLocalX, modelLocalY, modelLocalZ, vertexHeight, distanceToOrigin, offsetX, offsetY, offsetZ, modelHash, isShadowDraw, colorWriteDisable, startX);
    }

    public void glFlushFloorVBOs() {
        if (backend != null)
            backend.glFlushFloorVBOs();
    }

    public void glClearFloorVBOs() {
        if (backend != null)
            backend.glClearFloorVBOs();
    }

    /**
     * Returns false with no backend, so callers treat the floor colours as not loaded.
     */
    public boolean glFloorColorsLoaded() {
        return backend != null && backend.glFloorColorsLoaded();
    }

    public void glAddFloor(int plane, WorldController world, int tileX, int tileY, int size, boolean smartLoad,
            boolean atlas) {
        if (backend != null)
            backend.glAddFloor(plane, world, tileX, tileY, size, smartLoad, atlas);
    }

    public void glOrganizeMapDecorations() {
        if (backend != null)
            backend.glOrganizeMapDecorations();
    }

    /**
     * Returns false with no backend, so every model hash counts as uncached.
     */
    public boolean glIsModelVboCached(long modelHash) {
        return backend != null && backend.glIsModelVboCached(modelHash);
    }

    public void glClearSprites(List<Long> orthoSpriteList) {
        if (backend != null)
            backend.glClearSprites(orthoSpriteList);
    }

    public void glClearVBOModels() {
        if (backend != null)
            backend.glClearVBOModels();
    }

    public void glUpdateMapDecorationOffsets(int xOff, int yOff) {
        if (backend != null)
            backend.glUpdateMapDecorationOffsets(xOff, yOff);
    }

    public void glResetVBOModelDeletion() {
        if (backend != null)
            backend.glResetVBOModelDeletion();
    }

    public void glMarkVBODeletionCheck() {
        if (backend != null)
            backend.glMarkVBODeletionCheck();
    }

    public void glSoftClearCache() {
        if (backend != null)
            backend.glSoftClearCache();
    }

    public void glHardClearCache() {
        if (backend != null)
            backend.glHardClearCache();
    }

    public void glDeleteSpriteCaches() {
        if (backend != null)
            backend.glDeleteSpriteCaches();
    }

    public void glInitStreamingArrays() {
        if (backend != null)
            backend.glInitStreamingArrays();
    }

    public void glReleaseAtlases() {
        if (backend != null)
            backend.glReleaseAtlases();
    }

    public void glProcessAtlasTextures() {
        if (backend != null)
            backend.glProcessAtlasTextures();
    }

    public void glReloadShaders() {
        if (backend != null)
            backend.glReloadShaders();
    }

    public void glDrawBox(int x, int y, int w, int h, int c, Client client) {
        if (backend != null)
            backend.glDrawBox(x, y, w, h, c, client);
    }

    public void glDrawString(String s, int x, int y, int c, Client client) {
        if (backend != null)
            backend.glDrawString(s, x, y, c, client);
    }

    /**
     * Returns null when no backend is installed. A caller that passes this straight to glAddModel
     * then forwards a null vbo only if a backend was installed in the meantime.
     */
    public ModelVBO glLoadAtlasModel(DrawableModel model, boolean meshLoad) {
        return backend != null ? backend.glLoadAtlasModel(model, meshLoad) : null;
    }

    public void glAddModel(long modelId, int x, int y, int z, int yaw, int pitch, int roll, ModelVBO vbo,
            float scaleX, float scaleY, float scaleZ) {
        if (backend != null)
            backend.glAddModel(modelId, x, y, z, yaw, pitch, roll, vbo, scaleX, scaleY, scaleZ);
    }

    public void glAddModelShadow(long modelId, int x, int y, int z, int yaw, int pitch, int roll, ModelVBO vbo,
            float scaleX, float scaleY, float scaleZ) {
        if (backend != null)
            backend.glAddModelShadow(modelId, x, y, z, yaw, pitch, roll, vbo, scaleX, scaleY, scaleZ);
    }

    public void glAddSelectionBufferModel(long modelId, int x, int y, int z, int yaw, int pitch, int roll,
            ModelVBO vbo, int bbox) {
        if (backend != null)
            backend.glAddSelectionBufferModel(modelId, x, y, z, yaw, pitch, roll, vbo, bbox);
    }

    /**
     * Returns false with no backend, so every model counts as not loaded.
     */
    public boolean glIsModelLoaded(boolean animated, long modelId) {
        return backend != null && backend.glIsModelLoaded(animated, modelId);
    }

    /**
     * A static entry point that goes through the shared instance. It returns 0.0f when no backend
     * is installed.
     */
    public static float getSpriteDepth() {
        return instance != null && instance.backend != null ? instance.backend.getSpriteDepth() : 0.0f;
    }

    /**
     * A static form of a backend call; it does nothing when no backend is installed.
     */
    public static void ortho() {
        if (instance != null && instance.backend != null)
            instance.backend.ortho();
    }

    /** Delegates to the backend, if one is installed. */
    public static void recomputeUiScaleFromDisplayMode() {
        if (instance != null && instance.backend != null)
            instance.backend.recomputeUiScaleFromDisplayMode();
    }

    /**
     * Reads the client's width and height fields, not the width and height instance fields
     * declared below, which this class never sets.
     */
    public static int getWidth() {
        return com.taldafen.client.model.Client.clientWidth;
    }

    public static int getHeight() {
        return com.taldafen.client.model.Client.clientHeight;
    }

    public static float SF = 0.001f;
    public static boolean usingTextureAtlas = false;
    public static int backgroundColor = 0x000000;
    static boolean isDraggingInterface = false;

    static float fogStart = 1.0f, fogEnd = 2.0f;
    static float zoom = 1.0f;
    public boolean refreshFog = false;
    public int[] viewport = new int[4];
    /**
     * Instance dimensions that start at 0. getWidth and getHeight do not use them.
     */
    public int width = 0, height = 0;

    /**
     * True if either flag is set. With the defaults, both are true. Clearing enabled alone still
     * returns true while glTerrain stays true.
     */
    public static boolean isHardwareRenderer() {
        return enabled || glTerrain;
    }

}
