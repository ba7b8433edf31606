package com.taldafen.client.render.light;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registry for all dynamic world-space lights. Owns their lifecycle, the distance sort around the
 *  player and the active-cap clamp; the list from {@link #snapshotEnabled} feeds
 *  {@link LightSet#rebuildFromManager}. All public methods are synchronized.
 *
 *  <p>Per-light fade-in/out: each {@link LightSource} carries a 0..1 weight that approaches its
 *  on/off target each {@link #updateScene} call, smoothing the pop when a light crosses the cap
 *  window. See {@link LightSource#toGpuArray} for how the fade is baked into the intensities. */
public final class LightManager {
   /** Quality index → dynamic-light slot budget:
    *    - 0 (Off)     → no dynamic lights (sun-only); clears the registry on assignment.
    *    - 1 (Low)     → 10 slots.
    *    - 2 (Medium)  → 24 slots (default).
    *    - 3 (High)    → 64 slots. */
   private static final int[] CAP_BY_QUALITY = { 0, 10, 24, 64 };

   /** Shared instance. */
   private static final LightManager INSTANCE = new LightManager();

   /** Upper bound on the quality index {@link #activeCap} may use; 0 disables dynamic lights. */
   private int capacity = 16;

   /** Index into {@link #CAP_BY_QUALITY}. */
   private int qualityIndex = 2;

   /** Live registry keyed by uid. */
   private final Map<Long, LightSource> byUid = new HashMap<>();
   /** All registered local lights, sorted by distance to the last sort anchor. */
   private final List<LightSource> all = new ArrayList<>();
   /** Cullable entries collected during {@link #updateScene} and removed at its end. */
   private final List<LightSource> toRemove = new ArrayList<>();
   /** The global sun light. */
   private final LightSource sun = new LightSource(LightSource.SUN_UID);

   /** Anchor the registry was last distance-sorted around. Re-sorting happens when the anchor
    *  moves past {@link #RESORT_DRIFT_SQ}. */
   private float lastSortX = Float.NaN, lastSortZ = Float.NaN;

   /** Whether the registry was mutated since the last sort. Set by add/removal and cleared by
    *  `updateScene` after sorting. */
   private boolean resortNeeded = true;

   private LightManager() {
      applyDefaultSun();
   }

   /** Default sun: warm white colour, weak ambient/diffuse/specular, no flicker. */
   private void applyDefaultSun() {
      sun.setColour(1.0f, 0.99215686f, 0.9137255f, 1.0f);
      sun.setAmbient(0.1f, 262144.0f);
      sun.setDiffuse(0.1f, 262144.0f);
      sun.setSpecular(0.1f, 4.0f);
      sun.setFlicker(0.0f);
   }

   public static LightManager instance() { return INSTANCE; }

   // ── config ──────────────────────────────────────────────────────────────────

   /** Sets the capacity; negative values are treated as 0. */
   public synchronized void setCapacity(int capacity) {
      this.capacity = Math.max(0, capacity);
   }
   public synchronized int capacity()            { return capacity; }

   /** Sets the quality band and clears the registry. An index outside {@link #CAP_BY_QUALITY}
    *  clamps to the [0, last] range. */
   public synchronized void setQualityIndex(int idx) {
      qualityIndex = clamp(idx, 0, CAP_BY_QUALITY.length - 1);
      // Every registered light is dropped, so callers must re-add lights through addOrUpdate after
      // a quality change.
      clear();
   }
   /**
    * A capacity of 0 reports tier 0 even when a higher index is stored, which also makes
    * dynamicEnabled false.
    */
   public synchronized int qualityIndex()        { return capacity > 0 ? qualityIndex : 0; }

   /** Effective slot budget: {@link #CAP_BY_QUALITY} at the quality index, with the index
    *  bounded by {@link #capacity}. */
   public synchronized int activeCap() {
      int qMax = CAP_BY_QUALITY.length - 1;
      // Capacity bounds the tier index, not the slot count. With the default capacity 16 and index
      // 2 the budget is 24. Capacity 1 caps the tier at 1, giving 10 slots, and capacity 0 gives 0
      // slots.
      int tier = clamp(qualityIndex, 0, Math.min(qMax, capacity));
      return CAP_BY_QUALITY[tier];
   }

   /** Whether the dynamic-light path is on at all. False on the Off quality tier or with a
    *  capacity of 0. */
   public synchronized boolean dynamicEnabled() { return qualityIndex() > 0; }

   public synchronized void clear() {
      byUid.clear();
      all.clear();
      toRemove.clear();
      resortNeeded = true;
   }

   public synchronized int dynamicCount()                { return all.size(); }

   // ── sun ───────────────────────────────────────────────────────────────────────

   public synchronized LightSource sun() { return sun; }

   /** Moves the sun; a colour of 0 keeps the current colour. */
   public synchronized void updateSun(float x, float h, float z, int colour) {
      sun.setPosition(x, h, z);
      if (colour != 0) sun.setColour(colour, false);
   }

   // ── local lights ──────────────────────────────────────────────────────────────

   /** Adds or updates a local light keyed by {@code uid}. Returns {@code null} when dynamic
    *  lights are disabled. New entries start invisible (`fade = 0`) and fade in on the next
    *  `updateScene` walks if they rank inside the cap window. A colour of 0 keeps the current
    *  colour. */
   public synchronized LightSource addOrUpdate(long uid, float x, float h, float z, int colour) {
      // When disabled, no entry is created, so a later enable starts from an empty registry.
      if (!dynamicEnabled()) return null;
      LightSource ls = byUid.get(uid);
      if (ls == null) {
         ls = new LightSource(uid);
         byUid.put(uid, ls);
         // The new light is appended unsorted and only gets its rank on the next updateScene.
         all.add(ls);
         resortNeeded = true;
      }
      // An entry still fading out after remove() is taken back instead of being pruned.
      ls.cancelRemoval();
      ls.setPosition(x, h, z);
      if (colour != 0) ls.setColour(colour, false);
      return ls;
   }

   /** Marks a light for removal. It fades out in {@link #updateScene} and is pruned once the
    *  fade reaches 0, unless {@link #addOrUpdate} adds it again first; harmless to call for
    *  unknown uids. */
   public synchronized void remove(long uid) {
      LightSource ls = byUid.get(uid);
      if (ls != null) ls.requestRemoval();
   }

   // ── per-frame update ──────────────────────────────────────────────────────────

   /** Steps every light's fade and prunes fully faded removed lights.
    *
    *  <p>Re-sorts {@link #all} by distance to `(playerX, playerH, playerZ)` when the registry
    *  changed or the player has drifted past {@link #RESORT_DRIFT_SQ} (on the XZ plane) from the
    *  previous sort anchor. Lights whose rank starts inside the active cap fade in, the rest fade
    *  out. */
   public synchronized void updateScene(float playerX, float playerH, float playerZ, float fadePerFrame) {
      // A NaN anchor forces the first sort. The drift test uses XZ only, so 64 means re-sorting
      // once the player moves more than 8 units horizontally.
      if (resortNeeded || Float.isNaN(lastSortX) || sq(playerX - lastSortX) + sq(playerZ - lastSortZ) > RESORT_DRIFT_SQ) {
         lastSortX = playerX;
         lastSortZ = playerZ;
         // The sort key is full 3D distance, including height, although only XZ drift triggers a
         // re-sort.
         all.sort((left, right) -> {
            double da = left.distanceSquaredTo(playerX, playerH, playerZ);
            double db = right.distanceSquaredTo(playerX, playerH, playerZ);
            return da < db ? -1 : da > db ? 1 : 0;
         });
         resortNeeded = false;
      }
      int cap = activeCap();
      int candidates = 0;
      for (int i = 0; i < all.size(); ++i) {
         LightSource ls = all.get(i);
         // Cullable lights are skipped before the budget is counted, so they never take a slot.
         if (ls.isCullable()) {
            toRemove.add(ls);
            continue; // drained below
         }
         // Rank is tested before this light's slots are added, so the last light admitted may
         // overshoot the cap. At 4 slots each, cap 10 admits 3 lights (12 slots), cap 24 admits 6
         // and cap 64 admits 16.
         boolean visibleRank = candidates < cap;
         candidates += ls.slotCount();
         // Removed lights still fade toward 0 here even inside the window, because stepFade
         // targets 0 for them.
         ls.stepFade(visibleRank, fadePerFrame);
      }
      if (!toRemove.isEmpty()) {
         for (int i = 0; i < toRemove.size(); ++i) {
            LightSource dead = toRemove.get(i);
            byUid.remove(dead.uid);
            // List removal matches by uid through LightSource.equals.
            all.remove(dead);
         }
         toRemove.clear();
         // Removal does not reorder the survivors, but the flag still forces a sort on the next
         // call.
         resortNeeded = true;
      }
   }

   /** Returns the non-cullable lights in sorted order until the active cap's slot budget is
    *  used up, suitable for handing to {@link LightSet#rebuildFromManager}. The sun is not
    *  included.
    *
    *  <p>Allocates a new {@link ArrayList} per call.
    *
    *  <p>Includes entries with fade 0; their baked intensities are 0. */
   public synchronized List<LightSource> snapshotEnabled() {
      int cap = activeCap();
      List<LightSource> out = new ArrayList<>(Math.min(cap, all.size()) + 1);
      int slotBudget = 0;

      // Uses the same budget rule as updateScene, so with an unchanged list the snapshot is
      // exactly the set ranked inside the window.
      for (int i = 0; i < all.size() && slotBudget < cap; ++i) {
         LightSource ls = all.get(i);
         if (ls.isCullable()) continue;
         out.add(ls);
         slotBudget += ls.slotCount();
      }

      return out;
   }

   // ── helpers ───────────────────────────────────────────────────────────────────

   private static int   clamp(int v, int lo, int hi)         { return v < lo ? lo : (v > hi ? hi : v); }
   private static float sq(float v)                          { return v * v; }

   /** Squared XZ drift from the last sort anchor that triggers a re-sort. */
   private static final float RESORT_DRIFT_SQ = 64f;
}
