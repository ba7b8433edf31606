package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Client;
import com.taldafen.client.proc.WorldController;

import java.util.Locale;

/**
 * Water renderer.
 *
 * <p>Rebuilds region-scoped water surfaces, then draws them with the water
 * shader on top of the terrain with depth-test on, depth-write off and alpha
 * blending. Quality 2+ also renders reflection, refraction and depth FBO
 * passes.</p>
 */
public final class WaterRenderer {
    /**
     * Shared across renders; dispose() clears it but never replaces it.
     */
    private static final WaterAreaRegistry registry = new WaterAreaRegistry();
    private static WaterShader shader;
    private static WaterFbo fbo;

    private static final Matrix4 view  = new Matrix4();
    private static final Matrix4 proj  = new Matrix4();
    private static final Matrix4 model = new Matrix4();
    private static final Matrix3 identNormal = new Matrix3();
    private static final Matrix4 reflectVp = new Matrix4();

    /** Current frame's flat water Y (used by the FBO passes). */
    private static float currentWaterSurfaceY = 0f;

    /**
     * Last packed region key seen by the probe log. -1 never matches a real key, so the first
     * frame always probes.
     */
    private static long lastLoggedBase = -1L;
    private static int lastProbeState = -1;
    private static long lastReflectLoggedBase = -1L;
    /**
     * Wall-clock millis of the last [WaterSlow] line. It starts at 0, so the first slow frame
     * always logs.
     */
    private static long lastSlowWaterProfileMs;

    private WaterRenderer() {}

    public static WaterAreaRegistry registry() { return registry; }

    public static void render(Client c) {
        long waterStart = System.nanoTime();
        long prepareProbeNanos = 0L;
        long prepareScanNanos = 0L;
        long shaderCompileNanos = 0L;
        long fboEnsureNanos = 0L;
        long viewBuildNanos = 0L;
        long surfacePickNanos = 0L;
        long fboPassNanos = 0L;
        long bindSetupNanos = 0L;
        long buildNanos = 0L;
        long drawNanos = 0L;
        int builtSurfaces = 0;
        int drawnSurfaces = 0;
        if (c == null) return;

        // Packs baseX above bit 20 and the low 20 bits of baseY. For example, base (2,5) gives
        // 2*1048576+5 = 2097157.
        long regionKey = ((long) Client.baseX << 20) | (Client.baseY & 0xFFFFF);
        int flaggedCells = registry.flaggedCellCount();
        boolean qualityOn = Client.waterReflectionQuality > 0;
        // Cell count sits above bit 3, bit 2 is "quality on" and bits 0-1 are quality & 3. For
        // example, 10 cells at quality 2 gives 80|4|2 = 86.
        int probeState = (flaggedCells << 3) | (qualityOn ? 4 : 0) | (Client.waterReflectionQuality & 3);
        // Runs before the quality check, so the probe rebuild and log still happen when water is
        // disabled.
        if (regionKey != lastLoggedBase || probeState != lastProbeState) {
            lastLoggedBase = regionKey;
            lastProbeState = probeState;
            long probeStart = System.nanoTime();
            registry.rebuildSurfaces(Client.baseX, Client.baseY);
            prepareProbeNanos += System.nanoTime() - probeStart;
            System.out.println("[WaterProbe] region base=(" + Client.baseX + "," + Client.baseY
                    + ") flaggedWaterCells=" + registry.flaggedCellCount()
                    + " surfaces=" + registry.surfaces().size()
                    + " hasVisibleWater=" + registry.hasVisibleWater()
                    + " waterEnabled=" + qualityOn
                    + " waterQuality=" + Client.waterReflectionQuality
                    + " | " + WaterAreaRegistry.scanDiag());
        }

        // Quality 0 disables water rendering entirely.
        int quality = Client.waterReflectionQuality;
        if (quality <= 0) return;

        WorldController wc = Client.worldController;
        if (wc == null) return;

        long registryRefreshStart = System.nanoTime();
        // Rebuilt every frame once quality is on. The probe block above only adds the diagnostic
        // log.
        registry.rebuildSurfaces(Client.baseX, Client.baseY);
        prepareScanNanos += System.nanoTime() - registryRefreshStart;
        if (!registry.hasVisibleWater()) return;

        if (shader == null) shader = new WaterShader();
        long shaderCompileStart = System.nanoTime();
        // A failed compile returns here every frame, and ensureCompiled retries next call. Its
        // time is not added to the profile.
        if (!shader.ensureCompiled()) return;
        shaderCompileNanos += System.nanoTime() - shaderCompileStart;

        // FBO is only needed for quality 2+ reflections/refraction. Quality
        // 1 still draws the surface, just without the reflection buffers.
        // If the FBO cannot be set up, quality drops back to 1.
        boolean useFbo = false;
        if (quality > 1) {
            if (fbo == null) fbo = new WaterFbo();
            long fboEnsureStart = System.nanoTime();
            if (fbo.ensure(quality)) {
                useFbo = true;
            } else {
                // Written back to the global setting, so the fallback persists to later frames. It
                // also changes probeState, which triggers a fresh probe log.
                Client.waterReflectionQuality = 1;
                quality = 1;
            }
            fboEnsureNanos += System.nanoTime() - fboEnsureStart;
        }
        long viewBuildStart = System.nanoTime();
        // Every early return up to here happens before any GL state is changed or the shader is
        // bound, so nothing needs restoring.
        if (!TerrainRenderer.buildViewProjection(view, proj)) return;
        viewBuildNanos += System.nanoTime() - viewBuildStart;

        // Pick the closest water surface to the camera and use its
        // area-average registered height as the water clip plane.
        WaterSurface nearest = null;
        float nearestY = 0f;
        float nearestDistSq = Float.MAX_VALUE;
        float camX = WorldController.getCenterX();
        float camY = WorldController.getCenterY();
        long surfacePickStart = System.nanoTime();
        for (WaterSurface ws : registry.surfaces()) {
            float y = ws.averageRegisteredHeight(wc);
            // Surfaces with no registered height (NaN) cannot supply the clip plane and are
            // skipped.
            if (Float.isNaN(y)) continue;
            float dSq = ws.distanceSqToTile(camX, camY);
            if (dSq < nearestDistSq) {
                nearestDistSq = dSq;
                nearest = ws;
                nearestY = y;
            }
        }
        surfacePickNanos += System.nanoTime() - surfacePickStart;
        // If every surface is NaN, nothing is drawn this frame. Otherwise, for example,
        // nearestY=-200 gives currentWaterSurfaceY=204.
        if (nearest == null) return;
        // Negate the registered height and offset the water plane by 4.
        currentWaterSurfaceY = -nearestY + 4f;

        // Log the chosen surface whenever the region base changes so we
        // can confirm the active reflection path.
        long reflectRegionKey = ((long) Client.baseX << 20) | (Client.baseY & 0xFFFFF);
        // Logs once per region base only; a quality change alone does not relog.
        if (reflectRegionKey != lastReflectLoggedBase) {
            lastReflectLoggedBase = reflectRegionKey;
            System.out.println("[WaterReflect] waterSurfaceY=" + currentWaterSurfaceY
                    + " empsAreaAvg=" + nearestY
                    + " camHeight=" + WorldController.camHeight
                    + " quality=" + quality
                    + " waterTex=" + nearest.overlayTextureId
                    + " waterLayer=" + TerrainRenderer.worldAtlasLayerFor(nearest.overlayTextureId)
                    + " waterAreaColor=#" + String.format("%06x", nearest.areaColor & 0xFFFFFF)
                    + " rippleLayer=" + TerrainRenderer.worldAtlasLayerFor(826)
                    + " rippleDecoded=" + TerrainRenderer.worldAtlasLayerDecoded(826)
                    + " clipVar2=" + (currentWaterSurfaceY + 16f)
                    + (useFbo ? " (reflection+refraction+depth passes active)" : " (surface-only quality 1)"));
        }

        // Reflection/refraction/depth passes for quality 2+. Quality 1 still
        // renders the water surface, but skips the extra passes.
        if (useFbo) {
            long fboPassStart = System.nanoTime();
            // Pass order is reflection, refraction, then depth. Each pass has its own begin/end
            // inside fbo.begin/end.
            fbo.begin();
            fbo.beginReflection();
            renderSceneForWater(true);
            fbo.endReflection();
            fbo.beginRefraction();
            renderSceneForWater(false);
            fbo.endRefraction();
            fbo.beginDepth();
            renderSceneForWaterDepth();
            fbo.endDepth();
            fbo.end();
            // After the nested water passes, the scene-scale FBO is re-activated before the
            // surface is drawn.
            SceneScaleFbo.reactivateAfterNestedFbo();
            fboPassNanos += System.nanoTime() - fboPassStart;
        }

        // The water surface samples RefractionSampler (color) + DepthSampler
        // (scene depth) + ReflectionSampler when the FBO is on.
        long bindSetupStart = System.nanoTime();
        // Bound before activate because uniform uploads go to the currently bound program.
        shader.bind();
        float dt = Gdx.graphics.getDeltaTime();
        // View-space camX component.
        float viewCamX = WorldController.camX;
        // View-space camY component (height) = camHeight.
        float viewCamY = WorldController.camHeight;
        // View-space camZ component = camY (depth).
        float viewCamZ = WorldController.camY;
        shader.activate(dt, quality, viewCamX, viewCamY, viewCamZ);
        if (Client.myPlayer != null) {
            shader.setPlayer(Client.myPlayer.x, Client.myPlayer.planeHeight, Client.myPlayer.y);
        } else {
            // With no local player, the camera centre scaled by 128 stands in, at height 0.
            shader.setPlayer(WorldController.getCenterX() * 128f, 0f,
                             WorldController.getCenterY() * 128f);
        }
        // Texture 826 supplies the ripple layer.
        shader.setRippleTextureLayer(TerrainRenderer.worldAtlasLayerFor(826));
        if (useFbo) {
            // Bind the FBO textures: reflection + refraction + scene depth.
            fbo.bindSamplers();
        } else {
            // Quality 1 has no reflection/refraction FBO; samplers must
            // still point at valid textures or the shader samples garbage.
            shader.bindNeutralWaterSamplers();
        }
        // World atlas on unit 0.
        TerrainRenderer.bindWorldAtlas(0);
        bindSetupNanos += System.nanoTime() - bindSetupStart;

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // Depth writes are off so translucent water still tests against the terrain but does not
        // hide anything drawn later.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Culling off so surfaces draw regardless of winding.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);

        // Draw every surface in the region, not just the closest one.
        for (WaterSurface ws : registry.surfaces()) {
            long buildStart = System.nanoTime();
            // A surface that fails to build is skipped, but its build time still counts.
            if (!ws.build(wc)) {
                buildNanos += System.nanoTime() - buildStart;
                continue;
            }
            builtSurfaces++;
            buildNanos += System.nanoTime() - buildStart;
            long drawStart = System.nanoTime();
            WaterAreaRegistry.WaterProfile profile = ws.profile;
            shader.setWaveParams(profile.linearWaveClock, profile.waveStrength, profile.waveSpeed,
                    profile.fresnelWeight, profile.waveMovementType,
                    profile.waveU, profile.waveV, profile.foamDepth);
            shader.setReflectionDither(profile.reflectionDither);
            float waterBrightness = profile.waterBrightness;
            // Boosts dim profiles only at light quality below 2. For example, 0.3 becomes 0.75,
            // while 0.31 is left unchanged.
            if (Client.lightQuality < 2 && waterBrightness <= 0.3f && profile.lowLightBoost) {
                waterBrightness *= 2.5f;
            }
            shader.setWaterBrightness(waterBrightness);
            model.idt().translate(ws.modelX(), ws.modelY(), ws.modelZ());
            // TileOffset takes only X and Z; height comes from the model translation.
            shader.setTileOffset(ws.modelX(), ws.modelZ());
            shader.setMvp(model, view, proj);
            shader.setNormalMatrix(identNormal);
            ws.render(shader.raw());
            drawNanos += System.nanoTime() - drawStart;
            drawnSurfaces++;
        }

        // Restores depth writes and turns blend and depth test off. Cull face is not touched here.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);

        long totalNanos = System.nanoTime() - waterStart;
        // Logs when the total is at least 20 ms, or the FBO passes or builds are at least 10 ms
        // each. Logging is limited to once per 750 ms unless the total reaches 80 ms. Early
        // returns skip this block.
        if (totalNanos >= 20_000_000L || fboPassNanos >= 10_000_000L || buildNanos >= 10_000_000L) {
            long now = System.currentTimeMillis();
            if (totalNanos >= 80_000_000L || now - lastSlowWaterProfileMs >= 750L) {
                lastSlowWaterProfileMs = now;
                System.out.println(String.format(Locale.US,
                        "[WaterSlow] total=%.1fms q=%d fbo=%s surfaces=%d built=%d drawn=%d "
                                + "priority=%d prioritySrc=%d priorityCand=%d "
                                + "| probeRebuild=%.1f surfaceRebuild=%.1f shader=%.1f fboEnsure=%.1f "
                                + "view=%.1f nearest=%.1f fboPasses=%.1f surfaceSetup=%.1f "
                                + "surfaceBuild=%.1f surfaceDraw=%.1f",
                        totalNanos / 1_000_000.0,
                        quality,
                        useFbo,
                        registry.surfaces().size(),
                        builtSurfaces,
                        drawnSurfaces,
                        EmpsWorldRenderer.waterPriorityCount(),
                        EmpsWorldRenderer.waterPrioritySourceCount(),
                        EmpsWorldRenderer.waterPriorityCandidateCount(),
                        prepareProbeNanos / 1_000_000.0,
                        prepareScanNanos / 1_000_000.0,
                        shaderCompileNanos / 1_000_000.0,
                        fboEnsureNanos / 1_000_000.0,
                        viewBuildNanos / 1_000_000.0,
                        surfacePickNanos / 1_000_000.0,
                        fboPassNanos / 1_000_000.0,
                        bindSetupNanos / 1_000_000.0,
                        buildNanos / 1_000_000.0,
                        drawNanos / 1_000_000.0));
            }
        }
    }

    /**
     * Re-renders the world into the currently bound water FBO target.
     *
     * <p>{@code reflectionPass=true}: mirrors the camera across the water
     * plane and clips with the plane (0,-1,0,-clip).</p>
     *
     * <p>{@code reflectionPass=false}: clips with (0,+1,0,clip) using the
     * main projection.</p>
     */
    private static void renderSceneForWater(boolean reflectionPass) {
        // Add a small offset (+16 world units) so surface edges and terrain
        // just past the waterline don't get clipped.
        float clipDistance = currentWaterSurfaceY + 16f;
        // Example: clipDistance for a 204 surface is 220.
        if (reflectionPass) {
            // Mirror the camera across the surface.
            float mirrorY = -WorldController.camHeight
                          - 2f * currentWaterSurfaceY;
            // Pitch is negated and wrapped into 0..2047. For example, camYaw=300 gives 1748.
            int mirrorPitch = (-WorldController.camYaw) & 2047;
            // Build the mirror projection without touching the live
            // camera state used by the main render.
            if (!TerrainRenderer.buildProjectionForCamera(reflectVp,
                    WorldController.camX, mirrorY, WorldController.camY,
                    mirrorPitch, WorldController.camPitch)) return;
            // The last argument selects the pass mode: 0 for colour passes, 1 for the depth pass
            // below.
            TerrainRenderer.renderForWaterPass(reflectVp, 0f, -1f, 0f, -clipDistance, 0);
            EmpsWorldRenderer.renderForWaterPass(reflectVp, 0f, -1f, 0f, -clipDistance, 0);
        } else {
            // Refraction pass.
            TerrainRenderer.renderForWaterPass(proj, 0f, 1f, 0f, clipDistance, 0);
            EmpsWorldRenderer.renderForWaterPass(proj, 0f, 1f, 0f, clipDistance, 0);
        }
    }

    /**
     * Depth pass rendered into the depth FBO target with the clip plane at
     * {@code currentWaterSurfaceY + 16}. The water shader samples this
     * depth.
     */
    private static void renderSceneForWaterDepth() {
        float clipDistance = currentWaterSurfaceY + 16f;
        // Uses the same plane and projection as refraction, so depth lines up with the refraction
        // colour.
        TerrainRenderer.renderForWaterPass(proj, 0f, 1f, 0f, clipDistance, 1);
        EmpsWorldRenderer.renderForWaterPass(proj, 0f, 1f, 0f, clipDistance, 1);
    }

    /**
     * Nulling the fields lets the next render() lazily recreate the shader and FBO.
     */
    public static void dispose() {
        if (shader != null) { shader.dispose(); shader = null; }
        if (fbo != null)    { fbo.dispose();    fbo = null; }
        registry.clear();
    }
}
