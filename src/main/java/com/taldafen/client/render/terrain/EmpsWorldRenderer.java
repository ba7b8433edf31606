/*
 * Draws world objects through the native GL path by turning each visible model into a
 * WorldTransform that carries centre, heading, scale, alpha and either a model reference, a
 * prebuilt vertex array or a baked-animation descriptor. A frame runs beginFrameCollection, then
 * any number of recordVisibleModel calls, then publishCollectedTransforms, which adds the scene's
 * wall models, swaps a copy of the list into the published snapshot and copies the counters to
 * their last* fields. publishTransforms instead rebuilds the snapshot from a walk over the ground
 * tiles. render, renderForWaterPass and renderShadowDepth read only the published snapshot, so the
 * next frame's collection works on separate containers. Shared static state includes the per-key
 * alpha map that fades objects across frames, the baked mesh cache, the reused transient mesh and
 * the scratch matrices.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.model.object.GroundDecoration;
import com.taldafen.client.model.object.GroundItem;
import com.taldafen.client.model.object.SolidObject;
import com.taldafen.client.model.object.WallObject;
import com.taldafen.client.model.object.WallObjectDecoration;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.terrain.anim.BakedAnimationCache;
import com.taldafen.client.render.terrain.anim.BakedFrame;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Native EMP renderer for world objects.
 *
 * <p>Collects per-frame model transforms (from {@link #recordVisibleModel} or a scene walk in
 * {@link #publishTransforms}), publishes them as a snapshot, and draws them as cached, transient
 * or GPU-baked animated meshes in an opaque pass followed by a transparent pass.
 *
 * <p>Baked mob animation: when enabled, a baked-animation descriptor is attached to eligible
 * models and drawn through {@link BakedAnimationCache}; if the bake is not ready the plain path
 * is used instead.
 */
public final class EmpsWorldRenderer {

  private EmpsWorldRenderer() {}


  /**
   * Baked mob animation. Default on; disable with {@code -Dxyren.bakedAnim=false}.
   */
  private static boolean bakedAnimEnabled =
      !"false".equalsIgnoreCase(System.getProperty("xyren.bakedAnim"));

  /**
   * Set once render() has called BakedAnimationCache.init() and never reset, so turning baked
   * animation off and on again does not run init a second time. An absent property, or any value
   * other than false in any case, leaves baked animation on.
   */
  private static boolean bakedAnimInit;

  /** Toggle baked animation at runtime. */
  public static void setBakedAnimationEnabled(boolean enabled) {
    // Read at record time and again in the draw loop; turning it off sends transforms that already
    // carry a descriptor to the plain path on the next draw.
    bakedAnimEnabled = enabled;
  }

  public static boolean isBakedAnimationEnabled() {
    return bakedAnimEnabled;
  }

  /**
   * Limits a plane index to 0..3, e.g. -1 becomes 0 and 5 becomes 3.
   */
  private static int clampPlane(int plane) {
    return plane < 0 ? 0 : plane > 3 ? 3 : plane;
  }

  /**
   * Per-frame map from dedupKey to the transform already collected for it, so repeated records of
   * one uid at one centre merge into a single entry; only nonzero uids are entered.
   */
  private static final HashMap<Long, WorldTransform> collectingByUid = new HashMap<>();
  /**
   * Texture ids met while building vertex arrays this frame; sorted into publishedTexIds on
   * publish and used by render() to check the atlas.
   */
  private static final IntSet collectingTexIds = new IntSet();
  /**
   * True only between beginFrameCollection and publishCollectedTransforms; record calls outside
   * that window return at once.
   */
  private static boolean collectingFrame;

  /** Begin runtime collection for the next EMP frame. */
  public static void beginFrameCollection() {
    // With the native path off nothing is reset and collectingFrame stays false, so every record
    // call returns early.
    if (!GraphicsDisplay.glEmpsNative) return;
    collecting.clear();
    collectingSeenUids.clear();
    collectingByUid.clear();
    collectingTexIds.clear();
    collectTransientBuildNanos = 0;
    collectTransientCount = 0;
    collectTransientVerts = 0;
    collectTransientMaxNanos = 0;
    collectTransientMaxVerts = 0;
    collectBakedOnlyCount = 0;
    collectBakedOnlyVerts = 0;
    collectRecordCalls = 0;
    collectStaticCount = 0;
    collectAnimatedCount = 0;
    collectDuplicateCount = 0;
    collectPublishSupplementNanos = 0;
    collectPublishCopyNanos = 0;
    collectingFrame = true;
  }

  /** Freeze collected transforms for update/render. */
  public static void publishCollectedTransforms() {
    if (!GraphicsDisplay.glEmpsNative) return;
    // No begin call since the last publish: empty snapshots and zeroed counters are published, so
    // render() returns on the empty list instead of drawing an older frame.
    if (!collectingFrame) {
      published = new ArrayList<>();
      publishedWaterPriority = new ArrayList<>();
      publishedTexIds = new int[0];
      lastCollectTransientBuildNanos = 0;
      lastCollectTransientCount = 0;
      lastCollectTransientVerts = 0;
      lastCollectTransientMaxNanos = 0;
      lastCollectTransientMaxVerts = 0;
      lastCollectBakedOnlyCount = 0;
      lastCollectBakedOnlyVerts = 0;
      lastCollectRecordCalls = 0;
      lastCollectStaticCount = 0;
      lastCollectAnimatedCount = 0;
      lastCollectDuplicateCount = 0;
      lastCollectTransformCount = 0;
      lastWaterPriorityCount = 0;
      lastWaterPrioritySourceCount = 0;
      lastWaterPriorityCandidateCount = 0;
      lastCollectPublishSupplementNanos = 0;
      lastCollectPublishCopyNanos = 0;
      return;
    }
    try {
      long supplementStart = System.nanoTime();
      // Runs while collectingFrame is still true, which supplementSceneWalls requires, and before
      // the copy so the walls land in the published list.
      supplementSceneWalls();
      collectPublishSupplementNanos = System.nanoTime() - supplementStart;
      long publishCopyStart = System.nanoTime();
      // Taken after the wall supplement, whose transient builds can add texture ids.
      publishedTexIds = texIdsToArray(collectingTexIds);
      // A new list is published because collecting itself is cleared in the finally block and
      // refilled next frame.
      ArrayList<WorldTransform> publishedCopy = new ArrayList<>(collecting);
      published = publishedCopy;
      publishedWaterPriority = buildWaterPriorityList(publishedCopy);
      lastWaterPriorityCount = publishedWaterPriority.size();
      collectPublishCopyNanos = System.nanoTime() - publishCopyStart;
      lastCollectTransientBuildNanos = collectTransientBuildNanos;
      lastCollectTransientCount = collectTransientCount;
      lastCollectTransientVerts = collectTransientVerts;
      lastCollectTransientMaxNanos = collectTransientMaxNanos;
      lastCollectTransientMaxVerts = collectTransientMaxVerts;
      lastCollectBakedOnlyCount = collectBakedOnlyCount;
      lastCollectBakedOnlyVerts = collectBakedOnlyVerts;
      lastCollectRecordCalls = collectRecordCalls;
      lastCollectStaticCount = collectStaticCount;
      lastCollectAnimatedCount = collectAnimatedCount;
      lastCollectDuplicateCount = collectDuplicateCount;
      lastCollectTransformCount = collecting.size();
      lastCollectPublishSupplementNanos = collectPublishSupplementNanos;
      lastCollectPublishCopyNanos = collectPublishCopyNanos;
    } finally {
      // Runs even when the supplement or copy throws, so collection is always closed and the next
      // frame starts empty; if the supplement throws, published keeps the previous snapshot.
      collecting.clear();
      collectingSeenUids.clear();
      collectingByUid.clear();
      collectingTexIds.clear();
      collectingFrame = false;
    }
  }

  /** Runtime hook for a visible model, fully opaque. */
  public static void recordVisibleModel(
      Model model,
      int cenX,
      int cenY,
      int cenZ,
      int orientation,
      long uid,
      boolean isEntity) {
    recordVisibleModel(model, cenX, cenY, cenZ, orientation, uid, isEntity, 1f);
  }

  /** Runtime hook for a visible model with the object's computed alpha target. */
  public static void recordVisibleModel(
      Model model,
      int cenX,
      int cenY,
      int cenZ,
      int orientation,
      long uid,
      boolean isEntity,
      float alpha) {
    // Without tile coordinates, stampEmpsWaterPriority derives the tile from the world position
    // divided by 128.
    recordVisibleModel(model, cenX, cenY, cenZ, orientation, uid, isEntity, alpha, WATER_PRIORITY_NO_TILE, WATER_PRIORITY_NO_TILE);
  }

  /**
   * Records one model for the frame being collected and picks its draw path: non-entities keep the
   * model for the cached-mesh path, entities with a ready bake setup keep the rest model with a
   * baked descriptor, and other entities get their vertices built now into a transient array. A
   * nonzero uid seen again at the same centre is merged instead of added, keeping the higher alpha
   * target, e.g. 0.4 then 0.9 leaves 0.9. Any exception drops only this model.
   */
  public static void recordVisibleModel(
      Model model,
      int cenX,
      int cenY,
      int cenZ,
      int orientation,
      long uid,
      boolean isEntity,
      float alpha,
      int tileX,
      int tileZ) {
    if (!GraphicsDisplay.glEmpsNative || !collectingFrame || model == null) return;
    collectRecordCalls++;
    // Keyed by uid and centre, not uid alone, so one uid recorded at two centres gives two
    // transforms.
    long dedupKey = dedupKey(uid, cenX, cenY, cenZ);
    // uid 0 is never deduplicated: each such call adds its own transform.
    if (uid != 0) {
      WorldTransform existing = collectingByUid.get(dedupKey);
      if (existing != null) {
        if (alpha > existing.alphaTarget) existing.alphaTarget = alpha;
        // A duplicate can still lower the water-priority distance, using the merged alpha target.
        stampEmpsWaterPriority(existing, model, tileX, tileZ, uid, existing.alphaTarget);
        collectDuplicateCount++;
        return;
      }
      collectingSeenUids.add(dedupKey);
    }
    try {
      long transformKey = transformKey(model, uid, cenX, cenY, cenZ, orientation);
      // Non-entities get no vertices here; the draw loop meshes them through CachedModelMesh from
      // the model reference.
      if (!isEntity) {
        WorldTransform cached = new WorldTransform(model, cenX, cenY, cenZ, orientation, transformKey, alpha);
        applyModelScale(cached, model);
        stampEmpsWaterPriority(cached, model, tileX, tileZ, uid, alpha);
        collecting.add(cached);
        collectStaticCount++;
        if (uid != 0) collectingByUid.put(dedupKey, cached);
        return;
      }
      // Taken only when baked animation is on, the cache reports initialised and the rest model
      // has vertices and triangles; the rest model's vertex count feeds the baked-only counter.
      if (shouldUseBakedOnlyTransform(model)) {
        WorldTransform bakedOnly =
            buildBakedOnlyTransform(model, cenX, cenY, cenZ, orientation, transformKey, alpha);
        stampEmpsWaterPriority(bakedOnly, model, tileX, tileZ, uid, alpha);
        collecting.add(bakedOnly);
        collectAnimatedCount++;
        collectBakedOnlyCount++;
        collectBakedOnlyVerts += Math.max(0, model.bakeRestModel.vertexCount);
        if (uid != 0) collectingByUid.put(dedupKey, bakedOnly);
        return;
      }
      WorldTransform transientTransform =
          buildTransientTransform(model, cenX, cenY, cenZ, orientation, transformKey, alpha);
      // No vertices: the model is skipped, and because collectingByUid is not set, a later record
      // of the same key is not treated as a duplicate.
      if (transientTransform == null) return;
      // The descriptor lets the draw loop try the baked path first, with this vertex array as the
      // fallback when the bake is not ready.
      applyBakedDescriptor(transientTransform, model);
      stampEmpsWaterPriority(transientTransform, model, tileX, tileZ, uid, alpha);
      collecting.add(transientTransform);
      collectAnimatedCount++;
      if (uid != 0) collectingByUid.put(dedupKey, transientTransform);
    } catch (Throwable ignored) {
      // Skip this model for the native pass.
    }
  }

  /** Diagnostic timing for the runtime dynamic-mesh fallback path. */
  private static long collectTransientBuildNanos;
  /**
   * Running totals for the frame being collected; zeroed by beginFrameCollection and copied to the
   * last* fields on publish.
   */
  private static int collectTransientCount;
  private static long collectTransientVerts;
  private static long collectTransientMaxNanos;
  private static int collectTransientMaxVerts;
  private static int collectBakedOnlyCount;
  private static long collectBakedOnlyVerts;
  private static int collectRecordCalls;
  private static int collectStaticCount;
  private static int collectAnimatedCount;
  private static int collectDuplicateCount;
  private static long collectPublishSupplementNanos;
  private static long collectPublishCopyNanos;

  /**
   * Values from the last publish, volatile so a getter on another thread sees the latest written
   * value of each field.
   */
  private static volatile long lastCollectTransientBuildNanos;
  private static volatile int lastCollectTransientCount;
  private static volatile long lastCollectTransientVerts;
  private static volatile long lastCollectTransientMaxNanos;
  private static volatile int lastCollectTransientMaxVerts;
  private static volatile int lastCollectBakedOnlyCount;
  private static volatile long lastCollectBakedOnlyVerts;
  private static volatile int lastCollectRecordCalls;
  private static volatile int lastCollectStaticCount;
  private static volatile int lastCollectAnimatedCount;
  private static volatile int lastCollectDuplicateCount;
  private static volatile int lastCollectTransformCount;
  private static volatile int lastWaterPriorityCount;
  private static volatile int lastWaterPrioritySourceCount;
  private static volatile int lastWaterPriorityCandidateCount;
  private static volatile long lastCollectPublishSupplementNanos;
  private static volatile long lastCollectPublishCopyNanos;

  public static long lastCollectTransientBuildNanos() {
    return lastCollectTransientBuildNanos;
  }

  public static int lastCollectTransientCount() {
    return lastCollectTransientCount;
  }

  public static long lastCollectTransientVerts() {
    return lastCollectTransientVerts;
  }

  public static long lastCollectTransientMaxNanos() {
    return lastCollectTransientMaxNanos;
  }

  public static int lastCollectTransientMaxVerts() {
    return lastCollectTransientMaxVerts;
  }

  public static int lastCollectBakedOnlyCount() {
    return lastCollectBakedOnlyCount;
  }

  public static long lastCollectBakedOnlyVerts() {
    return lastCollectBakedOnlyVerts;
  }

  public static int lastCollectRecordCalls() {
    return lastCollectRecordCalls;
  }

  public static int lastCollectStaticCount() {
    return lastCollectStaticCount;
  }

  public static int lastCollectAnimatedCount() {
    return lastCollectAnimatedCount;
  }

  public static int lastCollectDuplicateCount() {
    return lastCollectDuplicateCount;
  }

  public static int lastCollectTransformCount() {
    return lastCollectTransformCount;
  }

  /** Published water-priority transform count for diagnostics. */
  public static int waterPriorityCount() {
    return lastWaterPriorityCount;
  }

  /**
   * Number of transforms handed to the last water-priority build.
   */
  public static int waterPrioritySourceCount() {
    return lastWaterPrioritySourceCount;
  }

  /**
   * How many of those carried the candidate flag before the distance limit for the current
   * reflection quality was applied.
   */
  public static int waterPriorityCandidateCount() {
    return lastWaterPriorityCandidateCount;
  }

  public static long lastCollectPublishSupplementNanos() {
    return lastCollectPublishSupplementNanos;
  }

  public static long lastCollectPublishCopyNanos() {
    return lastCollectPublishCopyNanos;
  }

  /**
   * Three vertices per triangle, 0 for a null or empty model; used only to presize the float
   * buffer.
   */
  private static int estimateTransientVerts(Model model) {
    if (model == null || model.triangleCount <= 0) return 0;
    return model.triangleCount * 3;
  }

  /**
   * Builds the model's vertices now with every offset argument 0, as placement and heading are
   * applied later by buildModelMatrix, and adds any texture ids to collectingTexIds. The max
   * fields keep the vertex count of the slowest build, not of the largest. Returns null when no
   * vertices come out; the build time is still counted then, but the transient count is not.
   */
  private static WorldTransform buildTransientTransform(
      Model model, int cenX, int cenY, int cenZ, int orientation, long transformKey, float alpha) {
    long start = System.nanoTime();
    FloatArray verts =
        new FloatArray(TerrainMeshBuilder.FLOATS_PER_VERTEX * Math.max(64, estimateTransientVerts(model)));
    ModelMeshBuilder.appendModel(
        verts,
        model,
        0,
        0,
        0,
        0,
        0,
        0,
        TerrainRenderer.sharedAtlas(),
        true,
        collectingTexIds);
    int count = verts.size / TerrainMeshBuilder.FLOATS_PER_VERTEX;
    long elapsed = System.nanoTime() - start;
    collectTransientBuildNanos += elapsed;
    if (elapsed > collectTransientMaxNanos) {
      collectTransientMaxNanos = elapsed;
      collectTransientMaxVerts = count;
    }
    if (count <= 0) return null;

    // Copied to an exact-size array because FloatArray.items is normally larger than size.
    float[] array = new float[verts.size];
    System.arraycopy(verts.items, 0, array, 0, verts.size);
    collectTransientCount++;
    collectTransientVerts += count;
    WorldTransform transientTransform =
        new WorldTransform(array, count, cenX, cenY, cenZ, orientation, transformKey, alpha);
    applyModelScale(transientTransform, model);
    return transientTransform;
  }

  /**
   * A negative bakeFrame1 means there is no frame to bake; the cache is initialised by the first
   * render() with baked animation on, so entities take the transient path before that.
   */
  private static boolean shouldUseBakedOnlyTransform(Model model) {
    return bakedAnimEnabled
        && BakedAnimationCache.isInitialized()
        && model != null
        && model.bakeRestModel != null
        && model.bakeFrame1 >= 0
        && model.bakeRestModel.vertexCount > 0
        && model.bakeRestModel.triangleCount > 0;
  }

  /**
   * Built from bakeRestModel instead of the posed model passed in, so no vertices are built at
   * record time.
   */
  private static WorldTransform buildBakedOnlyTransform(
      Model model, int cenX, int cenY, int cenZ, int orientation, long transformKey, float alpha) {
    WorldTransform bakedOnly =
        new WorldTransform(model.bakeRestModel, cenX, cenY, cenZ, orientation, transformKey, alpha);
    applyModelScale(bakedOnly, model);
    applyBakedDescriptor(bakedOnly, model);
    return bakedOnly;
  }

  private static void applyModelScale(WorldTransform transform, Model model) {
    if (transform == null || model == null) return;
    transform.setScale(model.scaleX, model.scaleY, model.scaleZ);
  }

  /**
   * Adds the wall models of every tile inside the draw bounds on the drawn planes, so walls reach
   * the native pass even when no runtime hook recorded them; keys already recorded this frame are
   * skipped.
   */
  private static void supplementSceneWalls() {
    WorldController world = Client.worldController;
    if (!GraphicsDisplay.glEmpsNative || !collectingFrame || world == null || world.groundArray == null) {
      return;
    }
    int z0 = Math.max(0, world.getDrawingStartHeight());
    // The top plane is the end height minus one, never below z0 and never past the last plane,
    // e.g. start 0 and end 0 still walk plane 0; when z0 is past the last plane the loop does not
    // run.
    int z1 = Math.min(world.groundArray.length - 1, Math.max(z0, world.getDrawingEndHeight() - 1));
    for (int z = z0; z <= z1; z++) {
      Ground[][] plane;
      try {
        plane = world.groundArray[z];
      } catch (ArrayIndexOutOfBoundsException err) {
        continue;
      }
      if (plane == null) continue;
      // Bounds are clamped to the array with the end never below the start, so an inverted range
      // walks nothing.
      int x0 = clamp(world.getDrawStartX(), 0, plane.length);
      int x1 = clamp(world.getDrawEndX(), x0, plane.length);
      for (int x = x0; x < x1; x++) {
        Ground[] row = plane[x];
        if (row == null) continue;
        int y0 = clamp(world.getDrawStartY(), 0, row.length);
        int y1 = clamp(world.getDrawEndY(), y0, row.length);
        for (int y = y0; y < y1; y++) {
          Ground ground = row[y];
          if (ground == null) continue;
          supplementWall(ground, x, y);
          // A tile's subGround is walked at the same x and y.
          if (ground.subGround != null) supplementWall(ground.subGround, x, y);
        }
      }
    }
  }

  private static int clamp(int value, int min, int max) {
    if (value < min) return min;
    if (value > max) return max;
    return value;
  }

  /**
   * Scene posZ goes in as cenY, the height, and posY as cenZ, the same order publishTransforms
   * uses; walls are recorded here with heading 0.
   */
  private static void supplementWall(Ground ground, int tileX, int tileY) {
    if (ground == null || ground.wallObj == null) return;
    WallObject wall = ground.wallObj;
    recordSceneAnimable(wall.wallModel1, wall.posX1, wall.posZ1, wall.posY1, 0, wall.uid1, tileX, tileY);
    recordSceneAnimable(wall.wallModel2, wall.posX2, wall.posZ2, wall.posY2, 0, wall.uid2, tileX, tileY);
  }

  /**
   * Supplement counterpart of recordVisibleModel at full alpha: a Model is kept by reference for
   * the cached path, and any other Animable is posed through getRotatedModel and built now into a
   * vertex array with a baked descriptor. A nonzero uid already collected at this centre is
   * skipped, not merged, and a failure drops only this renderable.
   */
  private static void recordSceneAnimable(
      Animable renderable, int cenX, int cenY, int cenZ, int orientation, long uid, int tileX, int tileY) {
    if (renderable == null) return;
    long dedupKey = dedupKey(uid, cenX, cenY, cenZ);
    if (uid != 0) {
      WorldTransform existing = collectingByUid.get(dedupKey);
      if (existing != null) return;
      collectingSeenUids.add(dedupKey);
    }
    try {
      WorldTransform transform;
      if (renderable instanceof Model) {
        Model model = (Model) renderable;
        transform =
            new WorldTransform(
                model,
                cenX,
                cenY,
                cenZ,
                orientation,
                transformKey(model, uid, cenX, cenY, cenZ, orientation),
                1f);
        applyModelScale(transform, model);
        stampEmpsWaterPriority(transform, model, tileX, tileY, uid, 1f);
      } else {
        Model model =
            renderable.getRotatedModel(Model.DEFAULT_POOL, tileX, tileY, uid);
        if (model == null) return;
        // The posed model's height is copied back onto the renderable.
        renderable.modelHeight = model.modelHeight;
        FloatArray verts =
            new FloatArray(TerrainMeshBuilder.FLOATS_PER_VERTEX * Math.max(64, model.triangleCount * 3));
        ModelMeshBuilder.appendModel(
            verts,
            model,
            0,
            0,
            0,
            0,
            0,
            0,
            TerrainRenderer.sharedAtlas(),
            true,
            collectingTexIds);
        int count = verts.size / TerrainMeshBuilder.FLOATS_PER_VERTEX;
        if (count <= 0) return;
        float[] array = new float[verts.size];
        System.arraycopy(verts.items, 0, array, 0, verts.size);
        transform =
            new WorldTransform(
                array,
                count,
                cenX,
                cenY,
                cenZ,
                orientation,
                transformKey(model, uid, cenX, cenY, cenZ, orientation),
                1f);
        applyModelScale(transform, model);
        applyBakedDescriptor(transform, model);
        stampEmpsWaterPriority(transform, model, tileX, tileY, uid, 1f);
      }
      collecting.add(transform);
      if (uid != 0) collectingByUid.put(dedupKey, transform);
    } catch (Throwable ignored) {
      // Skip this renderable for the native pass.
    }
  }

  /** Walk the scene's ground tiles and publish transforms for every object on the drawn planes. */
  public static void publishTransforms(WorldController world, int plane) {
    // Unlike the collection path, this builds a whole snapshot from every tile of the chosen
    // planes, ignoring the horizontal draw bounds, and swaps it in only at the end.
    if (!GraphicsDisplay.glEmpsNative || world == null || world.groundArray == null) return;
    int z1 = clampPlane(plane);
    // The lowest plane is the clamped drawing start height but never above the requested plane,
    // e.g. plane 2 with start height 3 walks only plane 2.
    int z0 = Math.min(z1, clampPlane(world.getDrawingStartHeight()));
    try {
      ArrayList<WorldTransform> list = new ArrayList<>(4096);
      // Duplicates here are judged by the raw uid, so a uid met at a second position in the same
      // walk is dropped.
      HashSet<Long> seenUids = new HashSet<>();
      IntSet texIdSet = new IntSet();
      for (int z = z0; z <= z1 && z < world.groundArray.length; z++) {
        Ground[][] planeGrounds;
        try {
          planeGrounds = world.groundArray[z];
        } catch (ArrayIndexOutOfBoundsException ignored) {
          continue;
        }
        if (planeGrounds == null) continue;
        for (Ground[] row : planeGrounds) {
          if (row == null) continue;
          for (Ground ground : row) {
            if (ground == null) continue;
            int tileX = ground.groundX;
            int tileY = ground.groundY;
            if (ground.solidObjects != null) {
              // Bounded by both the stored count and the array length.
              int count = Math.min(ground.solidObjectCount, ground.solidObjects.length);
              for (int i = 0; i < count; i++) {
                SolidObject solidObject = ground.solidObjects[i];
                if (solidObject == null) continue;
                int px = solidObject.displayX;
                int py = solidObject.displayHeight;
                int pz = solidObject.displayY;
                // With the camera offset on, entities move by whole tiles, baseDX and baseDY times
                // 128 units, and their height is corrected by the terrain height difference
                // between the shifted and the original tile when both tiles lie within 0..104 and
                // the plane is inside the height array; e.g. baseDX 1 and coordX 50 compare the
                // heights at x 51 and x 50.
                if (world.offsetCamera && solidObject.isEntity) {
                  int dx = Client.baseDX * 128;
                  int dz = Client.baseDY * 128;
                  px += dx;
                  pz += dz;
                  int nx = solidObject.coordX + (dx / 128);
                  int nz = solidObject.coordY + (dz / 128);
                  if (world.pixelHeightGroundArray != null
                      && solidObject.plane >= 0
                      && solidObject.plane < world.pixelHeightGroundArray.length
                      && nx >= 0
                      && nz >= 0
                      && nx <= 104
                      && nz <= 104
                      && solidObject.coordX >= 0
                      && solidObject.coordY >= 0
                      && solidObject.coordX <= 104
                      && solidObject.coordY <= 104) {
                    py += world.pixelHeightGroundArray[solidObject.plane][nx][nz]
                        - world.pixelHeightGroundArray[solidObject.plane][solidObject.coordX][
                            solidObject.coordY];
                  }
                }
                // An entity at height exactly -336 inside this fixed rectangle of absolute tile
                // coordinates, base plus tile, is placed at -326 instead.
                if (solidObject.isEntity
                    && py == -336
                    && Client.baseX + tileX >= 3142
                    && Client.baseY + tileY >= 3469
                    && Client.baseX + tileX <= 3187
                    && Client.baseY + tileY <= 3514) {
                  py = -326;
                }
                addTransform(
                    list,
                    seenUids,
                    solidObject.animable,
                    px,
                    py,
                    pz,
                    solidObject.xRotation,
                    solidObject.uid,
                    tileX,
                    tileY,
                    texIdSet);
              }
            }
            // Each wall model uses its own rotation, with the scene's posZ as height and posY as
            // depth.
            if (ground.wallObj != null) {
              WallObject wallObject = ground.wallObj;
              addTransform(
                  list,
                  seenUids,
                  wallObject.wallModel1,
                  wallObject.posX1,
                  wallObject.posZ1,
                  wallObject.posY1,
                  wallObject.xRotation1,
                  wallObject.uid1,
                  tileX,
                  tileY,
                  texIdSet);
              addTransform(
                  list,
                  seenUids,
                  wallObject.wallModel2,
                  wallObject.posX2,
                  wallObject.posZ2,
                  wallObject.posY2,
                  wallObject.xRotation2,
                  wallObject.uid2,
                  tileX,
                  tileY,
                  texIdSet);
            }
            if (ground.wallDecorObj != null) {
              WallObjectDecoration deco = ground.wallDecorObj;
              addTransform(
                  list,
                  seenUids,
                  deco.animable,
                  deco.posX,
                  deco.posZ,
                  deco.posY,
                  deco.xRotation,
                  deco.uid,
                  tileX,
                  tileY,
                  texIdSet);
            }
            // Ground decorations add their extra rotation to the base rotation.
            if (ground.groundDecor != null) {
              GroundDecoration deco = ground.groundDecor;
              addTransform(
                  list,
                  seenUids,
                  deco.decor,
                  deco.posX,
                  deco.posZ,
                  deco.posY,
                  deco.xRotationPlus + deco.xRotation,
                  deco.uid,
                  tileX,
                  tileY,
                  texIdSet);
            }
            // A ground item places up to three models at posZ minus 7, 5 and 3, each also minus
            // extraZ; the first two get uids offset by 2^62 and 2^61 so the raw-uid check keeps
            // all three, e.g. uid 5 gives 5 + 2^62, 5 + 2^61 and 5.
            if (ground.groundItem != null) {
              GroundItem item = ground.groundItem;
              addTransform(
                  list,
                  seenUids,
                  item.animable2,
                  item.posX,
                  item.posZ - 7 - item.extraZ,
                  item.posY,
                  item.xRotation,
                  item.uid + 0x4000000000000000L,
                  tileX,
                  tileY,
                  texIdSet);
              addTransform(
                  list,
                  seenUids,
                  item.animable3,
                  item.posX,
                  item.posZ - 5 - item.extraZ,
                  item.posY,
                  item.xRotation,
                  item.uid + 0x2000000000000000L,
                  tileX,
                  tileY,
                  texIdSet);
              addTransform(
                  list,
                  seenUids,
                  item.animable1,
                  item.posX,
                  item.posZ - 3 - item.extraZ,
                  item.posY,
                  item.xRotation,
                  item.uid,
                  tileX,
                  tileY,
                  texIdSet);
            }
          }
        }
      }
      // The published references are replaced only after the walk finishes, so a throw during the
      // walk leaves the old snapshot in place.
      publishedTexIds = texIdsToArray(texIdSet);
      published = list;
      publishedWaterPriority = buildWaterPriorityList(list);
      lastWaterPriorityCount = publishedWaterPriority.size();
    } catch (Throwable ignored) {
      // Keep the previously published snapshot if the scene walk fails.
    }
  }

  /**
   * Scene-walk counterpart of recordSceneAnimable: a nonzero uid already in seenUids is dropped, a
   * Model is kept by reference, and any other Animable is posed and built now, adding texture ids
   * to trackedTexIds. The constructors here take no transform key or alpha argument.
   */
  private static void addTransform(
      ArrayList<WorldTransform> list,
      HashSet<Long> seenUids,
      Animable renderable,
      int cenX,
      int cenY,
      int cenZ,
      int orientation,
      long uid,
      int tileX,
      int tileY,
      IntSet trackedTexIds) {
    if (renderable == null) return;
    if (uid != 0) {
      if (!seenUids.add(uid)) return;
    }
    try {
      if (renderable instanceof Model) {
        Model model = (Model) renderable;
        WorldTransform transform =
            new WorldTransform(model, cenX, cenY, cenZ, orientation);
        applyModelScale(transform, model);
        stampEmpsWaterPriority(transform, model, tileX, tileY, uid, 1f);
        list.add(transform);
        return;
      }
      Model model = renderable.getRotatedModel(Model.DEFAULT_POOL, tileX, tileY, uid);
      if (model == null) return;
      renderable.modelHeight = model.modelHeight;
      FloatArray verts = new FloatArray(TerrainMeshBuilder.FLOATS_PER_VERTEX * Math.max(64, model.triangleCount * 3));
      ModelMeshBuilder.appendModel(
          verts,
          model,
          0,
          0,
          0,
          0,
          0,
          0,
          TerrainRenderer.sharedAtlas(),
          true,
          trackedTexIds);
      int count = verts.size / TerrainMeshBuilder.FLOATS_PER_VERTEX;
      if (count <= 0) return;
      float[] array = new float[verts.size];
      System.arraycopy(verts.items, 0, array, 0, verts.size);
      WorldTransform transform =
          new WorldTransform(array, count, cenX, cenY, cenZ, orientation);
      applyModelScale(transform, model);
      applyBakedDescriptor(transform, model);
      stampEmpsWaterPriority(transform, model, tileX, tileY, uid, 1f);
      list.add(transform);
    } catch (Throwable ignored) {
      // Skip this renderable for the native pass.
    }
  }

  /**
   * Sorted ascending, so a given set of ids always gives the same array; null or empty gives a
   * zero-length array.
   */
  private static int[] texIdsToArray(IntSet texIdSet) {
    if (texIdSet == null || texIdSet.size == 0) return new int[0];
    int[] array = texIdSet.iterator().toArray().toArray();
    java.util.Arrays.sort(array);
    return array;
  }

  /**
   * Also records source and candidate counts for diagnostics. Below reflection quality 2 the list
   * is always empty, so the water pass draws nothing; candidates past the distance limit of the
   * current quality are counted but not kept.
   */
  private static ArrayList<WorldTransform> buildWaterPriorityList(ArrayList<WorldTransform> transforms) {
    lastWaterPrioritySourceCount = transforms == null ? 0 : transforms.size();
    lastWaterPriorityCandidateCount = 0;
    if (transforms == null || transforms.isEmpty() || Client.waterReflectionQuality < 2) {
      return new ArrayList<>(0);
    }
    ArrayList<WorldTransform> priority = new ArrayList<>(Math.min(transforms.size(), 128));
    for (int i = 0; i < transforms.size(); i++) {
      WorldTransform transform = transforms.get(i);
      if (transform != null && transform.waterPriorityCandidate) lastWaterPriorityCandidateCount++;
      if (isWaterPriorityTransform(transform)) priority.add(transform);
    }
    return priority;
  }

  /** Shadow depth pass: draw the published transforms with the given light matrix. */
  public static void renderShadowDepth(GameRenderShader sh, com.badlogic.gdx.math.Matrix4 sunMat) {
    // Uses the shader as the caller left it: no bind and no GL state change here. ident is passed
    // as the view matrix and sunMat as the projection. The short overload splits by alpha with
    // serviceUploads false, so every multiplier is 1 and only the opaque side is drawn: transient
    // meshes always, cached meshes only when hasTransparency is false.
    if (!GraphicsDisplay.glEmpsNative || sh == null || sunMat == null) return;
    drawTransforms(published, sh, ident, sunMat, null);
  }

  /**
   * Water pass: draws only the published water-priority transforms, unsplit by alpha, with the
   * given clip plane and render type.
   */
  public static void renderForWaterPass(
      com.badlogic.gdx.math.Matrix4 vpRefl,
      float clipX,
      float clipY,
      float clipZ,
      float clipO,
      int renderType) {
    // Draws the filtered water-priority list in a single unsplit pass with blending off;
    // resolveAlpha still advances each fade by one step.
    if (!GraphicsDisplay.glEmpsNative || vpRefl == null) return;
    ArrayList<WorldTransform> list = publishedWaterPriority;
    if (list.isEmpty()) return;

    // Created on first use and shared with render().
    if (shader == null) shader = new GameRenderShader();
    if (!shader.ensureCompiled()) return;
    shader.bind();
    TerrainRenderer.configureScenePass(shader, TerrainRenderer.sharedAtlas(), false);
    shader.setInt("RenderType", renderType);
    shader.setFloat("AlphaCutOff", TerrainRenderer.ALPHA_CUT_WATER_BUFFER);

    Gdx.gl.glEnable(GL30.GL_DEPTH_TEST);
    Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
    Gdx.gl.glDisable(GL20.GL_CULL_FACE);
    Gdx.gl.glDisable(GL20.GL_BLEND);
    IntSet scratch = new IntSet();
    resolveAlpha(list);
    drawTransformsUnsplit(
        list, shader, ident, vpRefl, scratch, true, clipX, clipY, clipZ, clipO);
    // Render type, clip plane and alpha multiplier are reset on the shared shader before
    // returning.
    shader.setInt("RenderType", 0);
    shader.setClipPlane(0, 0, 0, 0);
    shader.setFloat("AlphaMult", 1f);
    Gdx.gl.glDisable(GL30.GL_DEPTH_TEST);
  }

  private static long lastSlowDrawProfileMs;

  /**
   * Nanoseconds to milliseconds, e.g. 1,500,000 gives 1.5.
   */
  private static double ms(long nanos) {
    return nanos / 1e6;
  }

  /**
   * Frames under 40 ms never log, frames of 100 ms or more always log, and frames in between log
   * at most once per 750 ms; e.g. 60 ms frames 300 ms apart log once, then stay quiet until 750 ms
   * after that log.
   */
  private static boolean shouldLogSlowDraw(long total) {
    if (total < 40_000_000L) return false;
    long now = System.currentTimeMillis();
    if (total < 100_000_000L && now - lastSlowDrawProfileMs < 750L) return false;
    lastSlowDrawProfileMs = now;
    return true;
  }

  /**
   * Per-frame draw counters for {@link #render}, plus counters that limit the diagnostic draw
   * summary to a few early frames and then every 100th frame, at most 20 times.
   */
  private static int dcBaked, dcTransient, dcCached;
  private static long dcTransientVerts;
  private static int tick, diagFrames;
  /**
   * Last alpha shown per alphaKey, kept across frames so a fade continues while transforms are
   * rebuilt each frame.
   */
  private static final HashMap<Long, Float> alphaByKey = new HashMap<Long, Float>();

  /**
   * Draws the published snapshot with the main view and projection: binds the shader, services
   * baked uploads, checks the atlas against the snapshot's texture ids, draws an opaque pass and
   * then a transparent pass over the same list, and finally checks the atlas against the ids the
   * cached meshes reported. Returns before binding if the list is empty, the shader does not
   * compile or no view-projection is available. Each stage is timed for the slow-frame log.
   */
  public static void render(Client client) {
    long tTotal = System.nanoTime();
    long tSetup = 0L;
    long tBaked = 0L;
    long tAtlas = 0L;
    long tConfig = 0L;
    long tAlpha = 0L;
    long tOpaque = 0L;
    long tAlphaPass = 0L;
    long tDraw = 0L;
    if (client == null || !GraphicsDisplay.glEmpsNative) return;
    if (Client.worldController == null) return;
    // The volatile reference is read once; a publish during the draw only changes what the next
    // frame sees.
    ArrayList<WorldTransform> list = published;
    if (list.isEmpty()) return;

    long sSetup = System.nanoTime();
    if (shader == null) shader = new GameRenderShader();
    if (!shader.ensureCompiled()) return;
    if (!TerrainRenderer.buildViewProjection(view, proj)) return;
    tSetup += System.nanoTime() - sSetup;

    boolean diag = false;
    // Diagnostic frames are ticks 1, 2, 3 and then every 100th tick until 20 have been logged, the
    // last at tick 1700; tick stops counting after that.
    if (diagFrames < 20) {
      tick++;
      if (tick <= 3 || tick % 100 == 0) {
        diag = true;
        diagFrames++;
      }
    }

    shader.bind();
    long sBaked = System.nanoTime();
    if (bakedAnimEnabled) {
      // init runs once, on the first render with baked animation on; uploads are then processed
      // every frame.
      if (!bakedAnimInit) {
        BakedAnimationCache.init();
        bakedAnimInit = true;
      }
      BakedAnimationCache.processUploads();
    }
    tBaked += System.nanoTime() - sBaked;
    TerrainAtlas atlas = TerrainRenderer.sharedAtlas();
    CachedModelMesh.drainRequestedClear();
    int[] desired = publishedTexIds;
    long sAtlas = System.nanoTime();
    // An empty id array never triggers a rebuild here.
    if (desired.length > 0 && atlas.needsRebuild(desired)) {
      atlas.build(desired);
      // Cached meshes hold atlas coordinates, so drop them after a rebuild.
      CachedModelMesh.clearCacheNow();
    }
    tAtlas += System.nanoTime() - sAtlas;

    long sConfig = System.nanoTime();
    TerrainRenderer.configureScenePass(
        shader, atlas, TerrainRenderer.shadowsReadyForScenePass());
    shader.setFloat("AlphaCutOff", TerrainRenderer.ALPHA_CUT_VISIBLE);
    tConfig += System.nanoTime() - sConfig;

    Gdx.gl.glEnable(GL30.GL_DEPTH_TEST);
    Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
    Gdx.gl.glDisable(GL20.GL_CULL_FACE);
    Gdx.gl.glDisable(GL20.GL_BLEND); // opaque pass

    IntSet usedTextures = new IntSet();
    long sAlpha = System.nanoTime();
    // Fades advance once, before both passes, so the opaque and transparent passes judge each
    // transform by the same alpha.
    resolveAlpha(list);
    tAlpha += System.nanoTime() - sAlpha;

    // Zeroed per frame and incremented inside drawTransforms, so they count both passes.
    dcCached = dcTransient = dcBaked = 0;
    dcTransientVerts = 0;
    long sOpaque = System.nanoTime();
    // Opaque pass: transforms with alphaCurrent of at least 0.999 and, for cached meshes, no
    // transparency are drawn here with depth writes on.
    int drawn = drawTransforms(list, shader, view, proj, usedTextures, false, true);
    tOpaque += System.nanoTime() - sOpaque;

    // Transparent pass: blending on, depth writes off.
    shader.setFloat("AlphaCutOff", TerrainRenderer.ALPHA_CUT_DEFERRED);
    Gdx.gl.glEnable(GL20.GL_BLEND);
    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    Gdx.gl.glDepthMask(false);
    long sAlphaPass = System.nanoTime();
    // The same list again with wantAlphaPass true draws the transparent side in list order,
    // without sorting by depth.
    drawn += drawTransforms(list, shader, view, proj, usedTextures, true, true);
    tAlphaPass += System.nanoTime() - sAlphaPass;
    Gdx.gl.glDepthMask(true);
    Gdx.gl.glDisable(GL20.GL_BLEND);
    // Leaves AlphaMult at 1 for whatever uses the shader next.
    shader.setFloat("AlphaMult", 1f);

    // Rebuild the atlas for textures the cached meshes used during the draw loop;
    // the rebuilt atlas is sampled from the next frame.
    long sDraw = System.nanoTime();
    if (usedTextures.size > 0) {
      int[] used = usedTextures.iterator().toArray().toArray();
      if (atlas.needsRebuild(used)) {
        atlas.build(used);
        CachedModelMesh.clearCacheNow();
      }
    }
    tDraw += System.nanoTime() - sDraw;
    if (diag) {
      System.out.println(
          "[EmpsWorldRenderer] DRAW transforms="
              + list.size()
              + " drawn="
              + drawn
              + " (cached="
              + dcCached
              + " transient="
              + dcTransient
              + " baked="
              + dcBaked
              + " transientVerts="
              + dcTransientVerts
              + ")");
    }
    Gdx.gl.glDisable(GL30.GL_DEPTH_TEST);
    long tTotalNanos = System.nanoTime() - tTotal;
    // dynamicTexIds in the log is the length of the snapshot's sorted texture id array.
    if (shouldLogSlowDraw(tTotalNanos)) {
      System.out.println(String.format(Locale.US,
          "[EmpsDrawSlow] total=%.1fms | setup=%.1f baked=%.1f atlas=%.1f configure=%.1f "
              + "alpha=%.1f opaque=%.1f transparent=%.1f backstop=%.1f | transforms=%d drawn=%d "
              + "cached=%d transient=%d bakedDraw=%d transientVerts=%d dynamicTexIds=%d",
          ms(tTotalNanos), ms(tSetup), ms(tBaked), ms(tAtlas), ms(tConfig), ms(tAlpha), ms(tOpaque),
          ms(tAlphaPass), ms(tDraw), list.size(), drawn, dcCached, dcTransient, dcBaked,
          dcTransientVerts, desired.length));
    }
  }

  /**
   * Draw the transforms. When split by alpha, only transforms whose pass matches
   * {@code wantAlphaPass} are drawn: transparent means {@code alphaMult < 0.999} or, for cached
   * meshes, a mesh with transparency.
   */
  private static int drawTransforms(
      ArrayList<WorldTransform> list,
      GameRenderShader sh,
      com.badlogic.gdx.math.Matrix4 v,
      com.badlogic.gdx.math.Matrix4 p,
      IntSet scratch) {
    // Opaque side only, with serviceUploads false so every alpha multiplier is 1; used by the
    // shadow pass.
    return drawTransforms(list, sh, v, p, scratch, false, false);
  }

  private static int drawTransforms(
      ArrayList<WorldTransform> list,
      GameRenderShader sh,
      com.badlogic.gdx.math.Matrix4 v,
      com.badlogic.gdx.math.Matrix4 p,
      IntSet scratch,
      boolean wantAlphaPass,
      boolean serviceUploads) {
    // Same split, with no clip plane.
    return drawTransforms(list, sh, v, p, scratch, wantAlphaPass, serviceUploads, false, 0f, 0f, 0f, 0f);
  }

  private static int drawTransforms(
      ArrayList<WorldTransform> list,
      GameRenderShader sh,
      com.badlogic.gdx.math.Matrix4 v,
      com.badlogic.gdx.math.Matrix4 p,
      IntSet scratch,
      boolean wantAlphaPass,
      boolean serviceUploads,
      boolean hasClip,
      float clipX,
      float clipY,
      float clipZ,
      float clipO) {
    // Every overload except drawTransformsUnsplit ends here with splitByAlpha true and
    // waterPriorityOnly false.
    return drawTransforms(
        list, sh, v, p, scratch, wantAlphaPass, serviceUploads, true, hasClip, clipX, clipY, clipZ,
        clipO, false);
  }

  /**
   * Draws every transform once whatever its alpha, using alphaCurrent as the multiplier.
   */
  private static int drawTransformsUnsplit(
      ArrayList<WorldTransform> list,
      GameRenderShader sh,
      com.badlogic.gdx.math.Matrix4 v,
      com.badlogic.gdx.math.Matrix4 p,
      IntSet scratch,
      boolean hasClip,
      float clipX,
      float clipY,
      float clipZ,
      float clipO) {
    return drawTransforms(
        list, sh, v, p, scratch, false, true, false, hasClip, clipX, clipY, clipZ, clipO, false);
  }

  /**
   * Returns the number of draws made. Each transform first tries the baked path, then either
   * uploads its own vertex array into the shared transient mesh or renders the model's cached
   * mesh; before each draw it sets AlphaMult, the model-view-projection, the optional clip plane
   * and the normal matrix. serviceUploads only chooses between alphaCurrent and a fixed multiplier
   * of 1.
   */
  private static int drawTransforms(
      ArrayList<WorldTransform> list,
      GameRenderShader sh,
      com.badlogic.gdx.math.Matrix4 v,
      com.badlogic.gdx.math.Matrix4 p,
      IntSet scratch,
      boolean wantAlphaPass,
      boolean serviceUploads,
      boolean splitByAlpha,
      boolean hasClip,
      float clipX,
      float clipY,
      float clipZ,
      float clipO,
      boolean waterPriorityOnly) {
    int n = 0;
    for (int i = 0; i < list.size(); i++) {
      WorldTransform t = list.get(i);
      if (waterPriorityOnly && !isWaterPriorityTransform(t)) continue;
      // E.g. alphaCurrent 0.9995 counts as opaque below and 0.99 as transparent.
      float am = serviceUploads ? t.alphaCurrent : 1f;
      if (bakedAnimEnabled && t.wantsBakedAnimation()) {
        // A baked transform is tried only in the pass its plain path would take: a rest model
        // with transparent faces goes to the transparent pass even at full alpha. In the other
        // pass it falls through to the plain-path checks below, which skip it there as well.
        boolean bakedAlpha = am < 0.999f || (!t.isTransientMesh() && hasPartialFaceAlpha(t.model));
        if (!splitByAlpha || (wantAlphaPass == bakedAlpha)) {
          if (drawBaked(t, sh, v, p, am, hasClip, clipX, clipY, clipZ, clipO)) {
            n++;
            dcBaked++;
            continue;
          }
          // Baked draw failed: reset the baked state before the plain path.
          sh.disableBakedAnimation();
        }
      }

      if (t.isTransientMesh()) {
        boolean opaque = am >= 0.999f;
        if (splitByAlpha && wantAlphaPass != (!opaque)) continue;
        sh.setFloat("AlphaMult", am);
        buildModelMatrix(EmpsWorldRenderer.model, t);
        sh.setMvp(EmpsWorldRenderer.model, v, p);
        if (hasClip) sh.setClipPlane(clipX, clipY, clipZ, clipO);
        applyNormal(sh, t.heading);
        // Grows the shared upload mesh when needed, never shrinks it, before its vertices are
        // replaced.
        ensureTransientMesh(t.localVertexCount);
        transientMesh.setVertices(t.localVertices, 0, t.localVertexCount * TerrainMeshBuilder.FLOATS_PER_VERTEX);
        transientMesh.render(sh.raw(), GL20.GL_TRIANGLES, 0, t.localVertexCount);
        n++;
        dcTransient++;
        dcTransientVerts += t.localVertexCount;
        continue;
      }
      // A null mesh skips the transform; the scratch set gathers texture ids for the atlas check
      // at the end of render().
      CachedModelMesh cm = CachedModelMesh.of(t.model, scratch);
      if (cm == null) continue;
      boolean opaque = am >= 0.999f && !cm.hasTransparency();
      if (splitByAlpha && wantAlphaPass != (!opaque)) continue;
      sh.setFloat("AlphaMult", am);
      buildModelMatrix(EmpsWorldRenderer.model, t);
      sh.setMvp(EmpsWorldRenderer.model, v, p);
      if (hasClip) sh.setClipPlane(clipX, clipY, clipZ, clipO);
      applyNormal(sh, t.heading);
      cm.mesh().render(sh.raw(), GL20.GL_TRIANGLES, 0, cm.vertexCount());
      n++;
      dcCached++;
    }
    return n;
  }

  /**
   * Distance limit in tiles by reflection quality: 32 at 4 and above, 24 at 3, otherwise 16; e.g.
   * a candidate at 20 tiles passes at quality 3 but not at 2.
   */
  private static boolean isWaterPriorityTransform(WorldTransform transform) {
    if (transform == null || !transform.waterPriorityCandidate) return false;
    int quality = Client.waterReflectionQuality;
    int maxDistance = quality >= 4 ? 32 : quality >= 3 ? 24 : 16;
    return transform.waterPriorityDistanceTiles <= maxDistance;
  }

  /**
   * Mark models as water-reflection candidates when they are near the player, large, or have
   * partially transparent faces, keeping the smallest light-offset distance seen for the transform.
   */
  private static void stampEmpsWaterPriority(
      WorldTransform transform, Model model, int tileX, int tileZ, long uid, float alpha) {
    // Without a local player nothing is stamped.
    if (transform == null || model == null || Client.myPlayer == null) return;
    // Nearly transparent models are not candidates.
    if (alpha <= 0.75f) return;
    // The tile comes from the argument or from the world position over 128, e.g. worldX 1600 gives
    // 12.5.
    float sx = tileX != WATER_PRIORITY_NO_TILE ? tileX : transform.worldX * (1f / 128f);
    float sz = tileZ != WATER_PRIORITY_NO_TILE ? tileZ : transform.worldZ * (1f / 128f);
    // Player tile is (x - 6) >> 7, since subtraction binds tighter than the shift; e.g. x 1286
    // gives 10.
    int px = Client.myPlayer.x - 6 >> 7;
    int pz = Client.myPlayer.y - 6 >> 7;
    // Radius and height are a quarter of the model's, at least 16, and the radius grows by a
    // quarter for shadow render types 0 to 2.
    float radius = Math.max(16f, model.modelRadius * 0.25f);
    float height = Math.max(16f, model.modelHeight * 0.25f);
    if (empsShadowRenderType(uid) <= 2) radius *= 1.25f;

    // Near test: squared tile distance to the player, with a wider limit for render classes 0 and 2.
    float nx = sx + radius * (1f / 128f);
    // E.g. tile (12, 10), player tile (10, 10) and radius 20: nx is about 12.16, the squared
    // distance about 4.7, rounding to 5, within either limit.
    float nz = sz + radius * (1f / 128f);
    float nearDx = nx - px;
    float nearDz = nz - pz;
    int renderClass = empsRenderTypeClass(uid);
    // 576 and 64 are 24 and 8 tiles squared.
    int nearLimit = renderClass != 0 && renderClass != 2 ? 64 : 576;
    boolean near = Math.round(nearDx * nearDx + nearDz * nearDz) <= nearLimit;
    // Large needs a radius of at least 126 units, since Math.round(31.5f) is 32.
    boolean large = Math.round(radius * 0.25f) >= 32;
    if (!near && !large && !hasPartialFaceAlpha(model)) return;

    // Measure distance from a point offset along the light direction, scaled by model size.
    float rayHeight = clampFloat(Math.max(radius, height) * (1f / 128f) * 0.5f, 0.5f, 6f);
    float rayX = sx + (1f + EMPS_CAMERA_LIGHT_O_X) * rayHeight;
    float rayZ = sz + (1f + EMPS_CAMERA_LIGHT_O_Z) * rayHeight;
    float lightDx = rayX - px;
    float lightDz = rayZ - pz;
    float distance = (float) Math.sqrt(lightDx * lightDx + lightDz * lightDz);
    // A transform stamped more than once keeps its smallest distance.
    if (transform.waterPriorityCandidate && distance >= transform.waterPriorityDistanceTiles) return;
    transform.waterPriorityCandidate = true;
    transform.waterPriorityDistanceTiles = distance;
    transform.waterPriorityRadiusTiles = rayHeight;
  }

  /**
   * Marks an absent tile coordinate; stampEmpsWaterPriority then derives the tile from the world
   * position.
   */
  private static final int WATER_PRIORITY_NO_TILE = Integer.MIN_VALUE;

  /**
   * Added to 1 to form the X and Z offset factors of the measuring point in
   * stampEmpsWaterPriority.
   */
  private static final float EMPS_CAMERA_LIGHT_O_X = 0.27167f;

  private static final float EMPS_CAMERA_LIGHT_O_Z = 0.58256f;

  /**
   * Object type from ObjectManager mapped through the table: types 0-3 give class 0, 4-8 class 1,
   * 9-21 class 2, 22 class 3 and any other value 4.
   */
  private static int empsRenderTypeClass(long uid) {
    int type = ObjectManager.getObjectType(uid);
    return type >= 0 && type < EMPS_RENDER_TYPE_CLASS.length ? EMPS_RENDER_TYPE_CLASS[type] : 4;
  }

  /**
   * Bits 52 to 55 of the uid, e.g. a uid with 0x3 in those bits gives 3.
   */
  private static int empsShadowRenderType(long uid) {
    return (int) (uid >> 52 & 0xF);
  }

  // Render class per object type; types outside the table map to class 4.
  private static final int[] EMPS_RENDER_TYPE_CLASS =
      new int[] {
        0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3
      };

  /**
   * True when any face alpha lies from 1 to 253; values of 0 or 254 and above, or no alpha array,
   * give false.
   */
  private static boolean hasPartialFaceAlpha(Model model) {
    int[] alpha = model.triangleAlphaValues;
    if (alpha == null) return false;
    for (int i = 0; i < alpha.length; i++) {
      int a = alpha[i];
      if (a > 0 && a < 254) return true;
    }
    return false;
  }

  private static float clampFloat(float value, float min, float max) {
    return value < min ? min : value > max ? max : value;
  }

  /**
   * Attach baked-animation inputs onto {@code t}, held as references to the model's bake fields.
   */
  private static void applyBakedDescriptor(WorldTransform t, Model model) {
    // Without a rest model, or with frame1 below 0, the transform is left without a descriptor and
    // stays on the plain path.
    if (model == null || model.bakeRestModel == null || model.bakeFrame1 < 0) return;
    t.setBakedAnimation(
        model.bakeRestModel, model.bakeModelId, model.bakeFrame1, model.bakeFrame2, model.bakeProgress);
  }

  /**
   * Baked meshes per rest model. {@link #drawBaked} returns {@code false} (caller falls back to the
   * plain path) if the baked frame or mesh isn't ready.
   */
  private static final java.util.IdentityHashMap<Model, Mesh> bakedMeshCache =
      new java.util.IdentityHashMap<Model, Mesh>();

  /**
   * Draws the rest model's baked mesh, posed by the shader from the bake texture rows of frame1
   * and, when usable, frame2 blended by bakedProgress. Returns false without drawing when the rest
   * model is empty, frame1 is not baked yet or the mesh cannot be built; an exception also returns
   * false, and the caller then resets the shader's baked state.
   */
  private static boolean drawBaked(
      WorldTransform t,
      GameRenderShader sh,
      com.badlogic.gdx.math.Matrix4 v,
      com.badlogic.gdx.math.Matrix4 p,
      float am,
      boolean hasClip,
      float clipX,
      float clipY,
      float clipZ,
      float clipO) {
    try {
      Model rm = t.bakedAnimModel;
      if (rm == null || rm.vertexCount <= 0) return false;
      BakedFrame bf1 = BakedAnimationCache.getOrBake(rm, t.bakedModelId, t.bakedFrame1);
      if (bf1 == null || !bf1.ready) return false; // not baked yet → plain path
      int row1 = bf1.row;
      float prog = 0f;
      int row2 = row1;
      // Blending needs a second, different frame with progress above 0 that is ready and in the
      // same bake texture; otherwise row2 stays row1 at progress 0. E.g. frames 3 and 4 on rows 10
      // and 11 of one texture at progress 0.4 blend 40% toward row 11.
      if (t.bakedFrame2 >= 0 && t.bakedFrame2 != t.bakedFrame1 && t.bakedProgress > 0f) {
        BakedFrame bf2 = BakedAnimationCache.getOrBake(rm, t.bakedModelId, t.bakedFrame2);
        if (bf2 == null || !bf2.ready) {
          // Next frame not ready: draw frame1 only.
          prog = 0f;
        } else if (bf2.texture == bf1.texture) {
          row2 = bf2.row;
          prog = t.bakedProgress;
        }
        // bf2 on a different bake texture → frame1 only at progress 0.
      }

      Mesh mesh = bakedMeshOf(rm);
      if (mesh == null) return false;

      sh.setFloat("AlphaMult", am);
      buildModelMatrix(EmpsWorldRenderer.model, t);
      sh.setMvp(EmpsWorldRenderer.model, v, p);
      if (hasClip) sh.setClipPlane(clipX, clipY, clipZ, clipO);
      applyNormal(sh, t.heading);

      // Binds the texture that holds frame1's row; row2 only comes from bf2 when it shares that
      // texture.
      BakedAnimationCache.bindFor(bf1.texture);
      sh.setBakedAnimation(BakedAnimationCache.POSITION_TEX_UNIT, BakedAnimationCache.NORMAL_TEX_UNIT, bf1.row, row2, prog);
      mesh.render(sh.raw(), GL20.GL_TRIANGLES, 0, mesh.getNumVertices());
      // Cleared right after the draw so later plain draws with this shader run without baked
      // state.
      sh.disableBakedAnimation();
      return true;
    } catch (Throwable err) {
      return false;
    }
  }

  /**
   * Built once per rest model instance, matched by identity, and kept until clearBakedMeshes. A
   * model with no baked vertices returns null and is not stored, so it is rebuilt on each attempt.
   */
  private static Mesh bakedMeshOf(Model model) {
    Mesh m = bakedMeshCache.get(model);
    if (m != null) return m;
    FloatArray verts = new FloatArray(TerrainMeshBuilder.FLOATS_PER_VERTEX * Math.max(64, model.triangleCount * 3));
    ModelMeshBuilder.appendModelBaked(verts, model);
    int count = verts.size / TerrainMeshBuilder.FLOATS_PER_VERTEX;
    if (count <= 0) return null;
    float[] array = new float[verts.size];
    System.arraycopy(verts.items, 0, array, 0, verts.size);
    m = TerrainRenderer.newWorldMesh(count);
    m.setVertices(array, 0, array.length);
    bakedMeshCache.put(model, m);
    return m;
  }

  /**
   * Disposes and forgets every cached baked mesh; drawBaked rebuilds them on demand.
   */
  static void clearBakedMeshes() {
    for (Mesh m : bakedMeshCache.values()) {
      if (m != null) m.dispose();
    }
    bakedMeshCache.clear();
  }

  /** Advance each transform's alpha crossfade by one 0.05 step toward {@code alphaTarget}. */
  private static void resolveAlpha(ArrayList<WorldTransform> list) {
    // Clearing the whole map past 32768 keys restarts every fade from 1.
    if (alphaByKey.size() > 32768) alphaByKey.clear();
    for (int i = 0; i < list.size(); i++) {
      WorldTransform t = list.get(i);
      // A transform with alphaKey 0 takes its target at once, with no fade.
      if (t.alphaKey == 0) {
        t.alphaCurrent = t.alphaTarget;
        continue;
      }
      Float prevBoxed = alphaByKey.get(t.alphaKey);
      // A key not seen before starts at 1, so a new object with target 0.3 fades down from full
      // alpha.
      float current = prevBoxed == null ? 1f : prevBoxed;
      float next = current;
      float diff = t.alphaTarget - current;
      if (Math.abs(diff) > 0.001f) {
        // One 0.05 step, clamped so it never overshoots: from 1 toward 0.5 it shows 0.95, 0.90 and
        // so on, reaching 0.5 on the tenth call; within 0.001 of the target it snaps.
        next += diff > 0 ? 0.05f : -0.05f;
        if (diff > 0 && next > t.alphaTarget) next = t.alphaTarget;
        else if (diff < 0 && next < t.alphaTarget) next = t.alphaTarget;
      } else {
        next = t.alphaTarget;
      }
      t.alphaCurrent = next;
      alphaByKey.put(t.alphaKey, next);
    }
  }

  /**
   * Created on first use by render() or renderForWaterPass() and bound there; renderShadowDepth
   * takes its shader from the caller.
   */
  private static GameRenderShader shader;

  // Scratch matrices/mesh reused every frame (no per-draw allocation).
  private static final com.badlogic.gdx.math.Matrix4 view = new com.badlogic.gdx.math.Matrix4();
  private static final com.badlogic.gdx.math.Matrix4 proj = new com.badlogic.gdx.math.Matrix4();
  private static final com.badlogic.gdx.math.Matrix4 model = new com.badlogic.gdx.math.Matrix4();
  private static final com.badlogic.gdx.math.Matrix4 ident = new com.badlogic.gdx.math.Matrix4();
  /**
   * Single upload mesh reused by every transient draw; transientMeshCap is its vertex capacity.
   */
  private static Mesh transientMesh;
  private static int transientMeshCap;

  // Snapshot published each frame (swapped reference; never mutated in place).
  private static volatile ArrayList<WorldTransform> published = new ArrayList<WorldTransform>();
  private static volatile ArrayList<WorldTransform> publishedWaterPriority =
      new ArrayList<WorldTransform>();
  private static volatile int[] publishedTexIds = new int[0];

  /**
   * Transforms collected since beginFrameCollection; copied into a new list on publish and then
   * cleared.
   */
  private static final ArrayList<WorldTransform> collecting = new ArrayList<WorldTransform>(2048);
  private static final HashSet<Long> collectingSeenUids = new HashSet<Long>();

  /** Stable transform key: explicit id when present, otherwise model identity plus placement. */
  private static long transformKey(
      Model model, long uid, int cenX, int cenY, int cenZ, int orientation) {
    // A nonzero uid is the key as it is; otherwise 64-bit FNV-1a-style mixing of identity hash and
    // placement, with 0 remapped to 1, so the result is never 0.
    if (uid != 0) return uid;
    long key = 0xCBF29CE484222325L;
    key = (key ^ System.identityHashCode(model)) * 0x100000001B3L;
    key = (key ^ cenX) * 0x100000001B3L;
    key = (key ^ cenY) * 0x100000001B3L;
    key = (key ^ cenZ) * 0x100000001B3L;
    key = (key ^ orientation) * 0x100000001B3L;
    return key == 0 ? 1 : key;
  }

  /**
   * Same mixing over uid and centre, without orientation; used only to merge repeated records
   * within one frame.
   */
  private static long dedupKey(long uid, int cenX, int cenY, int cenZ) {
    long key = 0xCBF29CE484222325L;
    key = (key ^ uid) * 0x100000001B3L;
    key = (key ^ cenX) * 0x100000001B3L;
    key = (key ^ cenY) * 0x100000001B3L;
    key = (key ^ cenZ) * 0x100000001B3L;
    return key;
  }

  private static void ensureTransientMesh(int verts) {
    // Replaced only when too small, disposing the old mesh; the new capacity is at least 4096
    // vertices, e.g. a 5000-vertex draw on a 4096 mesh gives a 5000 mesh.
    if (transientMesh == null || transientMeshCap < verts) {
      if (transientMesh != null) transientMesh.dispose();
      transientMeshCap = Math.max(verts, 4096);
      transientMesh = TerrainRenderer.newWorldMesh(transientMeshCap);
    }
  }

  private static final com.badlogic.gdx.math.Matrix3 NORMAL_MAT =
      new com.badlogic.gdx.math.Matrix3();

  private static void applyNormal(GameRenderShader sh, int heading) {
    // Heading is taken modulo 2048 and the fixed-point sine and cosine are divided by 65536;
    // heading 0 skips the tables and gives an exact identity.
    int h = heading & 0x7ff;
    float s = h == 0 ? 0f : Rasterizer.SINE[h] / 65536f;
    float c = h == 0 ? 1f : Rasterizer.COSINE[h] / 65536f;
    // Y-axis rotation for the heading.
    NORMAL_MAT.idt();
    // Matrix3 values are column-major, so these set m00 = c, m02 = s, m20 = -s and m22 = c.
    NORMAL_MAT.val[0] = c;
    NORMAL_MAT.val[6] = s;
    NORMAL_MAT.val[2] = -s;
    NORMAL_MAT.val[8] = c;
    sh.setNormalMatrix(NORMAL_MAT);
  }

  /** Model matrix: Y-axis heading rotation with per-axis scale, then world translation. */
  private static void buildModelMatrix(com.badlogic.gdx.math.Matrix4 target, WorldTransform t) {
    // Same heading handling as applyNormal, so positions and normals rotate together; the scale
    // reaches only this matrix, not the normal matrix.
    int h = t.heading & 0x7ff;
    float s = h == 0 ? 0f : Rasterizer.SINE[h] / 65536f;
    float c = h == 0 ? 1f : Rasterizer.COSINE[h] / 65536f;
    float x = t.scaleX;
    float y = t.scaleY;
    float z = t.scaleZ;
    float[] m = target.val;
    // Column-major: rotation times scale fills the upper 3x3 (m00 = c·sx, m02 = s·sz, m20 = -s·sx,
    // m22 = c·sz, m11 = sy) and worldX, worldHeight and worldZ fill the translation column; with
    // heading 0 and unit scale it is a pure translation.
    m[0] = c * x;
    m[4] = 0f;
    m[8] = s * z;
    m[12] = t.worldX;
    m[1] = 0f;
    m[5] = y;
    m[9] = 0f;
    m[13] = t.worldHeight;
    m[2] = -s * x;
    m[6] = 0f;
    m[10] = c * z;
    m[14] = t.worldZ;
    m[3] = 0f;
    m[7] = 0f;
    m[11] = 0f;
    m[15] = 1f;
  }
}
