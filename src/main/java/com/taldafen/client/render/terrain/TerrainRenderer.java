package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.animation.Projectile;
import com.taldafen.client.model.animation.StationaryGfx;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.model.object.GroundDecoration;
import com.taldafen.client.model.object.GroundItem;
import com.taldafen.client.model.object.SolidObject;
import com.taldafen.client.model.object.WallObject;
import com.taldafen.client.model.object.WallObjectDecoration;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.light.LightManager;
import com.taldafen.client.render.light.LightSet;
import com.taldafen.client.render.light.LightSource;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Renders the scene terrain, world objects and entities through GL meshes
 * built from the {@link WorldController} tile data. The terrain meshes are
 * rebuilt only when the camera window, plane range, roof visibility or world
 * changes; object and entity geometry is built on a worker thread and
 * uploaded on the render thread.
 *
 * <p>Each vertex carries 15 floats:
 * <ul>
 *   <li>a world-space position (3)</li>
 *   <li>a colour (4)</li>
 *   <li>a normal (3)</li>
 *   <li>texture coordinates (3)</li>
 *   <li>extra shader info (2)</li>
 * </ul>
 */
public final class TerrainRenderer {

    /** Focal length of the software rasterizer. */
    private static final float FOCAL = 1024f;
    /** Near clip plane of the projection. */
    private static final float NEAR = 50f;

    /** Alpha clip threshold for the opaque floor mesh. */
    static final float ALPHA_CUT_VISIBLE     = 0.25f;
    /**
     * Alpha clip for the translucent pass. Lower than ALPHA_CUT_VISIBLE
     * so only nearly invisible fragments are discarded.
     */
    static final float ALPHA_CUT_DEFERRED    = 0.01f;

    /** Alpha clip for the water pre-passes ({@link #renderForWaterPass}). */
    static final float ALPHA_CUT_WATER_BUFFER = 0.05f;
    /**
     * Alpha cutoff applied to model vertices rendered into the shadow
     * depth map ({@code shadowShader}). Discarding fragments below this
     * threshold keeps holes in the projected shadow of partially
     * transparent models (e.g. foliage) that match their visible silhouette.
     */
    static final float ALPHA_CUT_SHADOW_MODEL = 0.4f;
    /**
     * Texture id of the water-ripple material. Always included in the
     * atlas so the ripple layer is available.
     */
    private static final int WATER_RIPPLE_TEXTURE_ID = 826;

    /** Alpha target for roofs above the cut plane. */
    private static final float ROOF_CUT_ALPHA = 0.0f;
    /** Tile size of the cells used by the close-roof cut. */
    private static final int ROOF_CHUNK_SIZE = 8;

    /** Bounded rebuild dimension for Android terrain geometry. */
    private static final int ANDROID_TERRAIN_CHUNK_SIZE = 16;
    /** Extra tile margin around the current build window. */
    private static final int ANDROID_TERRAIN_MARGIN_TILES = 0;

    // ── GPU mesh ────────────────────────────────────────────────────────
    private static Mesh mesh;
    private static int  lastVertexCount;
    static float sceneTimeSeconds;

    /**
     * Tile bounds passed to the mesh builders and compared against the built* fields. Both axes
     * use the same shape.
     */
    private static final class TerrainWindow {
        final int startX, endX, startY, endY;
        TerrainWindow(int startX, int endX, int startY, int endY) {
            this.startX = startX; this.endX = endX;
            this.startY = startY; this.endY = endY;
        }
    }

    /**
     * Windowed builds are used only in the Android app outside the login screen. Everywhere else
     * the whole map is built.
     */
    private static boolean androidTerrainFastPath() {
        return GraphicsDisplay.isAndroidApp()
                && !Client.isLoginScreen;
    }

    private static TerrainWindow terrainWindow(WorldController wc, boolean fastPath) {
        if (!fastPath || wc == null) {
            // A fixed full-range window leaves the built* window values unchanged from frame to
            // frame, so camera moves alone never trigger a rebuild off the fast path.
            return new TerrainWindow(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        }
        // alignDown needs a non-negative value, hence the clamp to 0. With drawStartX 37 and
        // drawEndX 83, the window is 32..96.
        int startX = alignDown(Math.max(0, wc.getDrawStartX() - ANDROID_TERRAIN_MARGIN_TILES),
                ANDROID_TERRAIN_CHUNK_SIZE);
        int startY = alignDown(Math.max(0, wc.getDrawStartY() - ANDROID_TERRAIN_MARGIN_TILES),
                ANDROID_TERRAIN_CHUNK_SIZE);
        int endX = alignUp(wc.getDrawEndX() + ANDROID_TERRAIN_MARGIN_TILES,
                ANDROID_TERRAIN_CHUNK_SIZE);
        int endY = alignUp(wc.getDrawEndY() + ANDROID_TERRAIN_MARGIN_TILES,
                ANDROID_TERRAIN_CHUNK_SIZE);
        return new TerrainWindow(startX, endX, startY, endY);
    }

    /**
     * Rounds down to a multiple of align for value >= 0: 37 gives 32 and 32 stays 32. Java's %
     * takes the sign of value, so -5 gives 0, not -16.
     */
    private static int alignDown(int value, int align) {
        return value - (value % align);
    }

    private static int alignUp(int value, int align) {
        // Rounds up to a multiple of align: 83 gives 96 and 96 stays 96.
        return ((value + align - 1) / align) * align;
    }

    /**
     * Plane indices are limited to 0..3.
     */
    private static int clampPlane(int plane) {
        if (plane < 0) return 0;
        if (plane > 3) return 3;
        return plane;
    }

    /**
     * Separate GPU mesh holding only the translucent floor primitives.
     * Drawn by {@link #renderTranslucentPass} with blending on and depth
     * writes off so it doesn't occlude the opaque floor below.
     */
    private static Mesh translucentMesh;
    /**
     * The water-priority fields mirror the built* fields for the separate water mesh. The -1 and
     * Long.MIN_VALUE starting values do not match real inputs, so the first water pass rebuilds.
     */
    private static int  lastTranslucentVertexCount;
    private static Mesh waterPriorityMesh;
    private static int  waterPriorityVertexCount;
    private static Mesh waterPriorityTranslucentMesh;
    private static int  waterPriorityTranslucentVertexCount;
    private static WorldController waterPriorityWc;
    private static int waterPriorityPlaneLo = -1;
    private static int waterPriorityPlaneHi = -1;
    private static int waterPriorityStartX = -1;
    private static int waterPriorityEndX = -1;
    private static int waterPriorityStartY = -1;
    private static int waterPriorityEndY = -1;
    private static int waterPriorityQuality = -1;
    private static long waterPriorityRoofKey = Long.MIN_VALUE;

    // ── Per-frame dynamic geometry ──────────────────────────────────────
    /**
     * Reusable GPU mesh for world static objects (models, walls, wall
     * decorations, ground decorations). Shares the shader + camera +
     * atlas bindings with {@link #mesh}.
     */
    private static Mesh objectMesh;
    /**
     * Capacities are counted in vertices, not floats.
     */
    private static int objectMeshCap;
    private static int objectVertexCount;

    /**
     * Reusable GPU mesh for entities, effects and ground items. Geometry
     * is built by {@link #publishEntityGeometry} and uploaded once per frame.
     */
    private static Mesh entityMesh;
    private static int entityMeshCap;
    private static int entityVertexCount;

    /** Cross-thread handoff of entity geometry from the worker thread. */
    private static volatile float[] entityVertsPublished;
    /** Cross-thread handoff of object geometry from the worker thread. */
    private static volatile float[] objectVertsPublished;
    /**
     * Cross-thread handoff of the distinct texture ids the most
     * recent {@link #buildObjectVerts} call saw. Empty array when no
     * object references an atlas slot.
     */
    private static volatile int[] objectTexIdsPublished = new int[0];
    /**
     * Cross-thread handoff of current entity texture ids.
     */
    private static volatile int[] entityTexIdsPublished = new int[0];
    /**
     * Floor texture ids seen by the last terrain rebuild. Unioned with
     * object + entity ids so the atlas covers the full scene.
     */
    private static int[] builtFloorIds = new int[0];
    /**
     * Texture id sink of the current object/entity build; replaced at the
     * start of each build.
     */
    private static IntSet currentTexIdSink = new IntSet();
    /**
     * World and plane range last fed to {@link #buildObjectVerts}. When
     * either changes the stability tracking is reset so geometry rebuilds
     * as the player moves between levels.
     */
    private static WorldController lastObjectWc;
    /**
     * Stability tracking for publishObjectGeometry, reset whenever the world or the plane range
     * changes.
     */
    private static int lastObjectPlane = -1;
    private static int lastObjectPlaneLo = -1;
    private static int objStableFrames;
    private static int objLastLen = -1;
    /** Absolute rebuild cap per world. */
    private static int objTotalRebuilds;

    /**
     * Reused per-build object UID set. Cleared at the start of
     * {@link #buildObjectVerts} so objects spanning several tiles are
     * emitted once.
     */
    private static final HashSet<Long> seenUids = new HashSet<>();
    /**
     * Separate UID set for entities, cleared at the start of
     * {@link #buildEntityVerts}.
     */
    private static final HashSet<Long> entitySeenUids = new HashSet<>();

    private TerrainRenderer() {}

    /** Scene shader, created on first use. */
    private static GameRenderShader shader;
    /** Depth-only shader for the shadow cascades, created on first use. */
    private static GameRenderShader shadowShader;
    private static final TerrainAtlas atlas = new TerrainAtlas();
    private static final TerrainFloorBlend floorBlend = new TerrainFloorBlend();
    private static boolean floorBlendReady;
    /** Scene light list: the sun plus optional dynamic lights. */
    private static final LightSet sceneLights = new LightSet();
    private static boolean compileFailedLogged;
    private static boolean shadowCompileFailedLogged;
    private static int diagFrames = 0;
    private static int diagTick = 0;

    /** Shared texture atlas used by all scene geometry (terrain, objects, entities). */
    public static TerrainAtlas sharedAtlas() { return atlas; }

    private static final Matrix4 proj  = new Matrix4();
    private static final Matrix4 ident = new Matrix4();
    /** Scratch sun-position triple fed by {@link ShadowMap#sunPoint}. */
    private static final float[] SHADOW_SUN = new float[3];
    /** Cascade view-projections fed to {@link GameRenderShader#setShadowUniforms}; reused. */
    private static final Matrix4[] SHADOW_VPS = new Matrix4[4];
    /** Cascade sampler units fed to {@link GameRenderShader#setShadowUniforms}; reused. */
    private static final int[] SHADOW_UNITS = new int[4];

    // Scratch matrices for the projection build.
    private static final Matrix4 pMat = new Matrix4();
    private static final Matrix4 rMat = new Matrix4();
    private static final Matrix4 tMat = new Matrix4();

    /**
     * Inputs of the last successful floor build. The -1 and Long.MIN_VALUE starting values force
     * the first frame to rebuild.
     */
    private static int builtPlaneLo = -1, builtPlaneHi = -1;
    private static int builtStartX = -1, builtEndX = -1;
    private static int builtStartY = -1, builtEndY = -1;
    private static long builtRoofKey = Long.MIN_VALUE;
    private static WorldController builtWc;

    /** Force a rebuild on the next frame (call after world reload). */
    private static volatile boolean dirty = true;
    private static long lastSlowTerrainProfileMs;

    // ── External hooks ──────────────────────────────────────────────────

    /** Call from any thread when WorldController data fundamentally changes. */
    public static void markDirty() {
        // Resets the object stability tracking and the water mesh state, so both rebuild on their
        // next call.
        dirty = true;
        // Reset object-geometry tracking so the next publishObjectGeometry
        // call rebuilds instead of treating the scene as settled.
        lastObjectWc = null;
        lastObjectPlane = -1;
        lastObjectPlaneLo = -1;
        objStableFrames = 0;
        objLastLen = -1;
        objTotalRebuilds = 0;
        // Also invalidate the water-priority mesh so the next water pass
        // rebuilds it.
        waterPriorityWc = null;
        // Zeroed counts keep the old water meshes from being drawn until the next rebuild refills
        // them.
        waterPriorityVertexCount = 0;
        waterPriorityTranslucentVertexCount = 0;
    }

    private static double ms(long nanos) {
        return nanos / 1_000_000.0;
    }

    /**
     * Frames under 40 ms that did not rebuild are never logged. Other non-rebuild frames log at
     * most once per 750 ms. Rebuild frames always log and reset the throttle.
     */
    private static boolean shouldLogSlowTerrain(long totalNs, boolean rebuilt) {
        if (totalNs < 40_000_000L && !rebuilt) return false;
        long now = System.currentTimeMillis();
        if (!rebuilt && now - lastSlowTerrainProfileMs < 750L) return false;
        lastSlowTerrainProfileMs = now;
        return true;
    }

    /**
     * Lists every input that differs from the last build, comma-joined, such as "planes,roof", or
     * "none" when nothing differs.
     */
    private static String terrainRebuildReason(boolean dirtyBeforeFrame, int planeLo, int planeHi,
                                               TerrainWindow window, long roofKey, WorldController wc) {
        StringBuilder reason = new StringBuilder(64);
        if (dirtyBeforeFrame) reason.append("dirty,");
        if (planeHi != builtPlaneHi || planeLo != builtPlaneLo) reason.append("planes,");
        if (window.startX != builtStartX || window.endX != builtEndX
                || window.startY != builtStartY || window.endY != builtEndY) {
            reason.append("window,");
        }
        if (roofKey != builtRoofKey) reason.append("roof,");
        if (wc != builtWc) reason.append("world,");
        if (mesh == null) reason.append("mesh,");
        if (reason.length() == 0) return "none";
        // Drops the trailing comma left by the last append.
        reason.setLength(reason.length() - 1);
        return reason.toString();
    }

    /**
     * Render terrain, objects and entities. Rebuilds the terrain meshes if needed.
     */
    public static void renderFrame(Client client) {
        if (client == null) return;
        if (!GraphicsDisplay.glTerrain) return;
        long frameStartNs = System.nanoTime();
        long shaderMs = 0, collectMs = 0, atlasMs = 0, floorBlendMs = 0;
        long buildOpaqueMs = 0, buildTranslucentMs = 0, uploadMainMs = 0;
        long dynamicUploadMs = 0, projMs = 0, shadowMs = 0, drawMs = 0;
        int texIdCount = 0;
        String rebuildReason = "none";
        boolean androidTerrainFastPath = false;
        // Scene time advances on every frame that reaches this point, including frames that later
        // return early.
        sceneTimeSeconds += Gdx.graphics.getDeltaTime();

        WorldController wc = Client.worldController;
        if (wc == null) return;

        // Diagnostics print on ticks 1-3, then on every 50th tick, up to 40 logged frames in
        // total.
        boolean logThisFrame = (diagFrames < 40) && (++diagTick <= 3 || diagTick % 50 == 0);
        if (logThisFrame) diagFrames++;

        long shaderStartNs = System.nanoTime();
        if (shader == null) {
            shader = new GameRenderShader();
        }
        // A compile failure is logged once. Every frame still returns here until the shader
        // compiles.
        if (!shader.ensureCompiled()) {
            if (!compileFailedLogged) {
                compileFailedLogged = true;
                System.err.println("[TerrainRenderer] game_render compile failed: " + shader.getCompileLog());
            }
            return;
        }
        shaderMs += System.nanoTime() - shaderStartNs;
        androidTerrainFastPath = androidTerrainFastPath();

        int cutHeight = clampPlane(WorldController.getHeightLevel());
        int playerPlane = clampPlane(Client.plane);
        int planeLo = clampPlane(wc.getDrawingStartHeight());
        // Clamp the plane range to the drawable levels
        int planeHi = Math.max(planeLo, clampPlane(wc.getDrawingEndHeight() - 1));

        TerrainWindow window = terrainWindow(wc, androidTerrainFastPath);
        // Roof visibility key: changes on roof-cut moves, cut-plane
        // changes, roof settings and zoom, triggering a rebuild.
        long roofKey = terrainVisibilityKey(cutHeight, playerPlane, Client.cameraZoom);

        // Every input of the last build is compared, so a change in any one of them rebuilds both
        // floor meshes. The dirty flag is only cleared once an upload has succeeded.
        boolean dirtyBeforeFrame = dirty;
        boolean needsRebuild = dirty
                || planeHi != builtPlaneHi
                || planeLo != builtPlaneLo
                || window.startX != builtStartX
                || window.endX != builtEndX
                || window.startY != builtStartY
                || window.endY != builtEndY
                || roofKey != builtRoofKey
                || wc != builtWc
                || mesh == null;

        // Floor texture ids are only collected when a geometry rebuild
        // happens; other frames reuse the ids of the last rebuild.
        if (needsRebuild) {
            rebuildReason = terrainRebuildReason(dirtyBeforeFrame, planeLo, planeHi, window, roofKey, wc);
            long collectStartNs = System.nanoTime();
            // Floor texture ids are collected for the same window and planes the build uses.
            builtFloorIds = TerrainMeshBuilder.collectTextureIds(
                wc, planeLo, planeHi, window.startX, window.endX, window.startY, window.endY);
            collectMs += System.nanoTime() - collectStartNs;
        }
        // The ripple texture id is always added, so it is in the atlas even when no tile uses it.
        int[] buildTexIds = unionIds(builtFloorIds, objectTexIdsPublished, entityTexIdsPublished,
                new int[] { WATER_RIPPLE_TEXTURE_ID });
        texIdCount = buildTexIds.length;

        long atlasStartNs = System.nanoTime();
        // buildPlanes below receives the atlas, so the atlas is updated before the floor meshes
        // are built against it. The id list also carries object and entity ids, so the atlas can
        // change on frames with no terrain rebuild.
        if (atlas.needsRebuild(buildTexIds)) {
            atlas.build(buildTexIds);
        }
        atlasMs += System.nanoTime() - atlasStartNs;

        long floorBlendStartNs = System.nanoTime();
        // The floor blend uses the player plane clamped into the drawn range. For example, planes
        // 0..1 with the player on plane 3 use plane 1.
        floorBlendReady = uploadFloorBlend(wc, Math.max(planeLo, Math.min(playerPlane, planeHi)), window, atlas);
        floorBlendMs += System.nanoTime() - floorBlendStartNs;

        if (needsRebuild) {

            TerrainMeshBuilder.TileAlpha alphaFn = roofTileAlpha(cutHeight, playerPlane, Client.cameraZoom);

            // Opaque and translucent floor primitives go into separate meshes.
            long opaqueStartNs = System.nanoTime();
            float[] opaqueData = TerrainMeshBuilder.buildPlanes(
                wc, planeLo, planeHi, atlas, alphaFn, false,
                window.startX, window.endX, window.startY, window.endY);
            buildOpaqueMs += System.nanoTime() - opaqueStartNs;
            long translucentStartNs = System.nanoTime();
            float[] translucentData = TerrainMeshBuilder.buildPlanes(
                wc, planeLo, planeHi, atlas, alphaFn, true,
                window.startX, window.endX, window.startY, window.endY);
            buildTranslucentMs += System.nanoTime() - translucentStartNs;
            // Each vertex is 15 floats, matching newWorldMesh.
            int vertexCount = opaqueData.length / TerrainMeshBuilder.FLOATS_PER_VERTEX;
            int translucentVertexCount = translucentData.length / TerrainMeshBuilder.FLOATS_PER_VERTEX;
            if (logThisFrame) {
                System.out.println("[TerrainRenderer] build: planes=" + planeLo + ".." + planeHi
                    + " window=" + window.startX + ".." + window.endX
                    + "," + window.startY + ".." + window.endY
                    + " androidFast=" + androidTerrainFastPath
                    + " verts=" + vertexCount
                    + " roofVerts=" + translucentVertexCount
                    + " texIds=" + buildTexIds.length
                    + " atlasBuilt=" + atlas.isBuilt()
                    + " groundArray=" + (wc.groundArray != null)
                    + " pixelHeight=" + (wc.pixelHeightGroundArray != null)
                    + " hsl2rgb=" + (Rasterizer.hsl2rgb != null));
                System.out.println("[RoofCut] cutPlane=" + cutHeight
                    + " playerPlane=" + playerPlane
                    + " roofCutTile=(" + Client.roofCutTileX + "," + Client.roofCutTileY + ")"
                    + " roofsOff=" + Client.roofsOff
                    + " closeOnly=" + Client.removeCloseRoofsOnly
                    + " yCurve=" + Client.yCameraCurve
                    + " zoom=" + Client.cameraZoom);
            }

            // When both builds are empty, the counts are zeroed so nothing is drawn. The built*
            // fields and dirty are left as they were, so the next frame tries the rebuild again.
            if (vertexCount == 0 && translucentVertexCount == 0) {
                if (logThisFrame) {
                    Ground[][][] ga = wc.groundArray;
                    StringBuilder sb = new StringBuilder("[TerrainRenderer] 0 verts \u2014 tile scan: ");
                    for (int z = 0; ga != null && z < ga.length; z++) {
                        int nonNull = 0, squareTiles = 0, cutTiles = 0;
                        for (int x = 0; ga[z] != null && x < ga[z].length; x++) {
                            for (int y = 0; ga[z][x] != null && y < ga[z][x].length; y++) {
                                Ground g = ga[z][x][y];
                                if (g != null) {
                                    nonNull++;
                                    if (g.squareTile != null) squareTiles++;
                                    if (g.cutTile != null) cutTiles++;
                                }
                            }
                        }
                        sb.append("p").append(z).append("[grounds=").append(nonNull)
                          .append(",sq=").append(squareTiles).append(",cut=").append(cutTiles).append("] ");
                    }
                    sb.append("Client.plane=").append(Client.plane);
                    System.out.println(sb.toString());
                }
                lastVertexCount = 0;
                lastTranslucentVertexCount = 0;
                return;
            }

            long meshUploadStartNs = System.nanoTime();
            // An empty half keeps its old GPU contents, but its count becomes 0, so it is not
            // drawn.
            if (vertexCount > 0) {
                ensureMesh(vertexCount);
                mesh.setVertices(opaqueData, 0, opaqueData.length);
            }
            lastVertexCount = vertexCount;
            if (translucentVertexCount > 0) {
                ensureTranslucentMesh(translucentVertexCount);
                translucentMesh.setVertices(translucentData, 0, translucentData.length);
            }
            lastTranslucentVertexCount = translucentVertexCount;
            uploadMainMs += System.nanoTime() - meshUploadStartNs;
            builtPlaneLo  = planeLo;
            builtPlaneHi  = planeHi;
            builtStartX   = window.startX;
            builtEndX     = window.endX;
            builtStartY   = window.startY;
            builtEndY     = window.endY;
            builtRoofKey  = roofKey;
            builtWc       = wc;
            dirty = false;
        }

        // Nothing to draw when both floor meshes are empty.
        if ((mesh == null || lastVertexCount == 0)
            && (translucentMesh == null || lastTranslucentVertexCount == 0)) {
            return;
        }

        long projStartNs = System.nanoTime();
        if (!buildProjection(proj)) {
            if (logThisFrame) {
                System.out.println("[TerrainRenderer] skip: buildProjection false"
                    + " (centerX=" + Rasterizer.centerX
                    + " centerY=" + Rasterizer.centerY
                    + " SINE=" + (Rasterizer.SINE != null) + ")");
            }
            return;
        }
        projMs += System.nanoTime() - projStartNs;

        if (logThisFrame) {
            System.out.println("[TerrainRenderer] DRAW terrain=" + lastVertexCount
                + " roofTrans=" + lastTranslucentVertexCount
                + " objects=" + objectVertexCount
                + " entities=" + entityVertexCount
                + " planes=" + builtPlaneLo + ".." + builtPlaneHi
                + " window=" + builtStartX + ".." + builtEndX
                + "," + builtStartY + ".." + builtEndY
                + " androidFast=" + androidTerrainFastPath
                + " cam=(" + WorldController.camX
                + "," + WorldController.camHeight
                + "," + WorldController.camY
                + ") yaw=" + (WorldController.camYaw & 2047)
                + " pitch=" + (WorldController.camPitch & 2047)
                + " W=" + (Rasterizer.centerX * 2)
                + " H=" + (Rasterizer.centerY * 2));
        }

        // Push latest object/entity geometry to the GPU meshes.
        // (These run on the render thread — the GL calls must be here.)
        long dynamicUploadStartNs = System.nanoTime();
        // Each volatile field is read once into a local, so the vertex count and the upload use
        // the same array even if the worker publishes in between.
        float[] objData = objectVertsPublished;
        objectVertexCount = (objData != null) ? objData.length / TerrainMeshBuilder.FLOATS_PER_VERTEX : 0;
        if (objectVertexCount > 0) {
            ensureObjectMesh(objectVertexCount);
            objectMesh.setVertices(objData, 0, objData.length);
        }
        float[] entData = entityVertsPublished;
        entityVertexCount = (entData != null) ? entData.length / TerrainMeshBuilder.FLOATS_PER_VERTEX : 0;
        if (entityVertexCount > 0) {
            ensureEntityMesh(entityVertexCount);
            entityMesh.setVertices(entData, 0, entData.length);
        }
        dynamicUploadMs += System.nanoTime() - dynamicUploadStartNs;
        if (logThisFrame) {
            System.out.println("[TerrainRenderer] uploaded objects=" + objectVertexCount
                + " entities=" + entityVertexCount);
        }

        // Shadow pre-pass: renders each cascade into its own depth layer.
        boolean shadowsAlive = false;
        long shadowStartNs = System.nanoTime();
        // Shadows run when either setting asks for them. A shader that fails to compile is logged
        // once and skips the pre-pass.
        if (Client.useShadows || Client.shadowSetting > 0) {
            if (shadowShader == null) {
                shadowShader = GameRenderShader.shadowDepthShader();
            }
            if (shadowShader.ensureCompiled()) {
                shadowsAlive = ShadowMap.begin();
            } else if (!shadowCompileFailedLogged) {
                shadowCompileFailedLogged = true;
                System.err.println("[TerrainRenderer] shadow compile failed: "
                    + shadowShader.getCompileLog());
            }
        }
        if (shadowsAlive) {
            // Every refreshed cascade renders terrain, objects, entities
            // and EmpsWorldRenderer models into its own depth layer.
            shadowShader.bind();
            shadowShader.setFlatTerrainUniforms();
            int n = ShadowMap.cascadeCount();
            // SHADOW_VPS and SHADOW_UNITS hold four entries, so cascadeCount must not exceed 4.
            for (int i = 0; i < n; i++) {
                // Cascades not due for a refresh keep their last render.
                if (!ShadowMap.shouldRefreshCascade(i)) continue;
                if (!ShadowMap.beginCascade(i)) continue;
                // Re-bind + re-stage MVP for this cascade's light VP.
                shadowShader.bind();
                shadowShader.setMvp(ident, ident, ShadowMap.lightViewProjection(i));

                // Re-bind the atlas so the shadow shader's alpha test can sample it.
                bindSceneAtlas(shadowShader, atlas);
                // Terrain casts shadows without alpha clipping.
                shadowShader.setFloat("AlphaCutOff", 0.0f);
                // Terrain floor mesh (the ground you walk on).
                if (lastVertexCount > 0) mesh.render(shadowShader.raw(), GL20.GL_TRIANGLES, 0, lastVertexCount);
                // Models are alpha-clipped; cascades 1+ use a higher
                // threshold so marginal fragments don't widen distant shadows.
                shadowShader.setFloat("AlphaCutOff",
                    ALPHA_CUT_SHADOW_MODEL + (i >= 1 ? 0.10f : 0.0f));
                if (objectMesh != null && objectVertexCount > 0) {
                    objectMesh.render(shadowShader.raw(), GL20.GL_TRIANGLES, 0, objectVertexCount);
                }
                if (entityMesh != null && entityVertexCount > 0) {
                    entityMesh.render(shadowShader.raw(), GL20.GL_TRIANGLES, 0, entityVertexCount);
                }
                // Models drawn by EmpsWorldRenderer also go into this cascade.
                EmpsWorldRenderer.renderShadowDepth(shadowShader, ShadowMap.lightViewProjection(i));
                ShadowMap.endCascade(i);
            }
            ShadowMap.end();
            // Rebind the scene FBO after the nested shadow FBOs.
            SceneScaleFbo.reactivateAfterNestedFbo();
        }
        shadowMs += System.nanoTime() - shadowStartNs;

        long sceneDrawStartNs = System.nanoTime();
        shader.bind();
        shader.setMvp(ident, ident, proj);
        configureScenePass(shader, atlas, shadowsAlive);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // Geometry is drawn double-sided, so backface culling is off.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // Opaque pass: terrain, then objects and entities. The
        // translucent floor is drawn later by renderTranslucentPass.
        if (mesh != null && lastVertexCount > 0) {
            // The floor blend is disabled only when it was enabled, so the two calls stay paired.
            boolean blendedFloor = enableFloorBlend(shader);
            mesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, lastVertexCount);
            if (blendedFloor) disableFloorBlend(shader);
        }
        if (objectMesh != null && objectVertexCount > 0) {
            objectMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, objectVertexCount);
        }
        if (entityMesh != null && entityVertexCount > 0) {
            entityMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, entityVertexCount);
        }
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        drawMs += System.nanoTime() - sceneDrawStartNs;
        long totalMs = System.nanoTime() - frameStartNs;
        // totalMs holds nanoseconds, so 100_000_000 is 100 ms. Frames that slow, or frames that
        // rebuilt, are logged without the 750 ms throttle.
        if (shouldLogSlowTerrain(totalMs, needsRebuild || totalMs >= 100_000_000L)) {
            System.out.println(String.format(Locale.US,
                "[TerrainSlow] total=%.1fms rebuild=%s reason=%s | shader=%.1f collectTex=%.1f atlas=%.1f floorBlend=%.1f buildOpaque=%.1f buildTrans=%.1f meshUpload=%.1f dynUpload=%.1f projection=%.1f shadow=%.1f draw=%.1f | verts=%d roofVerts=%d objects=%d entities=%d texIds=%d floorBlend=%s planes=%d..%d window=%d..%d,%d..%d androidFast=%s",
                ms(totalMs), needsRebuild, rebuildReason,
                ms(shaderMs), ms(collectMs), ms(atlasMs),
                ms(floorBlendMs), ms(buildOpaqueMs), ms(buildTranslucentMs),
                ms(uploadMainMs), ms(dynamicUploadMs),
                ms(projMs), ms(shadowMs), ms(drawMs),
                lastVertexCount, lastTranslucentVertexCount, objectVertexCount, entityVertexCount,
                texIdCount, floorBlendReady, builtPlaneLo, builtPlaneHi,
                builtStartX, builtEndX, builtStartY, builtEndY, androidTerrainFastPath));
        }
    }

    /**
     * Translucent terrain pass. Draws the {@link #translucentMesh} (cached
     * from the last terrain rebuild) with depth writes off and blending on.
     *
     * <p>No-ops if no translucent floor primitives were captured on the
     * last rebuild.
     */
    public static void renderTranslucentPass(Client client) {
        if (client == null) return;
        if (!GraphicsDisplay.glTerrain) return;
        if (translucentMesh == null || lastTranslucentVertexCount <= 0) return;
        if (shader == null) return;
        if (!shader.ensureCompiled()) return;
        if (!buildProjection(proj)) return;
        shader.bind();
        shader.setMvp(ident, ident, proj);
        // Shadow use is decided by the current shadow map state, not by this frame's shadowsAlive.
        configureScenePass(shader, atlas, shadowsReadyForScenePass());
        // Only nearly invisible fragments are discarded here.
        shader.setFloat("AlphaCutOff", ALPHA_CUT_DEFERRED);

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so the translucent floor does not occlude what is drawn after it.
        // They are turned back on before returning.
        Gdx.gl.glDepthMask(false);
        boolean blendedFloor = enableFloorBlend(shader);
        translucentMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, lastTranslucentVertexCount);
        if (blendedFloor) disableFloorBlend(shader);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    static boolean shadowsReadyForScenePass() {
        return (Client.useShadows || Client.shadowSetting > 0) && ShadowMap.isReady();
    }

    /** Bind the terrain texture atlas array to a unit (overlay shaders reuse it). */
    public static void bindWorldAtlas(int unit) {
        if (atlas.isBuilt()) atlas.bind(unit);
    }

    public static int worldAtlasLayerFor(int textureId) {
        return atlas.layerFor(textureId);
    }

    public static boolean worldAtlasLayerDecoded(int textureId) {
        return atlas.isLayerDecoded(textureId);
    }

    /**
     * Re-render the terrain around the camera for the water reflection /
     * refraction pre-passes. The viewProj is supplied by the caller; the
     * uniforms are staged like the main pass, then a clip plane is applied
     * via {@link GameRenderShader#setClipPlane}. {@code renderType} is
     * forwarded to the shader's {@code RenderType} uniform.
     */
    public static void renderForWaterPass(Matrix4 viewProj, float clipA, float clipB,
                                          float clipC, float clipD) {
        renderForWaterPass(viewProj, clipA, clipB, clipC, clipD, 0);
    }

    /**
     * renderType is written to RenderType and reset to 0 at the end.
     */
    public static void renderForWaterPass(Matrix4 viewProj, float clipA, float clipB,
                                          float clipC, float clipD, int renderType) {
        if (shader == null || !shader.ensureCompiled() || viewProj == null) return;
        if (!ensureWaterPriorityTerrain()) return;
        // View + projection are combined in viewProj, so it is passed as
        // the projection with identity model and view matrices.
        shader.bind();
        shader.setMvp(ident, ident, viewProj);
        // The water pre-passes always draw without shadows.
        configureScenePass(shader, atlas, false);
        shader.setClipPlane(clipA, clipB, clipC, clipD);
        shader.setInt("RenderType", renderType);
        shader.setFloat("AlphaCutOff", ALPHA_CUT_WATER_BUFFER);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        if (waterPriorityMesh != null && waterPriorityVertexCount > 0) {
            boolean blendedFloor = enableFloorBlend(shader);
            waterPriorityMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, waterPriorityVertexCount);
            if (blendedFloor) disableFloorBlend(shader);
        }
        if (waterPriorityTranslucentMesh != null && waterPriorityTranslucentVertexCount > 0) {
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            Gdx.gl.glDepthMask(false);
            boolean blendedFloor = enableFloorBlend(shader);
            waterPriorityTranslucentMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0,
                waterPriorityTranslucentVertexCount);
            if (blendedFloor) disableFloorBlend(shader);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
        // Reset RenderType + the clip plane so subsequent passes start
        // from a known state.
        shader.setInt("RenderType", 0);
        shader.setClipPlane(0f, 0f, 0f, 0f);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    private static boolean ensureWaterPriorityTerrain() {
        WorldController wc = Client.worldController;
        if (wc == null || wc.groundArray == null || wc.pixelHeightGroundArray == null) return false;

        // Quality is clamped to 1..4. The radius is 16 tiles for quality 1-2, 24 for quality 3 and
        // 32 for quality 4.
        int quality = Math.max(1, Math.min(4, Client.waterReflectionQuality));
        int radius = waterPriorityRadiusTiles(quality);
        int centerX = WorldController.getCenterX();
        int centerY = WorldController.getCenterY();
        // This window follows the player whatever the platform. With centre 100 and radius 24:
        // startX = alignDown(76) = 64 and endX = alignUp(125) = 128.
        int startX = alignDown(Math.max(0, centerX - radius), ANDROID_TERRAIN_CHUNK_SIZE);
        int startY = alignDown(Math.max(0, centerY - radius), ANDROID_TERRAIN_CHUNK_SIZE);
        int endX = alignUp(centerX + radius + 1, ANDROID_TERRAIN_CHUNK_SIZE);
        int endY = alignUp(centerY + radius + 1, ANDROID_TERRAIN_CHUNK_SIZE);

        int cutHeight = clampPlane(WorldController.getHeightLevel());
        int playerPlane = clampPlane(Client.plane);
        int planeLo = clampPlane(wc.getDrawingStartHeight());
        int planeHi = Math.max(planeLo, clampPlane(wc.getDrawingEndHeight() - 1));
        long roofKey = terrainVisibilityKey(cutHeight, playerPlane, Client.cameraZoom);

        boolean needsRebuild = wc != waterPriorityWc
                || planeLo != waterPriorityPlaneLo
                || planeHi != waterPriorityPlaneHi
                || startX != waterPriorityStartX
                || endX != waterPriorityEndX
                || startY != waterPriorityStartY
                || endY != waterPriorityEndY
                || quality != waterPriorityQuality
                || roofKey != waterPriorityRoofKey
                || waterPriorityMesh == null;
        if (needsRebuild) {
            int[] collected = TerrainMeshBuilder.collectTextureIds(
                wc, planeLo, planeHi, startX, endX, startY, endY);
            // builtFloorIds is included so that rebuilding the atlas here keeps the layers the
            // main floor mesh uses.
            int[] texIds = unionIds(builtFloorIds, collected, objectTexIdsPublished, entityTexIdsPublished,
                new int[] { WATER_RIPPLE_TEXTURE_ID });
            if (atlas.needsRebuild(texIds)) atlas.build(texIds);

            TerrainMeshBuilder.TileAlpha alphaFn = roofTileAlpha(cutHeight, playerPlane, Client.cameraZoom);
            float[] opaqueData = TerrainMeshBuilder.buildPlanes(
                wc, planeLo, planeHi, atlas, alphaFn, false, startX, endX, startY, endY);
            float[] translucentData = TerrainMeshBuilder.buildPlanes(
                wc, planeLo, planeHi, atlas, alphaFn, true, startX, endX, startY, endY);
            waterPriorityVertexCount = opaqueData.length / TerrainMeshBuilder.FLOATS_PER_VERTEX;
            waterPriorityTranslucentVertexCount = translucentData.length / TerrainMeshBuilder.FLOATS_PER_VERTEX;
            if (waterPriorityVertexCount > 0) {
                ensureWaterPriorityMesh(waterPriorityVertexCount);
                waterPriorityMesh.setVertices(opaqueData, 0, opaqueData.length);
            }
            if (waterPriorityTranslucentVertexCount > 0) {
                ensureWaterPriorityTranslucentMesh(waterPriorityTranslucentVertexCount);
                waterPriorityTranslucentMesh.setVertices(translucentData, 0, translucentData.length);
            }
            waterPriorityWc = wc;
            waterPriorityPlaneLo = planeLo;
            waterPriorityPlaneHi = planeHi;
            waterPriorityStartX = startX;
            waterPriorityEndX = endX;
            waterPriorityStartY = startY;
            waterPriorityEndY = endY;
            waterPriorityQuality = quality;
            waterPriorityRoofKey = roofKey;
            System.out.println("[WaterPriorityTerrain] rebuild q=" + quality
                + " radiusTiles=" + radius
                + " window=" + startX + ".." + endX + "," + startY + ".." + endY
                + " planes=" + planeLo + ".." + planeHi
                + " verts=" + waterPriorityVertexCount
                + " roofVerts=" + waterPriorityTranslucentVertexCount
                + " texIds=" + texIds.length);
        }
        // False when both water meshes are empty. The water pass then draws nothing.
        return waterPriorityVertexCount > 0 || waterPriorityTranslucentVertexCount > 0;
    }

    private static int waterPriorityRadiusTiles(int quality) {
        if (quality >= 4) return 32;
        if (quality >= 3) return 24;
        return 16;
    }

    static int sceneProbeTerrainVertexCount() {
        return lastVertexCount;
    }

    static void configureScenePass(GameRenderShader shader, TerrainAtlas atlas, boolean renderShadows) {
        shader.setFlatTerrainUniforms();
        // The player position is in world units, 128 per tile, at height 0.
        shader.setPlayer(
            WorldController.getCenterX() * 128f,
            0f,
            WorldController.getCenterY() * 128f
        );

        // Fog ends at half the view distance (at least 16 tiles) and
        // starts at 60% of that, coloured like the sky.
        if (Client.useFog) {
            int skyRgb = Client.getSkyColor();
            float r = ((skyRgb >> 16) & 0xff) / 255f;
            float g = ((skyRgb >> 8) & 0xff) / 255f;
            float b = (skyRgb & 0xff) / 255f;
            // Fog ends at half the view distance (minimum 16 tiles) in world units and starts at
            // 60% of that. For example, viewDistance 25 gives an end of 1600 and a start of 960.
            float fogEnd = Math.max(WorldController.viewDistance, 16) * 0.5f * 128f;
            shader.setFog(fogEnd * 0.6f, fogEnd, r, g, b);
        }

        bindSceneAtlas(shader, atlas);
        bindSceneLighting(shader);
        TextureMaterials.bindMaterial(Gdx.gl30);
        shader.setMaterialUniforms(sceneTimeSeconds);

        // Bind the shadow cascades and their view-projections.
        if (renderShadows && ShadowMap.isReady()) {
            int n = ShadowMap.cascadeCount();
            for (int i = 0; i < n; i++) {
                int unit = ShadowMap.samplerUnit(i);
                ShadowMap.bindCascadeDepthTexture(i, unit);
                SHADOW_VPS[i] = ShadowMap.lightViewProjection(i);
                SHADOW_UNITS[i] = unit;
            }
            ShadowMap.sunPoint(SHADOW_SUN);
            shader.setShadowUniforms(
                SHADOW_VPS,
                SHADOW_UNITS,
                ShadowMap.splitDistances(),
                n,
                SHADOW_SUN[0],
                SHADOW_SUN[1],
                SHADOW_SUN[2],
                1f / ShadowMap.resolution(),
                0.6f);
            // Unit 0 must hold the atlas when drawing, so the atlas is bound again after the
            // cascade textures.
            bindSceneAtlas(shader, atlas);
        }
    }

    private static boolean uploadFloorBlend(
        WorldController wc,
        int planeForEdges,
        TerrainWindow window,
        TerrainAtlas atlas
    ) {
        // Returns false, disabling the floor blend for this frame, when the plane lies outside
        // groundArray.
        if (wc == null || wc.groundArray == null
            || planeForEdges < 0 || planeForEdges >= wc.groundArray.length) {
            return false;
        }
        Ground[][] planeGrounds;
        try {
            planeGrounds = wc.groundArray[planeForEdges];
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        return floorBlend.update(planeGrounds, atlas,
            window.startX, window.endX, window.startY, window.endY);
    }

    /**
     * floorBlendReady is set once per renderFrame. The translucent and water passes reuse that
     * value.
     */
    private static boolean enableFloorBlend(GameRenderShader shader) {
        return floorBlendReady && floorBlend.bind(shader);
    }

    private static void disableFloorBlend(GameRenderShader shader) {
        floorBlend.disable(shader);
    }

    /**
     * Bind the atlas array texture to unit 0 for the shader's
     * {@code TexSampler}, or a white array texture when no atlas has been
     * built yet.
     */
    private static void bindSceneAtlas(GameRenderShader shader, TerrainAtlas atlas) {
        // Without a built atlas, a white array texture stands in, so textured geometry still
        // samples a valid texture.
        if (atlas.isBuilt()) {
            atlas.bind(0);
            shader.setInt("TexSampler", 0);
        } else {
            shader.bindWhiteArrayTexture(0);
        }
    }

    private static void bindSceneLighting(GameRenderShader shader) {
        // With scene lighting off, the light list is bound empty, and the shader still receives
        // the time and camera position.
        if (!GraphicsDisplay.glSceneLighting) {
            shader.setSceneLighting(1f, sceneTimeSeconds,
                WorldController.camX, WorldController.camHeight, WorldController.camY);
            LightSet.bindEmpty(shader.raw());
            return;
        }
        LightManager manager = LightManager.instance();
        manager.setQualityIndex(Client.lightQuality);
        float playerX = WorldController.getCenterX() * 128f;
        float playerZ = WorldController.getCenterY() * 128f;
        // The sun light is placed at the shadow map's sun point whether or not shadows are on.
        ShadowMap.sunPoint(SCENE_SUN);
        LightSource sun = manager.sun();
        sun.setPosition(SCENE_SUN[0], SCENE_SUN[1], SCENE_SUN[2]);
        sun.setColour(Client.getSkyColor(), false);
        manager.updateScene(playerX, WorldController.camHeight, playerZ, 0.1f);
        if (manager.dynamicEnabled()) {
            sceneLights.rebuildFromManager(sun,
                manager.snapshotEnabled(), manager.capacity());
        } else {
            // No dynamic lights; rebuild the list from the sun alone.
            sceneLights.rebuildFromSun(sun);
        }
        shader.setSceneLighting(1f, sceneTimeSeconds,
            WorldController.camX, WorldController.camHeight, WorldController.camY);
        sceneLights.bind(shader.raw());
    }

    private static final float[] SCENE_SUN = new float[3];

    // ── Internals ───────────────────────────────────────────────────────

    private static void ensureMesh(int vertexCount) {
        // The mesh only grows, with a floor of 8192 vertices. A request for 5000 gives capacity
        // 8192, and a request for 10000 disposes the old mesh and allocates 10000.
        if (mesh == null || meshCapVerts < vertexCount) {
            if (mesh != null) mesh.dispose();
            meshCapVerts = Math.max(vertexCount, 8_192);
            mesh = newWorldMesh(meshCapVerts);
        }
    }

    private static int meshCapVerts;

    /**
     * Same grow-only rule with a 4096-vertex floor.
     */
    private static void ensureTranslucentMesh(int vertexCount) {
        if (translucentMesh == null || translucentMeshCapVerts < vertexCount) {
            if (translucentMesh != null) translucentMesh.dispose();
            translucentMeshCapVerts = Math.max(vertexCount, 4_096);
            translucentMesh = newWorldMesh(translucentMeshCapVerts);
        }
    }
    private static int translucentMeshCapVerts;

    private static void ensureWaterPriorityMesh(int vertexCount) {
        if (waterPriorityMesh == null || waterPriorityMeshCapVerts < vertexCount) {
            if (waterPriorityMesh != null) waterPriorityMesh.dispose();
            waterPriorityMeshCapVerts = Math.max(vertexCount, 4_096);
            waterPriorityMesh = newWorldMesh(waterPriorityMeshCapVerts);
        }
    }
    private static int waterPriorityMeshCapVerts;

    /**
     * Same grow-only rule with a 2048-vertex floor.
     */
    private static void ensureWaterPriorityTranslucentMesh(int vertexCount) {
        if (waterPriorityTranslucentMesh == null || waterPriorityTranslucentMeshCapVerts < vertexCount) {
            if (waterPriorityTranslucentMesh != null) waterPriorityTranslucentMesh.dispose();
            waterPriorityTranslucentMeshCapVerts = Math.max(vertexCount, 2_048);
            waterPriorityTranslucentMesh = newWorldMesh(waterPriorityTranslucentMeshCapVerts);
        }
    }
    private static int waterPriorityTranslucentMeshCapVerts;

    private static void ensureObjectMesh(int vertexCount) {
        if (objectMesh == null || objectMeshCap < vertexCount) {
            if (objectMesh != null) objectMesh.dispose();
            objectMeshCap = Math.max(vertexCount, 8_192);
            objectMesh = newWorldMesh(objectMeshCap);
        }
    }

    private static void ensureEntityMesh(int vertexCount) {
        if (entityMesh == null || entityMeshCap < vertexCount) {
            if (entityMesh != null) entityMesh.dispose();
            entityMeshCap = Math.max(vertexCount, 4_096);
            entityMesh = newWorldMesh(entityMeshCap);
        }
    }

    /** Call from the collect worker thread after world-object collection.
     *  Builds the world-object mesh geometry off-thread and publishes it
     *  to {@link #objectVertsPublished} for upload on the render thread.
     *  Does NOT touch GL.
     */
    public static void publishObjectGeometry(WorldController wc, int cutHeight) {
        if (!GraphicsDisplay.glTerrain) return;
        if (wc == null || wc.groundArray == null) return;
        // In glEmpsNative mode, empty arrays are published so the object pass draws nothing, and
        // no object texture ids reach the atlas.
        if (GraphicsDisplay.glEmpsNative) {
            // glEmpsNative mode owns objects via EmpsWorldRenderer; tell
            // the terrain mesh's object-pass to render nothing.
            objectVertsPublished = new float[0];
            objectTexIdsPublished = new int[0];
            return;
        }
        int clampedCutHeight = clampPlane(cutHeight);
        // planeLo never exceeds the cut plane, so the range cannot invert. For example, cut 0 with
        // drawing start 2 builds plane 0 only.
        int planeLo = Math.min(clampedCutHeight, clampPlane(wc.getDrawingStartHeight()));
        // New world or plane range: reset the stability tracking so
        // rebuilds resume.
        if (wc != lastObjectWc
                || clampedCutHeight != lastObjectPlane
                || planeLo != lastObjectPlaneLo) {
            lastObjectWc = wc;
            lastObjectPlane = clampedCutHeight;
            lastObjectPlaneLo = planeLo;
            objStableFrames = 0;
            objLastLen = -1;
            objTotalRebuilds = 0;
        }
        // Once over 3000 builds for this world and plane range, nothing more is published until
        // the tracking resets.
        if (objTotalRebuilds > 3000) return; // absolute cap

        // Skip rebuilds once the scene has settled, unless a map load is
        // in progress.
        if (Client.mapLoader == null && (objStableFrames >= 64 || objTotalRebuilds > 1500)) return;
        objTotalRebuilds++;
        try {
            float[] data = buildObjectVerts(wc, planeLo, clampedCutHeight);
            // The sink is read straight after the build, because the entity build replaces
            // currentTexIdSink.
            objectTexIdsPublished = texIdsToArray(currentTexIdSink);
            // Stability compares only the array length. A change that keeps the length the same
            // still counts as stable.
            if (data.length == objLastLen) objStableFrames++;
            else { objStableFrames = 0; }
            objLastLen = data.length;
            // The volatile write comes last, so the render thread only ever sees a fully built
            // array.
            objectVertsPublished = data;
        } catch (Throwable t) {
            // Keep the previously published geometry.
        }
    }

    /** Call from the collect worker thread after world-entity collection.
     *  Builds the entity mesh geometry off-thread and publishes it to
     *  {@link #entityVertsPublished}. Does NOT touch GL. */
    public static void publishEntityGeometry(WorldController wc, int cutHeight) {
        if (!GraphicsDisplay.glTerrain) return;
        if (wc == null || wc.groundArray == null) return;
        if (GraphicsDisplay.glEmpsNative) {
            entityVertsPublished = new float[0];
            entityTexIdsPublished = new int[0];
            return;
        }
        int clampedCutHeight = clampPlane(cutHeight);
        int planeLo = Math.min(clampedCutHeight, clampPlane(wc.getDrawingStartHeight()));
        try {
            entityVertsPublished = buildEntityVerts(wc, planeLo, clampedCutHeight);
            entityTexIdsPublished = texIdsToArray(currentTexIdSink);
        } catch (Throwable t) {
            // Keep the previously published geometry.
        }
    }

    /**
     * Walk every ground tile in {@code wc} between {@code planeLo..planeHi}
     * and append each entity or effect SolidObject and each GroundItem
     * model. Entities are deduplicated by uid via {@link #entitySeenUids}
     * so one spanning multiple tiles is only emitted once.
     *
     * <p>Runs on the worker thread; the resulting {@code float[]} is
     * uploaded by the render thread in {@link #renderFrame}.
     */
    private static float[] buildEntityVerts(WorldController wc, int planeLo, int planeHi) {
        entitySeenUids.clear();
        currentTexIdSink = new IntSet();
        // Starts with room for 30720 floats, which is 2048 vertices of 15 floats each.
        FloatArray vertices = new FloatArray(1024 * 30);

        for (int pl = planeLo; pl <= planeHi && pl < wc.groundArray.length; pl++) {
            final Ground[][] plane;
            try {
                plane = wc.groundArray[pl];
            } catch (ArrayIndexOutOfBoundsException ignored) {
                continue;
            }
            if (plane == null) continue;

            for (int u = 0; u < plane.length; u++) {
                Ground[] row = plane[u];
                if (row == null) continue;
                for (int v = 0; v < row.length; v++) {
                    Ground tile = row[v];
                    if (tile == null) continue;

                    // ── Solid objects (NPCs / players / vfx) ─────────
                    // A non-zero uid is emitted only once.
                    if (tile.solidObjects != null) {
                        // Only entries below both the count and the array length are read.
                        int so = Math.min(tile.solidObjectCount, tile.solidObjects.length);
                        for (int i = 0; i < so; i++) {
                            SolidObject s = tile.solidObjects[i];
                            if (s == null) continue;
                            boolean fx = s.animable instanceof StationaryGfx
                                || s.animable instanceof Projectile;
                            // Only entities and effects are kept. buildObjectVerts takes the
                            // complementary set, so each solid object goes into exactly one of the
                            // two meshes.
                            if (!s.isEntity && !fx) continue;
                            // uid 0 is never deduplicated. Each such entry is emitted every time
                            // it is met.
                            if (s.uid != 0 && !entitySeenUids.add(s.uid)) continue;

                            addEntityModel(vertices,
                                s.animable,
                                s.displayX, s.displayHeight, s.displayY,
                                s.xRotation, s.yRotation, s.zRotation);
                        }
                    }

                    // ── Ground items ─────────────────────────────────
                    if (tile.groundItem != null) {
                        GroundItem gi = tile.groundItem;
                        // All three item layers share one anchor height. For example, posZ 200
                        // with extraZ 0 gives 193.
                        int baseZ = gi.posZ - 7 - gi.extraZ;
                        addEntityModel(vertices,
                            gi.animable1, gi.posX, baseZ, gi.posY,
                            gi.xRotation, gi.yRotation, gi.zRotation);
                        addEntityModel(vertices,
                            gi.animable2, gi.posX, baseZ, gi.posY,
                            gi.xRotation, gi.yRotation, gi.zRotation);
                        addEntityModel(vertices,
                            gi.animable3, gi.posX, baseZ, gi.posY,
                            gi.xRotation, gi.yRotation, gi.zRotation);
                    }
                }
            }
        }

        // Copies to the exact size, because the FloatArray backing array is usually longer than
        // its contents.
        float[] out = new float[vertices.size];
        System.arraycopy(vertices.items, 0, out, 0, vertices.size);
        return out;
    }

    /**
     * Resolve a single Animable to a {@link Model} (directly or via
     * {@code getRotatedModel}) and append it to the entity vertices.
     */
    private static void addEntityModel(
        FloatArray opaques,
        Animable animable,
        int anchorX, int anchorZ, int anchorY,
        int xRot, int yRot, int zRot
    ) {
        if (animable == null) return;
        // A Model is used as is. Any other Animable is resolved through getRotatedModel and
        // skipped if that gives null.
        Model leaf = animable instanceof Model
            ? (Model) animable
            : animable.getRotatedModel(Model.DEFAULT_POOL);
        if (leaf == null) return;
        ModelMeshBuilder.appendModel(opaques, leaf,
            anchorX, anchorZ, anchorY,
            xRot, yRot, zRot,
            atlas, true, currentTexIdSink);
    }

    /**
     * The attributes give 3 + 4 + 3 + 3 + 2 = 15 floats per vertex. Every division by
     * FLOATS_PER_VERTEX in this class and the builders' output depend on that layout.
     */
    static Mesh newWorldMesh(int maxVertexCount) {
        VertexAttribute pos = new VertexAttribute(Usage.Generic, 3, "a_pos");
        VertexAttribute col = new VertexAttribute(Usage.Generic, 4, "a_color");
        VertexAttribute nor = new VertexAttribute(Usage.Generic, 3, "a_normal");
        VertexAttribute tex = new VertexAttribute(Usage.Generic, 3, "a_tex");
        VertexAttribute inf = new VertexAttribute(Usage.Generic, 2, "a_info");

        // No index buffer: vertices are drawn in order as triangles.
        return new Mesh(
            Mesh.VertexDataType.VertexBufferObjectWithVAO,
            false,
            maxVertexCount,
            0,
            pos, col, nor, tex, inf
        );
    }

    /**
     * Walk every ground tile in {@code wc} between {@code planeLo..planeHi} and
     * append the static world objects: solid objects that are neither
     * entities nor effects, wall objects, wall decorations and ground
     * decorations.
     */
    private static float[] buildObjectVerts(WorldController wc, int planeLo, int planeHi) {
        seenUids.clear();
        currentTexIdSink = new IntSet();
        // Starts with room for 122880 floats, which is 8192 vertices.
        FloatArray vertices = new FloatArray(4096 * 30);

        for (int pl = planeLo; pl <= planeHi && pl < wc.groundArray.length; pl++) {
            final Ground[][] plane;
            try {
                plane = wc.groundArray[pl];
            } catch (ArrayIndexOutOfBoundsException ignored) {
                continue;
            }
            if (plane == null) continue;

            for (int u = 0; u < plane.length; u++) {
                Ground[] row = plane[u];
                if (row == null) continue;
                for (int v = 0; v < row.length; v++) {
                    Ground tile = row[v];
                    if (tile == null) continue;

                    // ── Solid objects (static models only) ───────────
                    if (tile.solidObjects != null) {
                        int so = Math.min(tile.solidObjectCount, tile.solidObjects.length);
                        for (int i = 0; i < so; i++) {
                            SolidObject s = tile.solidObjects[i];
                            if (s == null || s.isEntity) continue;
                            if (s.animable instanceof StationaryGfx
                                || s.animable instanceof Projectile) continue;
                            addObject(vertices,
                                s.animable,
                                s.displayX, s.displayHeight, s.displayY,
                                s.xRotation, s.yRotation, s.zRotation,
                                s.uid);
                        }
                    }

                    // ── Walls ────────────────────────────────────────
                    if (tile.wallObj != null) {
                        WallObject wall = tile.wallObj;
                        addObject(vertices,
                            wall.wallModel1, wall.posX1, wall.posZ1, wall.posY1,
                            wall.xRotation1, wall.yRotation1, wall.zRotation1, wall.uid1);
                        addObject(vertices,
                            wall.wallModel2, wall.posX2, wall.posZ2, wall.posY2,
                            wall.xRotation2, wall.yRotation2, wall.zRotation2, wall.uid2);
                    }

                    // ── Wall decorations ─────────────────────────────
                    if (tile.wallDecorObj != null) {
                        WallObjectDecoration wd = tile.wallDecorObj;
                        addObject(vertices,
                            wd.animable, wd.posX, wd.posZ, wd.posY,
                            wd.xRotation, wd.yRotation, wd.zRotation, wd.uid);
                    }

                    // ── Ground decorations ───────────────────────────
                    if (tile.groundDecor != null) {
                        GroundDecoration gd = tile.groundDecor;
                        addObject(vertices,
                            gd.decor, gd.posX, gd.posZ, gd.posY,
                            gd.xRotationPlus + gd.xRotation, gd.yRotation, gd.zRotation, gd.uid);
                    }
                }
            }
        }

        float[] out = new float[vertices.size];
        System.arraycopy(vertices.items, 0, out, 0, vertices.size);
        return out;
    }

    /**
     * Resolve a single world-object Animable to a {@link Model} and append
     * it to the object vertices. Objects with a non-zero uid are emitted
     * only once per build.
     */
    private static void addObject(
        FloatArray vertices,
        Animable animable,
        int anchorX, int anchorZ, int anchorY,
        int xRot, int yRot, int zRot,
        long uid
    ) {
        if (animable == null) return;
        // Plain models are drawn by EmpsWorldRenderer in glEmpsNative mode.
        if (GraphicsDisplay.glEmpsNative && animable instanceof Model) return;
        // The uid check comes before the model is resolved, so an object spanning several tiles is
        // resolved and appended only once per build.
        if (uid != 0 && !seenUids.add(uid)) return;
        Model leaf = animable instanceof Model
            ? (Model) animable
            : animable.getRotatedModel(Model.DEFAULT_POOL);
        if (leaf == null) return;
        ModelMeshBuilder.appendModel(vertices, leaf,
            anchorX, anchorZ, anchorY,
            xRot, yRot, zRot,
            atlas, true, currentTexIdSink);
    }

    // ── Roof-position visibility key ────────────────────────────────────

    /**
     * Visibility key for the terrain build. It bundles every input that
     * feeds {@link #roofTileAlpha} so any visibility change triggers a
     * rebuild:
     *
     * <ul>
     *   <li>{@code cutPlane} / {@code playerPlane} — plane inputs of the roof cut.</li>
     *   <li>{@code roofCutTileX/Y} — centre of the close-roof cut.</li>
     *   <li>{@code cameraZoom} — drives the close-roof radius.</li>
     *   <li>{@code roofsOff / removeCloseRoofsOnly / forceOneHeightOnly /
     *       forceLowerHeightOnly / isLoginScreen} — toggles that change
     *       {@link #roofTileAlpha}'s decision per tile.</li>
     * </ul>
     */
    private static long roofVisibilityKey(int cutPlane, int playerPlane, int cameraZoom) {
        // Each input is folded into the key with a factor of 31. Every input read by roofTileAlpha
        // has to appear here, or a change in it would not trigger a rebuild.
        long key = 17L;
        key = key * 31 + cutPlane;
        key = key * 31 + playerPlane;
        key = key * 31 + Client.roofCutTileX;
        key = key * 31 + Client.roofCutTileY;
        key = key * 31 + cameraZoom;
        key = key * 31 + (Client.roofsOff ? 1 : 0);
        key = key * 31 + (Client.removeCloseRoofsOnly ? 1 : 0);
        key = key * 31 + (Client.forceOneHeightOnly ? 1 : 0);
        key = key * 31 + (Client.forceLowerHeightOnly ? 1 : 0);
        key = key * 31 + (Client.isLoginScreen ? 1 : 0);
        return key;
    }

    /**
     * Alpha cut-off target for roofs. Always 0 because roofs above the
     * cut plane are already removed at build time by {@link #roofTileAlpha}.
     */
    public static float roofCutAlphaTarget() {
        // The target is always 0.
        return ROOF_CUT_ALPHA;
    }

    /** Visibility key of the terrain build; same as {@link #roofVisibilityKey}. */
    private static long terrainVisibilityKey(int cutPlane, int playerPlane, int cameraZoom) {
        return roofVisibilityKey(cutPlane, playerPlane, cameraZoom);
    }

    /** Per-tile alpha for the terrain build: 0 hides a tile, 1 shows it. */
    private static TerrainMeshBuilder.TileAlpha roofTileAlpha(int cutPlane, int playerPlane, int cameraZoom) {
        final int tX = Client.roofCutTileX;
        final int tY = Client.roofCutTileY;
        // Roof settings are ignored on the login screen.
        final boolean isLogin = Client.isLoginScreen;
        final boolean isRoofsOff = Client.roofsOff && !isLogin;
        final boolean isRemoveClose = Client.removeCloseRoofsOnly;
        final boolean isForceOne = Client.forceOneHeightOnly && !isLogin;
        final boolean isForceLower = Client.forceLowerHeightOnly && !isLogin;
        // Radius of the close-roof cut grows with the zoom.
        int zoomBonus = Math.round(24f + cameraZoom * 0.002f);
        final int zoomBonusSq = zoomBonus * zoomBonus;
        // Returns 0 to hide a tile and 1 to show it. The rules are checked in the order below.
        return (g, tileX, tileY) -> {
            int clipH = g.clipHeight;
            // forcelvl toggles take precedence over the roof rules below.
            // forceOne drops every tile whose clipHeight doesn't match
            // playerPlane — single-floor world.
            if (isForceOne && clipH != playerPlane) return 0f;
            // forceLower drops terrain above the player's elevation.
            if (isForceLower && clipH > playerPlane) return 0f;
            boolean floating = clipH > cutPlane;
            // With roofs off, every tile above the cut plane is hidden before the close-roof rule
            // is reached.
            if (isRoofsOff && floating) return 0f;
            // A negative cut tile turns the close-roof cut off, so floating tiles stay visible
            // unless roofs are off.
            if (!isLogin && floating && tX >= 0 && tY >= 0) {
                //   removeCloseRoofsOnly=false -> drop every floating roof.
                //   removeCloseRoofsOnly=true -> drop roofs whose 8x8 tile
                //   cell centre lies within the radius of the cut tile.
                if (!isRemoveClose) return 0f;
                // The distance is measured from the centre of the tile's 8x8 cell. For example,
                // tileX 21 lies in cell 16..23, whose centre is 20.
                int cellX = (tileX / ROOF_CHUNK_SIZE) * ROOF_CHUNK_SIZE + 4;
                int cellY = (tileY / ROOF_CHUNK_SIZE) * ROOF_CHUNK_SIZE + 4;
                int dx = cellX - tX, dy = cellY - tY;
                return (dx*dx + dy*dy < zoomBonusSq) ? 0f : 1f;
            }
            return 1f;
        };
    }

    /** Sorted, deduplicated union of any number of id arrays. Used to
     *  merge floor + object + entity texture sets into an atlas slot list. */
    private static int[] unionIds(int[]... arrays) {
        IntSet set = new IntSet();
        for (int[] a : arrays) {
            if (a == null) continue;
            for (int v : a) set.add(v);
        }
        // Output is sorted, so equal sets always give the same array.
        int[] out = set.iterator().toArray().toArray();
        Arrays.sort(out);
        return out;
    }

    private static int[] texIdsToArray(IntSet sink) {
        // An empty sink gives a fresh empty array.
        if (sink.size == 0) return new int[0];
        int[] ids = sink.iterator().toArray().toArray();
        Arrays.sort(ids);
        return ids;
    }

    // ── Projection ──────────────────────────────────────────────────────

    /**
     * Build a perspective projection matching the software rasterizer for
     * the current camera and viewport.
     */
    private static boolean buildProjection(Matrix4 out) {
        return buildProjection(out,
            WorldController.camX,
            WorldController.camHeight,
            WorldController.camY,
            WorldController.camYaw,
            WorldController.camPitch);
    }

    /**
     * Same as the camera projection, but for an explicit position and angle instead of
     * WorldController's camera.
     */
    static boolean buildProjectionForCamera(Matrix4 out, float camX, float camZ, float camY, int yaw, int pitch) {
        return buildProjection(out, camX, camZ, camY, yaw, pitch);
    }

    /**
     * Returns false, leaving out untouched, when the sine tables are not loaded or the viewport
     * has no size. Callers skip the pass on false. The matrix is filled in place, so no allocation
     * happens per call.
     */
    private static boolean buildProjection(Matrix4 out, float camX, float camZ, float camY, int yaw, int pitch) {
        if (Rasterizer.SINE == null || Rasterizer.COSINE == null) return false;

        int vpW = Rasterizer.centerX * 2;
        int vpH = Rasterizer.centerY * 2;
        if (vpW <= 0 || vpH <= 0) return false;

        // Yaw / pitch from the rasterizer's fixed-point sine tables; the
        // matrices are filled in place without allocation.
        int yawIdx   = yaw & 0x7ff;
        int pitchIdx = pitch & 0x7ff;
        // The tables hold sines scaled by 65536, so dividing gives a float in -1..1.
        float yawS   = Rasterizer.SINE[yawIdx]   / 65536f;
        float yawC   = Rasterizer.COSINE[yawIdx] / 65536f;
        float pitchS = Rasterizer.SINE[pitchIdx]   / 65536f;
        float pitchC = Rasterizer.COSINE[pitchIdx] / 65536f;

        // Camera rotation (yaw, then pitch).
        float[] r = rMat.val;
        r[Matrix4.M00] = yawC;          r[Matrix4.M01] = 0f;          r[Matrix4.M02] = yawS;          r[Matrix4.M03] = 0f;
        r[Matrix4.M10] = pitchS*yawS;   r[Matrix4.M11] = pitchC;      r[Matrix4.M12] = -pitchS*yawC;  r[Matrix4.M13] = 0f;
        r[Matrix4.M20] = -pitchC*yawS;  r[Matrix4.M21] = pitchS;      r[Matrix4.M22] = pitchC*yawC;   r[Matrix4.M23] = 0f;
        r[Matrix4.M30] = 0f;            r[Matrix4.M31] = 0f;          r[Matrix4.M32] = 0f;            r[Matrix4.M33] = 1f;

        // Perspective P: X from left..right, Y from top..bottom,
        // Z from NEAR to far.
        float sx  =  (2f * FOCAL / vpW);    // == 2048/vpW
        float sy  = -(2f * FOCAL / vpH);    // == -2048/vpH
        // The far plane follows the view distance at 128 units per tile, plus slack, clamped to
        // 8000..18000. For example, viewDistance 25 gives 3200 + 5000 = 8200, and viewDistance 120
        // gives 20360, clamped to 18000.
        float far = WorldController.viewDistance * 128f + 5000f;
        if (far < 8000f)  far = 8000f;
        if (far > 18000f) far = 18000f;
        // This is the usual depth mapping that sends z = NEAR to -1 and z = far to +1. M32 = 1
        // makes w equal to +z, so points in front of the camera have positive z in view space.
        float c10 = (far + NEAR) / (far - NEAR);
        float c14 = -2f * NEAR * far / (far - NEAR);
        float[] p = pMat.val;
        p[Matrix4.M00] = sx;  p[Matrix4.M01] = 0f;  p[Matrix4.M02] = 0f;   p[Matrix4.M03] = 0f;
        p[Matrix4.M10] = 0f;  p[Matrix4.M11] = sy;  p[Matrix4.M12] = 0f;   p[Matrix4.M13] = 0f;
        p[Matrix4.M20] = 0f;  p[Matrix4.M21] = 0f;  p[Matrix4.M22] = c10;  p[Matrix4.M23] = c14;
        p[Matrix4.M30] = 0f;  p[Matrix4.M31] = 0f;  p[Matrix4.M32] = 1f;   p[Matrix4.M33] = 0f;

        // Translate by -cameraPos
        tMat.idt();
        // camZ is the height, so it goes into the second row, and world Y goes into the third row.
        tMat.val[Matrix4.M03] = -camX;
        tMat.val[Matrix4.M13] = -camZ;
        tMat.val[Matrix4.M23] = -camY;

        // out = P * R * T
        out.set(pMat).mul(rMat).mul(tMat);
        return true;
    }

    /**
     * Fill {@code projOut} with the full camera projection and set
     * {@code viewOut} to identity.
     * @return {@code true} on success.
     */
    public static boolean buildViewProjection(Matrix4 viewOut, Matrix4 projOut) {
        // The projection already contains the camera transform, so the view is set to identity.
        if (!buildProjection(projOut)) return false;
        viewOut.idt();
        return true;
    }
}
