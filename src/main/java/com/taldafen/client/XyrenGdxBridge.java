package com.taldafen.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.taldafen.cds.CDS;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.particle.ParticlePool;
import com.taldafen.client.render.particle.ParticleRenderer;
import com.taldafen.client.render.postprocess.PostProcessPipeline;
import com.taldafen.client.render.terrain.EmpsWorldRenderer;
import com.taldafen.client.render.terrain.InterfaceModelRenderer;
import com.taldafen.client.render.terrain.SceneScaleFbo;
import com.taldafen.client.render.terrain.TerrainRenderer;
import com.taldafen.client.render.terrain.WaterRenderer;
import com.taldafen.client.view.RSApplet;
import com.taldafen.client.view.UiScale;
import com.taldafen.client.view.graphics.GraphicsBuffer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The libgdx {@link ApplicationAdapter} that bridges the engine's
 * {@link GraphicsBuffer} output to a libgdx-owned GL window.
 *
 * <p>On each libgdx {@link #render()} tick this bridge:
 *
 * <ol>
 *   <li>Reads the active {@code GraphicsBuffer} pixels.</li>
 *   <li>Uploads them to a libgdx {@link Texture}.</li>
 *   <li>Draws the texture to the GL window via
 *       {@link SpriteBatch} + {@link ScreenViewport}.</li>
 *   <li>Runs the GL scene passes and drains the queued HUD draw commands.</li>
 * </ol>
 */
public final class XyrenGdxBridge extends ApplicationAdapter {

    private final String[] args;
    private Client client;
    private SpriteBatch batch;
    private Pixmap pixmap;
    private Texture frameTex;
    private ScreenViewport viewport;
    /** Offscreen FBO at reduced resolution for the 3D scene; composited
     *  each frame when GraphicsDisplay.glSceneScale is on. */
    private final SceneScaleFbo sceneScaleFbo = new SceneScaleFbo();
    /** Full-resolution scene FBO with bloom, used instead of the scene-scale
     *  FBO while -Dxyren.postProcess=true. */
    private final PostProcessPipeline postProcess = new PostProcessPipeline();
    /** Composite settings: scene exposure unchanged, bloom off (the tree names
     *  no bloom settings; a bloom exposure above 0 runs the blur chain). */
    private static final float POST_EXPOSURE = 1f, POST_BLOOM_EXPOSURE = 0f, POST_BLOOM_THRESHOLD = 0f;
    /** World particles: spawned into the pool, ticked and drawn after the
     *  world passes each frame. */
    private static final ParticlePool particlePool = new ParticlePool();
    private final ParticleRenderer particleRenderer = new ParticleRenderer(particlePool);
    private final Matrix4 particleView = new Matrix4();
    private final Matrix4 particleProj = new Matrix4();
    private final Vector3 particlePlayer = new Vector3();
    private boolean particleFailLogged;
    /** GL-rendered loading screen, drawn instead of the engine pixel
     *  buffer while {@code GraphicsDisplay.glLoadingScreen} is true and the
     *  client is in its early loading phase. Lazily allocated. */
    private LoadingScreenRenderer loadingScreen;

    /** Static handle to the {@link XyrenInputProcessor} that translates
     *  libgdx events into engine state. Set in {@link #create()}; null
     *  until then. */
    private static XyrenInputProcessor inputProcessor;

    /** Accessor for the input processor; null until {@link #create()}. */
    public static XyrenInputProcessor getInputProcessor() {
        return inputProcessor;
    }

    /** The world particle pool drawn each frame. The pool is not
     *  thread-safe: spawn on the GL thread (e.g. via Gdx.app.postRunnable). */
    public static ParticlePool getParticlePool() {
        return particlePool;
    }
    private int currentW;
    private int currentH;

    /** {@link Client} owned by the bridge. */
    Client client() { return client; }

    /** Diagnostic counters — logged periodically so we can see whether
     *  render() is being called, whether the active GraphicsBuffer is
     *  non-null, and whether the pixmap upload is actually happening. */
    private long renderCount = 0L;
    private boolean firstFrameLogged = false;
    private boolean glyphsPrewarmed = false;
    /** Count of frames where the GL loading screen path drew. Logged on
     *  the first such frame. */
    private long glLoadingFrames = 0L;

    /** Static instance. Set in {@link #create()}; cleared in {@link #dispose()}. */
    static volatile XyrenGdxBridge INSTANCE;

    /** Probe size last used to recompute {@link UiScale}; a resize beyond
     *  it triggers another recompute. */
    private static int uiScaleProbeWidth;
    private static int uiScaleProbeHeight;

    /** Frame-section profiler for the GL scene path. Accumulates nanoseconds
     *  per section and reports averages every PROF_WINDOW frames. */
    private static long profTerrain, profEntities, profTransl, profIface, profHud, profTotal;
    private static int  profFrames;
    private static final int PROF_WINDOW = 128;

    /*
     * Set by resize() when the window falls below the minimum logical size.
     * The actual setWindowedMode call is deferred to the next render()
     * frame instead of being made inside the resize callback.
     */
    private boolean needsMinSizeBump = false;
    private int pendingMinWidth;
    private int pendingMinHeight;
    /** Debounce: prevents rapid double-fire of the deferred bump if a
     *  second resize arrives before the first bump lands. */
    private long lastMinBumpAt;

    public XyrenGdxBridge(String[] args) {
        // A null array is normalised, so the length checks in create() need no null test.
        this.args = args != null ? args : new String[0];
    }

    /**
     * Re-anchor {@link UiScale} using the platform display mode rather
     * than just the current window size.
     *
     * <p>Reads {@code Gdx.graphics.getDisplayMode()}, widens it by the back
     * buffer size if that is larger, and falls back to the window size only
     * if neither is usable. {@code reason} is logged so the phase of the
     * lifecycle can be correlated with the scale that was applied.
     */
    private static void recomputeUiScaleFromGdxDisplay(String reason) {
        int displayWidth = 0;
        int displayHeight = 0;
        try {
            Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode();
            if (dm != null) { displayWidth = dm.width; displayHeight = dm.height; }
        } catch (Throwable t) { t.printStackTrace(); }
        int bbW = Gdx.graphics.getBackBufferWidth();
        int bbH = Gdx.graphics.getBackBufferHeight();
        int winW = Gdx.graphics.getWidth();
        int winH = Gdx.graphics.getHeight();
        int probeWidth = displayWidth;
        int probeHeight = displayHeight;
        String probeSource = "displayMode";
        // If the back buffer is bigger than the display mode, trust it.
        // Fall back to the window size only as a last resort.
        if (bbW > probeWidth || bbH > probeHeight) {
            probeWidth = Math.max(probeWidth, bbW); probeHeight = Math.max(probeHeight, bbH);
            probeSource = "displayMode+backBuffer";
        }
        // Math.max(1, ...) keeps the probe positive even when the window also reports zero.
        if (probeWidth <= 0 || probeHeight <= 0) {
            probeWidth = Math.max(1, winW); probeHeight = Math.max(1, winH);
            probeSource = "windowFallback";
        }
        // Stored so resize() recomputes only when the window exceeds this size.
        uiScaleProbeWidth  = probeWidth;
        uiScaleProbeHeight = probeHeight;
        UiScale.recompute(probeWidth, probeHeight, false, true);
        UiScale.resize(winW, winH);
        System.out.println("[XyrenGdxBridge] UiScale authoritative (" + reason + ") — "
                + "Client.scaled=" + Client.scaled
                + " source=" + probeSource
                + " displayMode=" + displayWidth + "x" + displayHeight + " backBuffer=" + bbW + "x" + bbH
                + " window=" + winW + "x" + winH);
    }

    @Override
    public void create() {
        // INSTANCE is published before any other setup, so it is visible even if create() later
        // throws.
        INSTANCE = this;
        // Shadows default to off before the user settings are read.
        Client.useShadows        = false;
        Client.shadowSetting     = 0;

        // Saved settings may override the shadow defaults set just above.
        Client.readSettings();

        // Optional override after readSettings(): -Dxyren.forceShadows=true
        // turns the shadow map back on.
        if ("true".equalsIgnoreCase(System.getProperty("xyren.forceShadows"))) {
            // Placed after readSettings() so the property wins over saved settings.
            Client.useShadows        = true;
            Client.shadowSetting     = 2;
            Client.shadowMapResolution = 2048;
            System.out.println("[XyrenGdxBridge] -Dxyren.forceShadows=true — shadow map re-applied after settings.");
        }
        Client.nodeID = 0;
        Client.isMembers = true;
        signlink.storeid     = 33;
        try {
            signlink.startpriv(InetAddress.getByName(Client.getServerIP()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The libgdx bridge owns the window; the engine's own GL display
        // stays disabled.
        GraphicsDisplay.enabled        = false;
        // Marks the window as owned by libgdx.
        GraphicsDisplay.libgdxOwned    = true;
        // On Android, render the 3D scene at a fraction of the window
        // resolution and upscale, unless -Dxyren.sceneScale=false.
        if (GraphicsDisplay.isAndroidApp()
                && !"false".equalsIgnoreCase(System.getProperty("xyren.sceneScale"))) {
            GraphicsDisplay.glSceneScale = true;
        }
        Client.setClientSize();

        // Anchor UiScale at the actual display mode before the client frame
        // is initialized. The same call repeats from resize() when the
        // window grows beyond the last probe size.
        recomputeUiScaleFromGdxDisplay("create");

        if (args.length > 0 && "software_renderer".equals(args[0])) {
            // Software renderer flag — no-op for the libgdx bridge.
        }
        // Indices 3 to 5 are read, so at least six arguments are needed. Indices 1 and 2 are not
        // read here.
        if (args.length > 5) {
            Client.loginName  = args[3];
            Client.loginPass  = args[4];
            Client.loginWorld = args[5];
        }

        client = new Client();
        client.cleanedforQuit = false;
        client.initClientFrame(
                Client.clientWidth,
                Client.clientHeight,
                client,                 // RSApplet — Client IS an RSApplet
                false                   // NOT applet mode
        );
        CDS.setClient(client);

        batch = new SpriteBatch();
        viewport = new ScreenViewport();

        // Initial pixmap/texture at the configured client size. Recreated
        // from resize() and when the bridge surface reports a different size.
        currentW = Client.clientWidth;
        currentH = Client.clientHeight;
        pixmap   = new Pixmap(currentW, currentH, Pixmap.Format.RGBA8888);
        frameTex = new Texture(currentW, currentH, Pixmap.Format.RGBA8888);
        // Nearest filtering avoids blurring engine pixels when the texture is stretched to the
        // window.
        frameTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        // Wire libgdx input → engine, and publish it in the static holder.
        inputProcessor = new XyrenInputProcessor(client);
        Gdx.input.setInputProcessor(inputProcessor);

        // Cache GL diagnostic strings on the GL thread so code on other
        // threads can read them without calling glGetString.
        try {
            // A null string from the driver leaves the earlier cached value in place.
            String r = Gdx.gl.glGetString(GL20.GL_RENDERER);
            String v = Gdx.gl.glGetString(GL20.GL_VENDOR);
            String ver = Gdx.gl.glGetString(GL20.GL_VERSION);
            if (r   != null) Client.cachedGlRenderer = r;
            if (v   != null) Client.cachedGlVendor   = v;
            if (ver != null) Client.cachedGlVersion  = ver;
            System.out.println("[XyrenGdxBridge] GL cached — renderer='" + Client.cachedGlRenderer
                + "' vendor='" + Client.cachedGlVendor + "' version='" + Client.cachedGlVersion + "'");
        } catch (Throwable t) { t.printStackTrace(); }

        System.out.println("[XyrenGdxBridge] create() complete — " + currentW + "x" + currentH
            + " — worker thread spawned, input bridge wired.");
    }

    @Override
    public void render() {
        final long frameT0 = System.nanoTime();
        // Deferred minimum-size bump scheduled by resize(), debounced
        // to at most once per 250 ms and applied on desktop only.
        if (needsMinSizeBump && System.currentTimeMillis() - lastMinBumpAt > 250L) {
            // lastMinBumpAt starts at 0, so the first bump is applied at once. On non-desktop
            // platforms the flag is cleared and nothing happens. After a bump the window meets the
            // minimum, so resize() does not schedule another one.
            needsMinSizeBump = false;
            lastMinBumpAt = System.currentTimeMillis();
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                Gdx.graphics.setWindowedMode(pendingMinWidth, pendingMinHeight);
            }
        }
        if (inputProcessor != null) {
            inputProcessor.tickHeldKeys();
            inputProcessor.tickSoftKeyboard();
        }
        // While the world is drawn on the GPU, clear to the sky colour
        // instead of flat black.
        if (GraphicsDisplay.glTerrain && Client.loggedIn
                && Client.worldController != null) {
            int sky = Client.getSkyColor();
            Gdx.gl.glClearColor(((sky >> 16) & 0xFF) / 255f,
                    ((sky >> 8) & 0xFF) / 255f,
                    (sky & 0xFF) / 255f, 1f);
        } else {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        }
        // Depth and stencil are cleared as well, for the GL scene passes that follow.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        renderCount++;
        // Heartbeat — confirms render() ticks even when the active surface
        // is empty.
        if (renderCount % 500L == 1L) {
            // The heartbeat fires on frames 1, 501, 1001 and so on.
            GraphicsBuffer g = client == null ? null : client.gameScreenProducer;
            System.out.println("[XyrenGdxBridge] heartbeat render#" + renderCount
                + " gameScreenProducer=" + (g == null ? "null" : g.width + "x" + g.height));
        }
        // With no client, the frame stays cleared to black.
        if (client == null) return;
        // The GL loading screen takes over the whole frame while active.
        if (isGlLoadingActive()) {
            renderGlLoadingScreen();
            return;
        }
        // Prewarm the font glyph caches once, on the GL thread.
        if (!glyphsPrewarmed && client.b12Text != null) {
            // The flag is set before prewarming, so a failure is not retried. p11Text and p12Text
            // are assumed present whenever b12Text is.
            glyphsPrewarmed = true;
            client.p11Text.prewarmGlyphs();
            client.p12Text.prewarmGlyphs();
            client.b12Text.prewarmGlyphs();
            if (client.q8Text != null) client.q8Text.prewarmGlyphs();
        }
        // Read whichever surface currently draws the client.
        final GraphicsBuffer g = client.getActiveBridgeSurface();
        if (g == null) return;
        final int w = g.width;
        final int h = g.height;
        if (w <= 0 || h <= 0) return;

        final int[] src = g.pixels();
        if (src == null) return;       // producer not lazy-initialized yet

        // Recreate the bridge texture before the upload if the surface
        // size changed.
        if (w != currentW || h != currentH) {
            recreateBridgeSurfaces(w, h);
        }

        // When true, the engine pixel buffer is neither uploaded nor drawn. The frame then comes
        // from the GL passes and the HUD queue, over the sky-coloured clear.
        final boolean gpuTerrain = GraphicsDisplay.glTerrain
                && Client.loggedIn && Client.worldController != null;
        if (!gpuTerrain) {
            final ByteBuffer pix = pixmap.getPixels();
            // clear() resets the position to 0 before asIntBuffer(), so every frame writes from
            // the first pixel again.
            pix.clear();
            IntBuffer ib = pix.asIntBuffer();
            // Assumes the pixmap holds exactly w*h pixels and src at least that many. The recreate
            // step above keeps the pixmap in step with the surface size.
            final int n = w * h;
            // Engine pixels are 0xRRGGBB; 0 marks an empty pixel. Empty
            // pixels become fully transparent, except before login without
            // the login background, where they are drawn as opaque black.
            final boolean preLoginBlack = !Client.loggedIn && !Client.renderLoginBackground;
            for (int i = 0; i < n; i++) {
                // The shift drops the top byte, so any alpha in the source is discarded. For
                // example, 0x123456 becomes 0x123456FF. Only an exact 0 counts as empty.
                int argb = src[i];
                // RGB int → RGBA int with full alpha.
                ib.put(argb == 0 && !preLoginBlack ? 0 : (argb << 8) | 0xFF);
            }
            if (!firstFrameLogged) {
                System.out.println("[XyrenGdxBridge] FIRST FRAME RENDERED — " + w + "x" + h
                    + " from active bridge surface at render#" + renderCount);
                firstFrameLogged = true;
            }
            // The upload fits because the texture was created at the same w by h as the pixmap.
            frameTex.draw(pixmap, 0, 0);
        }
        // Draw the engine output as a full-screen texture.
        batch.setProjectionMatrix(viewport.getCamera().combined);
        if (!gpuTerrain) {
            batch.begin();
            // The texture is stretched to the window, and nearest filtering keeps engine pixels
            // sharp.
            batch.draw(frameTex, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            batch.end();
        }
        // GL scene pass — optionally rendered into an offscreen FBO and
        // composited afterwards. Both FBOs claim the scene target, so the
        // post-process pipeline (when its property is on) takes it and the
        // reduced-resolution scene FBO is used only without it.
        final boolean postProcessed = gpuTerrain && postProcess.begin();
        final boolean sceneScaled = gpuTerrain && !postProcessed && GraphicsDisplay.glSceneScale
                && sceneScaleFbo.begin(GraphicsDisplay.sceneFboScale, Client.getSkyColor());
        // The scene passes also run when glTerrain is on before login, but only gpuTerrain frames
        // are profiled. The translucent timing also includes the water pass.
        if (GraphicsDisplay.glTerrain) {
            try {
                final long t0 = System.nanoTime();
                TerrainRenderer.renderFrame(client);
                final long t1 = System.nanoTime();
                EmpsWorldRenderer.render(client);
                final long t2 = System.nanoTime();
                TerrainRenderer.renderTranslucentPass(client);
                WaterRenderer.render(client);
                if (gpuTerrain) renderParticles();
                if (gpuTerrain) {
                    final long t3 = System.nanoTime();
                    profTerrain += (t1 - t0);
                    profEntities += (t2 - t1);
                    profTransl += (t3 - t2);
                }
            }
            catch (Throwable t) { t.printStackTrace(); }
        }
        if (sceneScaled) sceneScaleFbo.endAndComposite();
        if (postProcessed) {
            postProcess.endAndComposite(POST_EXPOSURE, POST_BLOOM_EXPOSURE, POST_BLOOM_THRESHOLD, null);
        }

        long ifaceStart = System.nanoTime();
        try {
            InterfaceModelRenderer.render(client);
        } catch (Throwable t) { t.printStackTrace(); }
        if (gpuTerrain) profIface += System.nanoTime() - ifaceStart;
        // HUD camera in logical units so queued draw coordinates map to pixels.
        int logicalW = UiScale.toLogical(Gdx.graphics.getWidth());
        int logicalH = UiScale.toLogical(Gdx.graphics.getHeight());
        // The Y-up logical camera pairs with passing logicalH to drain(), which flips the top-down
        // command coordinates.
        OrthographicCamera hudCam = new OrthographicCamera();
        hudCam.setToOrtho(false, logicalW, logicalH);
        batch.setProjectionMatrix(hudCam.combined);
        long hudStart = gpuTerrain ? System.nanoTime() : 0L;
        batch.begin();
        LibgdxDrawQueue.drain(batch, logicalH);
        batch.end();

        if (gpuTerrain) {
            long frameEnd = System.nanoTime();
            profHud += frameEnd - hudStart;
            profTotal += frameEnd - frameT0;
            if (++profFrames >= PROF_WINDOW) {
                // Dividing nanosecond totals by 1e6 * frames gives milliseconds per frame. For
                // example, 2.048e9 ns over 128 frames is 16.0 ms.
                double ms = 1e6 * profFrames;
                System.out.println(String.format(Locale.US,
                    "[FRAMEPROF] n=%d fps=%d render-total=%.1fms | terrain=%.1f entities=%.1f transl=%.1f iface=%.1f hud=%.1f (avg ms/frame)",
                    profFrames, Gdx.graphics.getFramesPerSecond(),
                    profTotal / ms, profTerrain / ms, profEntities / ms,
                    profTransl / ms, profIface / ms, profHud / ms));
                profTerrain = profEntities = profTransl = profIface = profHud = profTotal = 0L;
                profFrames = 0;
            }
        }
    }


    @Override
    public void resize(int w, int h) {
        // Zero or negative sizes are ignored, so no zero-sized pixmap or texture is ever created.
        if (w <= 0 || h <= 0) return;
        // Re-anchor UiScale when the window grows beyond the last probe size.
        if (w > uiScaleProbeWidth || h > uiScaleProbeHeight) {
            recomputeUiScaleFromGdxDisplay("resize-expand");
        }
        // The scale converts the logical minimum back to physical pixels. Example: with scaled 2
        // and a logical size of 700x480, the bump targets 765x503 logical, which is 1530x1006
        // pixels.
        float scale = (Client.scaled > 0) ? (float) Client.scaled : 1f;
        int logicalW = UiScale.toLogical(w);
        int logicalH = UiScale.toLogical(h);
        System.out.println("[XyrenGdxBridge.resize] " + w + "x" + h
            + " uiScale=" + scale
            + " V-space=" + logicalW + "x" + logicalH
            + " min=" + 765 + "x" + 503
            + " triggered=" + (logicalW < 765 || logicalH < 503));
        // 765x503 is the minimum logical client size. Either axis falling below it schedules a
        // bump that raises only the short axis.
        if (logicalW < 765 || logicalH < 503) {
            int w2L = Math.max(765, logicalW);
            int h2L = Math.max(503, logicalH);
            // Schedule (do NOT fire) a setWindowedMode for render() to
            // apply on a later frame.
            pendingMinWidth = Math.round(w2L * scale);
            pendingMinHeight = Math.round(h2L * scale);
            needsMinSizeBump = true;
            logicalW = w2L;
            logicalH = h2L;
            System.out.println("[XyrenGdxBridge.resize] FORCE-BUMP to " + pendingMinWidth + "x" + pendingMinHeight);
        }
        viewport.update(w, h, true);
        UiScale.resize(w, h);
        // The client size is stored in logical units, while the bridge surfaces below use the
        // physical w and h.
        Client.clientWidth  = logicalW;
        Client.clientHeight = logicalH;
        if (client != null) {
            // Let the engine re-layout for the new logical surface size.
            client.needResize = true;
        }
        // Resize the bridge surfaces to the new window size.
        recreateBridgeSurfaces(w, h);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {}

    @Override
    public void dispose() {
        // The worker loop is signalled to stop before GL resources are released.
        RSApplet.keepGoing = false;
        // Give the worker thread a moment to notice the stop flag.
        try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        // Empty the draw queue before any GL resources go away.
        LibgdxDrawQueue.clear();
        if (loadingScreen != null) {
            loadingScreen.dispose();
            loadingScreen = null;
        }
        if (batch    != null) { batch.dispose();    batch    = null; }
        if (frameTex != null) { frameTex.dispose(); frameTex = null; }
        if (pixmap   != null) { pixmap.dispose();   pixmap   = null; }
        sceneScaleFbo.dispose();
        postProcess.dispose();
        particleRenderer.dispose();
        INSTANCE = null;
        // The process exits with status -1 once resources are released, so nothing after dispose()
        // runs.
        System.exit(-1);
    }

    /** Ticks the particle pool and draws it with the world camera, into the
     *  scene target so the world's depth hides particles behind it. The pool
     *  advances in 20 ms client ticks. */
    private void renderParticles() {
        if (!particleRenderer.init()) {
            if (!particleFailLogged) {
                particleFailLogged = true;
                System.err.println("[XyrenGdxBridge] particle shader unavailable: " + particleRenderer.getCompileLog());
            }
            return;
        }
        if (!TerrainRenderer.buildViewProjection(particleView, particleProj)) return;
        particlePlayer.set(WorldController.getCenterX() * 128f, WorldController.camHeight,
                WorldController.getCenterY() * 128f);
        particleRenderer.renderFrame(particleView, particleProj, particlePlayer,
                Gdx.graphics.getDeltaTime() * 50.0);
    }

    private void recreateBridgeSurfaces(int w, int h) {
        // The old resources are disposed first. The new pixmap starts empty until the next
        // render() fills it.
        if (pixmap != null) pixmap.dispose();
        if (frameTex != null) frameTex.dispose();
        pixmap   = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        frameTex = new Texture(w, h, Pixmap.Format.RGBA8888);
        frameTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        currentW = w;
        currentH = h;
    }

    // ════════════════════════════════════════════════════════════════
    // GL loading-screen render. Replaces the engine pixel-buffer render
    // during the early loading phase.
    // ════════════════════════════════════════════════════════════════

    /** True while the GL loading screen should be drawn instead of
     *  the engine pixel buffer. Requires {@code GraphicsDisplay.glLoadingScreen}
     *  AND either the XYREN_LOADGL_FORCE env var or the engine reporting
     *  its early-loading phase. */
    private boolean isGlLoadingActive() {
        // Only the presence of the variable matters, not its value. It is read every frame.
        boolean forced = System.getenv("XYREN_LOADGL_FORCE") != null;
        return GraphicsDisplay.glLoadingScreen
            && client != null
            && (forced || client.isEarlyLoadingPhase());
    }

    private void renderGlLoadingScreen() {
        // Allocated lazily on the GL thread. Render failures are caught, so the frame stays at the
        // cleared colour.
        if (loadingScreen == null) loadingScreen = new LoadingScreenRenderer();
        try {
            loadingScreen.render(batch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            glLoadingFrames++;
            if (glLoadingFrames == 1) {
                System.out.println("[XyrenGdxBridge] GL LOADING SCREEN active "
                    + "win=" + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight()
                    + " perc=" + Client.latestLoadingPercent
                    + " text='" + Client.latestLoadingText + "'");
            }
        } catch (Throwable t) {
            System.out.println("[XyrenGdxBridge] GL LOADING SCREEN render FAILED:");
            t.printStackTrace();
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Libgdx draw queue. Engine threads offer draw commands that the GL
    // thread drains during render().
    // ════════════════════════════════════════════════════════════════

    /** A single drawable command. Implementations capture their
     *  parameters at offer time. */
    public static abstract class LibgdxDrawCmd {
        /**
         * Runs on the GL thread with the batch already begun. Implementations that change GL state
         * must flush or end the batch before doing so.
         */
        public abstract void render(SpriteBatch batch, int surfaceHeightPx);
    }

    /** Lazy 1×1 white texture used for solid and averaged-color rects.
     *  Allocated on first use; never disposed. */
    private static Texture whitePixelTex;
    private static Texture getWhitePixelTex() {
        if (whitePixelTex == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(1f, 1f, 1f, 1f);
            pm.fill();
            whitePixelTex = new Texture(pm);
            pm.dispose();
        }
        return whitePixelTex;
    }

    /** Solid color rect drawn with the 1×1 white texture. */
    public static final class LibgdxColoredRectCmd extends LibgdxDrawCmd {
        final int xTopDown, yTopDown, w, h;
        final int argb;
        public LibgdxColoredRectCmd(int x, int y, int w, int h, int argb) {
            this.xTopDown = x; this.yTopDown = y; this.w = w; this.h = h; this.argb = argb;
        }
        @Override public void render(SpriteBatch batch, int surfaceHeightPx) {
            Texture white = getWhitePixelTex();
            if (white == null) return;
            // Alpha comes from the top byte, so a bare 0xRRGGBB colour has alpha 0 and draws
            // nothing visible. Callers must set the alpha byte.
            float a = ((argb >>> 24) & 0xFF) / 255f;
            float r = ((argb >>> 16) & 0xFF) / 255f;
            float g = ((argb >>> 8)  & 0xFF) / 255f;
            float b = ((argb)         & 0xFF) / 255f;
            batch.setColor(r, g, b, a);
            // Convert top-down rect to libgdx bottom-left Y-up draw.
            int yGdx = surfaceHeightPx - yTopDown - h;
            batch.draw(white, xTopDown, yGdx, w, h);
            // The tint is restored to white so later batch draws are not coloured by this rect.
            batch.setColor(Color.WHITE);
        }
    }

    /** Rect with per-corner colors, approximated by painting the
     *  average of the four corner colors. */
    public static final class LibgdxGradientCmd extends LibgdxDrawCmd {
        final int xTopDown, yTopDown, w, h;
        final int argbBL, argbTL, argbTR, argbBR;
        public LibgdxGradientCmd(int x, int y, int w, int h,
                                 int argbBL, int argbTL, int argbTR, int argbBR) {
            this.xTopDown = x; this.yTopDown = y; this.w = w; this.h = h;
            this.argbBL = argbBL; this.argbTL = argbTL;
            this.argbTR = argbTR; this.argbBR = argbBR;
        }
        @Override public void render(SpriteBatch batch, int surfaceHeightPx) {
            Texture white = getWhitePixelTex();
            if (white == null) return;
            // Example: one pure-red corner and three black corners average to 255/4, a red of
            // 0.25.
            float rAvg = (((argbBL >>> 16) & 0xFF) + ((argbTL >>> 16) & 0xFF)
                       + ((argbTR >>> 16) & 0xFF) + ((argbBR >>> 16) & 0xFF)) / (255f * 4f);
            float gAvg = (((argbBL >>> 8)  & 0xFF) + ((argbTL >>> 8)  & 0xFF)
                       + ((argbTR >>> 8)  & 0xFF) + ((argbBR >>> 8)  & 0xFF)) / (255f * 4f);
            float bAvg = (((argbBL      ) & 0xFF) + ((argbTL      ) & 0xFF)
                       + ((argbTR      ) & 0xFF) + ((argbBR      ) & 0xFF)) / (255f * 4f);
            float a    = (((argbBL >>> 24) & 0xFF) + ((argbTL >>> 24) & 0xFF)
                       + ((argbTR >>> 24) & 0xFF) + ((argbBR >>> 24) & 0xFF)) / (255f * 4f);
            batch.setColor(rAvg, gAvg, bAvg, a);
            int yGdx = surfaceHeightPx - yTopDown - h;
            batch.draw(white, xTopDown, yGdx, w, h);
            batch.setColor(Color.WHITE);
        }
    }

    /** Scissor/clip rect. Commands are recorded in logical top-down
     *  coordinates while glScissor takes physical pixels in GL Y-up
     *  coordinates, so the rect is scaled by {@code Client.scaled} and
     *  flipped here.
     *
     *  <p>SpriteBatch buffers vertices, so the batch is flushed before the
     *  scissor changes.
     *
     *  <p>Pair this with {@link LibgdxClipResetCmd} to clear the clip. */
    public static final class LibgdxClipCmd extends LibgdxDrawCmd {
        final int xTopDown, yTopDown, w, h;
        public LibgdxClipCmd(int x, int y, int w, int h) {
            this.xTopDown = x; this.yTopDown = y; this.w = w; this.h = h;
        }
        @Override public void render(SpriteBatch batch, int surfaceHeightPx) {
            // Flush so previously-buffered vertices render with the OLD clip.
            batch.flush();
            // Logical → physical pixels.
            float s = (float) Client.scaled;
            // Example: with scaled 1.5, surface 503, x 10, y 20, w 100 and h 50, yGdxV is 433. The
            // scissor becomes x 15, y 650 (649.5 rounded), w 150, h 75. surfaceHeightPx is the
            // logical height passed from drain().
            int sx = Math.round(xTopDown  * s);
            int sw = Math.max(0, Math.round(w * s));
            int sh = Math.max(0, Math.round(h * s));
            // Top-down → GL bottom-left.
            int yGdxV = surfaceHeightPx - yTopDown - h;
            int sy = Math.round(yGdxV * s);
            // Scissoring stays enabled for every later command until a reset command or the reset
            // at the end of drain().
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glScissor(sx, sy, sw, sh);
        }
    }

    /** Draws a sprite as a rotated, zoomed 18-segment textured triangle
     *  fan inside the destination rect. */
    public static final class LibgdxRotatedFanDrawCmd extends LibgdxDrawCmd {
        private final Sprite sprite;
        private final int destX, destY, destW, destH;
        private final int srcCenterX, srcCenterY;
        private final int zoom;
        private final int angle2048;

        private static final int  SEGMENTS = 18;
        private static final int  VERTS    = SEGMENTS + 2; // center + ring (closed)
        private static final int  FLOATS_PER_VERT = 4;     // x, y, u, v
        private static ShaderProgram fanShader;
        private static Mesh fanMesh;
        private static float[]    verts;
        private static final float TWO_PI = (float) (Math.PI * 2.0);

        public LibgdxRotatedFanDrawCmd(Sprite sprite,
                                       int destX, int destY, int destW, int destH,
                                       int srcCenterX, int srcCenterY,
                                       int zoom, int angle2048) {
            this.sprite = sprite;
            this.destX = destX; this.destY = destY;
            this.destW = destW; this.destH = destH;
            this.srcCenterX = srcCenterX; this.srcCenterY = srcCenterY;
            this.zoom = zoom;
            this.angle2048 = angle2048;
        }

        /** Compiles the fan shader and allocates the mesh once. The shader
         *  takes 2D positions and UVs directly. */
        private static void ensureResources() {
            if (fanShader == null) {
                fanShader = new ShaderProgram(
                    "attribute vec2 a_position;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "uniform mat4 u_projTrans;\n" +
                    "varying vec2 v_uv;\n" +
                    "void main() {\n" +
                    "  v_uv = a_texCoord0;\n" +
                    "  gl_Position = u_projTrans * vec4(a_position, 0.0, 1.0);\n" +
                    "}\n",
                    "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
                    "varying vec2 v_uv;\n" +
                    "uniform sampler2D u_texture;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(u_texture, v_uv);\n" +
                    "}\n"
                );
                if (!fanShader.isCompiled()) {
                    System.err.println("[LibgdxRotatedFanDrawCmd] rotated fan shader failed to compile: " + fanShader.getLog());
                }
            }
            if (fanMesh == null) {
                // 2 floats position + 2 floats UV per vertex.
                fanMesh = new Mesh(
                    false, VERTS, 0,
                    new VertexAttribute(
                        VertexAttributes.Usage.Position,
                        2, "a_position"),
                    new VertexAttribute(
                        VertexAttributes.Usage.TextureCoordinates,
                        2, "a_texCoord0"));
                // verts is a single static scratch array shared by every fan command, so these
                // commands must only render on the GL thread.
                verts = new float[VERTS * FLOATS_PER_VERT];
            }
        }

        @Override
        public void render(SpriteBatch destBatch, int surfaceHeightPx) {
            if (sprite == null) return;
            final Texture tex = sprite.getOrBuildLibgdxTex();
            if (tex == null) return;

            // A non-positive sprite size falls back to 512, so the UV divisions below never divide
            // by zero.
            final int w = sprite.maxWidth  > 0 ? sprite.maxWidth  : 512;
            final int h = sprite.maxHeight > 0 ? sprite.maxHeight : 512;
            ensureResources();
            // A shader that failed to compile stays assigned and is never rebuilt, so rotated
            // sprites are skipped from then on.
            if (fanShader == null || !fanShader.isCompiled()) {
                return;
            }

            // Fan centered on the destination rect, in Y-up coordinates.
            final float radius = Math.min(destW, destH) * 0.5F;
            final float cx = destX + destW * 0.5F;
            final float cy = surfaceHeightPx - (destY + destH * 0.5F);
            // 2048 angle units per full turn.
            final float angleRad = angle2048 * (TWO_PI / 2048);
            final float cosA = MathUtils.cos(angleRad);
            final float sinA = MathUtils.sin(angleRad);
            // Example: srcCenterX 100 on a 200-wide sprite gives u = 0.5. UVs stay unrotated, so
            // only the geometry turns around the sampled centre.
            final float uCenter = (float) srcCenterX / w;
            final float vCenter = (float) srcCenterY / h;
            // A zoom of 256 maps the radius 1:1 into texels. For example, radius 50, zoom 512 and
            // w 200 give 50 * 2 / 200 = 0.5; v is scaled by the height the same way.
            final float uvRadius = radius * (zoom / 256.0F) / w;
            final float vRadius = radius * (zoom / 256.0F) / h;
            int v = 0;
            verts[v++] = cx;
            verts[v++] = cy;
            verts[v++] = uCenter;
            verts[v++] = vCenter;
            for (int i = 0; i <= SEGMENTS; i++) {
                // One fan segment per step; the last vertex closes the ring.
                float ang = i * (TWO_PI / SEGMENTS);
                float cos = MathUtils.cos(ang);
                float sin = MathUtils.sin(ang);
                // Positions are rotated by the angle; UVs are not.
                float rotX = cos * cosA - sin * sinA;
                float rotY = cos * sinA + sin * cosA;
                verts[v++] = cx + radius * rotX;
                verts[v++] = cy - radius * rotY; // flip Y for libgdx bottom-left
                verts[v++] = uCenter + uvRadius * cos;
                verts[v++] = vCenter + vRadius * sin;
            }

            // Flush pending batch quads before switching shader program.
            destBatch.end();

            // The batch has just been ended, so blending is set here for the fan draw alone and
            // disabled again after it.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            // Unit 0 must match the u_texture uniform set to 0 below.
            tex.bind(0);
            fanShader.bind();
            // Reusing the batch projection puts the fan in the same logical HUD space as the other
            // queued commands.
            fanShader.setUniformMatrix("u_projTrans", destBatch.getProjectionMatrix());
            fanShader.setUniformi("u_texture", 0);

            // The mesh holds at most VERTS vertices, so verts must stay exactly (SEGMENTS + 2) *
            // FLOATS_PER_VERT floats, which is 80.
            fanMesh.setVertices(verts);
            fanMesh.render(fanShader, GL20.GL_TRIANGLE_FAN);

            Gdx.gl.glDisable(GL20.GL_BLEND);
            // Re-open the batch for the rest of the queue drain.
            destBatch.begin();
        }
    }

    /** Resets any clip rect to full-surface. Also run at the end of every
     *  drain() so a clip never leaks into the next frame. */
    public static final class LibgdxClipResetCmd extends LibgdxDrawCmd {
        @Override public void render(SpriteBatch batch, int surfaceHeightPx) {
            batch.flush();
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
    }

    public static final class LibgdxDrawQueue {

        /** Engine-thread-side buffer; offer() appends to it. */
        private static List<LibgdxDrawCmd> writeBuf
            = new ArrayList<LibgdxDrawCmd>(256);

        /** GL-thread-side snapshot, replaced by publishFrame(). */
        private static volatile List<LibgdxDrawCmd> readBuf
            = new ArrayList<LibgdxDrawCmd>(256);

        private static final Object lock = new Object();

        private LibgdxDrawQueue() {}

        /** Engine-thread: add a single command. */
        public static void offer(LibgdxDrawCmd cmd) {
            synchronized (lock) {
                writeBuf.add(cmd);
            }
        }

        /** Publishes the commands offered so far as the snapshot for
         *  drain() and starts a fresh write buffer. */
        public static void publishFrame() {
            synchronized (lock) {
                readBuf = writeBuf;
                // The new write buffer is sized to the last frame's command count, with a floor of
                // 64.
                writeBuf = new ArrayList<LibgdxDrawCmd>(Math.max(64, readBuf.size()));
            }
        }

        /**
         * GL-thread render entry. Called from
         * {@link XyrenGdxBridge#render()} inside the SpriteBatch.begin/end
         * sandwich. Renders every command of the published snapshot.
         *
         * @param batch  the libgdx SpriteBatch (begin/end already done by caller)
         * @param surfaceHeightPx logical height of the target surface (for the Y flip)
         */
        public static void drain(SpriteBatch batch, int surfaceHeightPx) {
            // The volatile field is read once and needs no lock. A published list is never
            // appended to again, because offer() switches to the fresh writeBuf. If publishFrame()
            // is not called between frames, the same snapshot is drawn again.
            List<LibgdxDrawCmd> snapshot = readBuf;
            for (int i = 0, n = snapshot.size(); i < n; i++) {
                snapshot.get(i).render(batch, surfaceHeightPx);
            }
            // Reset the clip rect so it doesn't persist across frames.
            CLIP_RESET_SINGLETON.render(batch, surfaceHeightPx);
        }

        /** Shared reset command; stateless. */
        private static final LibgdxClipResetCmd CLIP_RESET_SINGLETON = new LibgdxClipResetCmd();

        /** Drops any pending commands (used on shutdown). */
        public static void clear() {
            synchronized (lock) {
                writeBuf.clear();
                // readBuf is replaced rather than cleared, so a drain still holding the old
                // snapshot keeps iterating an unchanged list.
                readBuf = new ArrayList<LibgdxDrawCmd>(256);
            }
        }

        /** Convenience wrapper: emit a solid-color rect command. */
        public static void fillRect(int x, int y, int w, int h, int argb) {
            offer(new LibgdxColoredRectCmd(x, y, w, h, argb));
        }
    }
}
