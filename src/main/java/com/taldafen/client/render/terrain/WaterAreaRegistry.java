/*
 * Records map tiles whose overlay id is in a fixed water set and groups them into surfaces, each
 * tied to one tuning profile. A static block fills that id set and then sets each shared profile's
 * material and floor fields after construction. Region decoding calls flagOverlayTile once per
 * tile; rebuildSurfaces then turns the flagged tiles into surfaces per 8x8 chunk, overlay and
 * profile, which surfaces() and hasVisibleWater expose. profileFor chooses a profile through an
 * ordered chain of rectangle and overlay-id tests, where the first match wins. Separate static
 * counters collect overlay scan statistics that scanDiag summarizes.
 */
package com.taldafen.client.render.terrain;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flagged-tile water registry: records tiles whose overlay id is a water
 * overlay and groups them into surfaces with per-area water profiles.
 */
public final class WaterAreaRegistry {

    /**
     * Returned unchanged by defaultWaterFloorTexture; the same value is also passed as
     * floorReplacementTexture to several profiles in the static block.
     */
    private static final int DEFAULT_WATER_FLOOR_TEXTURE = 512;

    /**
     * Default texture used to stand in for water on terrain.
     */
    public static int defaultWaterFloorTexture() {
        return DEFAULT_WATER_FLOOR_TEXTURE;
    }

    /**
     * Filled once in the static block and only read after that, through isWaterOverlay.
     */
    private static final Set<Integer> WATER_OVERLAY_IDS = new HashSet<>();
    /**
     * Sets the four mutable material fields that the WaterProfile constructor leaves at their
     * defaults; the static block calls it once for each of the 33 profiles.
     */
    private static void material(WaterProfile profile, int surfaceColorOverride, int waterAlpha, int floorReplacementTexture, int floorColor) {
        profile.surfaceColorOverride = surfaceColorOverride;
        profile.waterAlpha = waterAlpha;
        profile.floorReplacementTexture = floorReplacementTexture;
        profile.floorColor = floorColor;
    }

    /**
     * Overwrites the floorHeightStrength that the constructor derived from foamDepth. The static
     * block calls this for all 33 profiles, so none of them keeps the derived value.
     */
    private static void terrain(WaterProfile profile, float floorHeightStrength, float floorHeightFalloff) {
        profile.floorHeightStrength = floorHeightStrength;
        profile.floorHeightFalloff = floorHeightFalloff;
    }

    /**
     * Arguments follow the constructor order: linearWaveClock, waveStrength, waveSpeed,
     * fresnelWeight, reflectionDither, waterBrightness, lowLightBoost, waveMovementType, waveU,
     * waveV, foamDepth, heightOffset, heightSampleRadius, heightBoost. Each construction takes the
     * next profileId, so these get consecutive ids in declaration order. Profiles built with
     * identical arguments, such as PROFILE_1 and PROFILE_4, still differ in profileId and
     * therefore form separate surfaces.
     */
    private static final WaterProfile PROFILE_1 = new WaterProfile(true, 6.4f, 51.2f, 0.30f, 0.02f, 1.00f, false, 0f, 0f, -0.1f, 72.0f, -16, 1, 150.0f);
    private static final WaterProfile PROFILE_2 = new WaterProfile(true, 6.4f, 51.2f, 0.30f, 0.02f, 1.00f, false, 0f, 0f, -0.1f, 72.0f, -5, 1, 150.0f);
    private static final WaterProfile PROFILE_3 = new WaterProfile(true, 6.4f, 51.2f, 0.30f, 0.02f, 1.00f, false, 0f, 0f, -0.1f, 72.0f, -2, 1, 0.0f);
    private static final WaterProfile PROFILE_4 = new WaterProfile(true, 6.4f, 51.2f, 0.30f, 0.02f, 1.00f, false, 0f, 0f, -0.1f, 72.0f, -16, 1, 150.0f);
    private static final WaterProfile PROFILE_5 = new WaterProfile(true, 6.4f, 51.2f, 0.30f, 0.02f, 1.00f, false, 0f, 0f, -0.1f, 72.0f, 24, 1, 150.0f);
    private static final WaterProfile PROFILE_6 = new WaterProfile(true, 16f, 128f, 0.0f, -1.0f, 0.3f, true, 0.0f, 0.15f, 0.0f, 94.0f, 30, 1, 64.0f);
    private static final WaterProfile PROFILE_7 = new WaterProfile(true, 16f, 128f, 0.0f, -1.0f, 1.3f, false, 0.0f, 0.15f, 0.0f, 64.0f, 10, 0, 64.0f);
    private static final WaterProfile PROFILE_8 = new WaterProfile(true, 1.6f, 12.8f, 0.0f, -1.0f, 1.3f, false, 1.0f, 0.05f, 0.015f, 64.0f, -84, 0, 0.0f);
    private static final WaterProfile PROFILE_9 = new WaterProfile(true, 16f, 128f, 0.0f, -1.0f, 1.3f, false, 0.0f, 0.15f, 0.0f, 64.0f, 0, 0, 64.0f);
    private static final WaterProfile PROFILE_10 = new WaterProfile(true, 0f, 128f, 0.0f, -1.0f, 0.22500001f, true, 0.0f, 0.15f, 0.0f, 94.0f, 15, 1, 64.0f);
    private static final WaterProfile PROFILE_11 = new WaterProfile(true, 0f, 128f, 0.0f, -1.0f, 0.3f, true, 0.0f, 0.15f, 0.0f, 64.0f, 0, 1, 800.0f);
    private static final WaterProfile PROFILE_12 = new WaterProfile(true, 0f, 128f, 0.0f, -1.0f, 0.3f, true, 0.0f, 0.15f, 0.0f, 64.0f, 15, 1, 64.0f);
    private static final WaterProfile PROFILE_13 = new WaterProfile(true, 16f, 128f, 0.0f, -1.0f, 1.3f, false, 0.0f, 0.15f, 0.0f, 64.0f, 40, 0, 64.0f);
    private static final WaterProfile PROFILE_14 = new WaterProfile(true, 19.2f, 128f, 0.0f, -1.0f, 0.625f, false, 0.0f, 0.15f, 0.0f, 64.0f, -300, 0, 64.0f);
    private static final WaterProfile PROFILE_15 = new WaterProfile(true, 3.2f, 25.6f, 0.0f, -1.0f, 1.3f, false, 1.0f, 0.1f, 0.0f, 64.0f, 0, 0, 64.0f);
    private static final WaterProfile PROFILE_16 = new WaterProfile(true, 16f, 1024f, 0.0f, -1.0f, 1.3f, false, 0.0f, 0.15f, 0.0f, 64.0f, -60, 0, 64.0f);
    private static final WaterProfile PROFILE_17 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 1.0f, 0.5f, -0.25f, 94.0f, 40, 1, 32.0f);
    private static final WaterProfile PROFILE_18 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 0.0f, 0.0f, -0.25f, 94.0f, 0, 1, 64.0f);
    private static final WaterProfile PROFILE_19 = new WaterProfile(true, 16f, 256f, 0.50f, 0.01f, 1.0f, false, 0.0f, 0.0f, -0.25f, 94.0f, -30, 2, 64.0f);
    private static final WaterProfile PROFILE_20 = new WaterProfile(false, 3.2f, 51.2f, 0.50f, 0.01f, 1.0f, false, 0.0f, 0.10f, 0.1f, 94.0f, -4, 1, 512.0f);
    private static final WaterProfile PROFILE_21 = new WaterProfile(false, 0f, 51.2f, 0.50f, 0.01f, 1.0f, false, 0.0f, 0.10f, 0.1f, 94.0f, -16, 1, 0.0f);
    private static final WaterProfile PROFILE_22 = new WaterProfile(true, 16f, 256f, 0.50f, 0.015f, 0.8f, false, 0f, 0f, -0.25f, 94.0f, 0, 1, 256.0f);
    private static final WaterProfile PROFILE_23 = new WaterProfile(true, 4.8f, 38.4f, 0.50f, 0.01f, 1.0f, false, 0f, -0.075f, 0f, 65.0f, -30, 1, 64.0f);
    private static final WaterProfile PROFILE_24 = new WaterProfile(true, 4.8f, 38.4f, 0.50f, 0.01f, 1.0f, false, 0f, -0.075f, 0f, 94.0f, 40, 1, 64.0f);
    private static final WaterProfile PROFILE_25 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 1.0f, 0.5f, -0.25f, 94.0f, 0, 1, 64.0f);
    private static final WaterProfile PROFILE_26 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 1.0f, 0.5f, -0.25f, 94.0f, 0, 1, 64.0f);
    private static final WaterProfile PROFILE_27 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 1.0f, 0.5f, -0.25f, 94.0f, 0, 1, 64.0f);
    private static final WaterProfile PROFILE_28 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 1.0f, 0.5f, -0.25f, 94.0f, 50, 1, 64.0f);
    private static final WaterProfile PROFILE_29 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 1.0f, 0.5f, -0.25f, 94.0f, 0, 1, 64.0f);
    private static final WaterProfile PROFILE_30 = new WaterProfile(true, 16f, 128f, 0.50f, 0.01f, 1.0f, false, 1.0f, 0.5f, -0.25f, 94.0f, 12, 1, 128.0f);
    private static final WaterProfile PROFILE_31 = new WaterProfile(true, 16f, 256f, 0.50f, 0.01f, 1.0f, false, 0f, 0f, -0.25f, 94.0f, 0, 1, 64.0f);
    private static final WaterProfile PROFILE_32 = new WaterProfile(true, 3.2f, 25.6f, 0.50f, 0.01f, 1.5f, false, 0f, 0f, -0.25f, 94.0f, -89, 1, 64.0f);
    private static final WaterProfile PROFILE_33 = new WaterProfile(true, 6.4f, 51.2f, 0.50f, 0.01f, 1.5f, false, 0f, 0f, -0.25f, 94.0f, 4, 1, 64.0f);

    // Diagnostic-only counters.
    private static long scannedOverlayTiles;
    /**
     * Counts the calls to noteOverlayScanned that were flagged as water render rows.
     */
    private static long waterTexMatches;
    /**
     * Stays -1 until the first water render row is noted; after that it holds that row's texture
     * id, whatever its value.
     */
    private static int lastWaterTex = -1;
    /**
     * Keys pack the overlay id in the high 16 bits and the texture id in the low 16 bits; values
     * count how often each pair was seen.
     */
    private static final java.util.Map<Integer, Integer> nonWaterTexFreq =
            new java.util.concurrent.ConcurrentHashMap<Integer, Integer>();

    static {
        // Every id in this list is treated as water by isWaterOverlay, flagOverlayTile and
        // profileFor; any other id, including 0, is not water.
        for (int id : new int[] {
                669, 651, 174, 61, 31, 1096, 1, 24, 25, 137, 138, 336, 598, 638, 639, 650, 668, 670, 671,
                701, 763, 781, 782, 786, 895, 896
        }) {
            WATER_OVERLAY_IDS.add(id);
        }

        // Each profile receives exactly one material call: surface color override, water alpha,
        // floor replacement texture and floor color, in that order.
        material(PROFILE_1, -1, 140, 519, 5985322);
        material(PROFILE_2, -1, 140, 519, 5985322);
        material(PROFILE_3, -1, 255, 613, 11774351);
        material(PROFILE_4, -1, 140, 519, 5985322);
        material(PROFILE_5, -1, 140, 626, 4802114);
        material(PROFILE_6, 16777215, 255, 400, 3024928);
        material(PROFILE_7, 16777215, 255, 400, 3024928);
        material(PROFILE_8, 16777215, 200, 400, 3024928);
        material(PROFILE_9, 16777215, 255, 400, 3024928);
        material(PROFILE_10, -1, 255, 400, 3024928);
        material(PROFILE_11, 16777215, 255, 1389, 3024928);
        material(PROFILE_12, -1, 255, 400, 3024928);
        material(PROFILE_13, 16777215, 255, 400, 3024928);
        material(PROFILE_14, 12804865, 255, 99, 3024928);
        material(PROFILE_15, 16777215, 255, 400, 3024928);
        material(PROFILE_16, 16777215, 255, 400, 3024928);
        material(PROFILE_17, -1, 100, 524, 12895949);
        material(PROFILE_18, -1, 100, 512, 6373407);
        material(PROFILE_19, -1, 100, 512, 6373407);
        material(PROFILE_20, -1, 100, 512, 6373407);
        material(PROFILE_21, -1, 100, 512, 6373407);
        material(PROFILE_22, -1, 140, 512, 4734248);
        material(PROFILE_23, -1, 250, 626, 4143674);
        material(PROFILE_24, -1, 220, 626, 4143674);
        material(PROFILE_25, -1, 100, 512, 6373407);
        material(PROFILE_26, -1, 100, 512, 6373407);
        material(PROFILE_27, -1, 120, 512, 6373407);
        material(PROFILE_28, -1, 170, 400, 3619124);
        material(PROFILE_29, -1, 100, 512, 6373407);
        material(PROFILE_30, -1, 100, 512, 6373407);
        material(PROFILE_31, -1, 100, 512, 6373407);
        material(PROFILE_32, 7869959, 255, 400, 5525045);
        material(PROFILE_33, 7869959, 255, 400, 5525045);

        // Floor strength and falloff for each profile, applied after construction so they replace
        // the constructor's foamDepth-derived strength.
        terrain(PROFILE_1, 8.0f, 4.0f);
        terrain(PROFILE_2, 8.0f, 8.0f);
        terrain(PROFILE_3, 8.0f, 5.0f);
        terrain(PROFILE_4, 8.0f, 4.0f);
        terrain(PROFILE_5, 8.0f, 8.0f);
        terrain(PROFILE_6, 30.0f, 4.0f);
        terrain(PROFILE_7, 0.0f, 4.0f);
        terrain(PROFILE_8, 0.0f, 5.0f);
        terrain(PROFILE_9, 0.0f, 4.0f);
        terrain(PROFILE_10, 30.0f, 4.0f);
        terrain(PROFILE_11, 100.0f, 4.0f);
        terrain(PROFILE_12, 20.0f, 4.0f);
        terrain(PROFILE_13, 0.0f, 4.0f);
        terrain(PROFILE_14, 0.0f, 4.0f);
        terrain(PROFILE_15, 0.0f, 4.0f);
        terrain(PROFILE_16, 0.0f, 4.0f);
        terrain(PROFILE_17, 30.0f, 4.0f);
        terrain(PROFILE_18, 30.0f, 5.0f);
        terrain(PROFILE_19, 30.0f, 32.0f);
        terrain(PROFILE_20, 30.0f, 6.0f);
        terrain(PROFILE_21, 0.0f, 5.0f);
        terrain(PROFILE_22, 30.0f, 5.0f);
        terrain(PROFILE_23, 1.0f, 5.0f);
        terrain(PROFILE_24, 30.0f, 5.0f);
        terrain(PROFILE_25, 30.0f, 5.0f);
        terrain(PROFILE_26, 30.0f, 5.0f);
        terrain(PROFILE_27, 30.0f, 5.0f);
        terrain(PROFILE_28, 30.0f, 5.0f);
        terrain(PROFILE_29, 50.0f, 5.0f);
        terrain(PROFILE_30, 30.0f, 5.0f);
        terrain(PROFILE_31, 20.0f, 5.0f);
        terrain(PROFILE_32, 50.0f, 5.0f);
        terrain(PROFILE_33, 30.0f, 5.0f);
    }

    /**
     * Is the supplied overlay id a water overlay?
     */
    public static boolean isWaterOverlay(int overlayId) {
        // A plain set lookup; this is the only test flagOverlayTile and profileFor apply to an id
        // before accepting it.
        return WATER_OVERLAY_IDS.contains(overlayId);
    }

    /**
     * Diagnostic hook for every scanned overlay tile. Textured tiles that are
     * not water render rows are counted per (overlay, texture) pair.
     */
    public static void noteOverlayScanned(int overlayId, int textureId, boolean isWaterRenderRow) {
        // Counts every call, whether or not the tile is water or textured.
        scannedOverlayTiles++;
        if (isWaterRenderRow) {
            waterTexMatches++;
            // Only the most recent water texture is kept, not a history of them.
            lastWaterTex = textureId;
        } else if (textureId > 0) {
            // Group the keys by overlay byte too — pack (overlayId << 16 | tex).
            int key = ((overlayId & 0xFFFF) << 16) | (textureId & 0xFFFF);
            // A pair seen for the first time starts at 1; each later sighting adds one to the
            // stored count.
            Integer prev = nonWaterTexFreq.get(key);
            nonWaterTexFreq.put(key, (prev == null ? 1 : prev + 1));
        }
    }

    /**
     * Diagnostic summary of the overlay scan counters and the most frequent
     * non-water textured overlay.
     */
    public static String scanDiag() {
        // The sentinels -1 and 0 mean any entry with a count of at least 1 replaces them. With
        // equal counts, the entry met first in map iteration order is kept.
        int topTex = -1;
        int topCount = 0;
        for (Map.Entry<Integer, Integer> e : nonWaterTexFreq.entrySet()) {
            if (e.getValue() > topCount) {
                topCount = e.getValue();
                topTex = e.getKey();
            }
        }
        // Unpacks the key written in noteOverlayScanned: key 43843589 prints as byte=669,tex=5.
        String topDesc = topTex < 0 ? "none" : (
                "byte="   + (topTex >>> 16)
                        + ",tex=" + (topTex & 0xFFFF)
                        + ",count=" + topCount);
        return "scannedOverlayTiles=" + scannedOverlayTiles
                + " waterTexMatches="  + waterTexMatches
                + " lastWaterTex="     + lastWaterTex
                + " topNonWaterTexturedOverlay(" + topDesc + ")";
    }

    // ---- Internals --------------------------------------------------------

    private final Map<Long, WaterTile> flaggedTiles = new ConcurrentHashMap<>();
    /**
     * Keyed by chunkKey. Only rebuildSurfaces fills it, and only rebuildSurfaces and clear empty
     * it.
     */
    private final Map<Long, WaterSurface> surfaces = new ConcurrentHashMap<>();

    /**
     * Record a tile from a region overlay decode. Only tiles whose overlay id
     * is a water overlay are flagged.
     */
    public void flagOverlayTile(int plane, int tileX, int tileY, int overlayId, int areaColor) {
        // Non-water tiles are never stored, so rebuildSurfaces sees only tiles that passed this
        // test.
        if (!isWaterOverlay(overlayId)) {
            return;
        }
        // A later decode of the same plane and tile position replaces the earlier overlay and
        // color.
        flaggedTiles.put(tileKey(plane, tileX, tileY), new WaterTile(overlayId, areaColor));
    }

    public int flaggedCellCount() {
        // Counts distinct flagged tile positions, not surfaces.
        return flaggedTiles.size();
    }

    /**
     * Map a world (x,y) cell + overlay byte to a wave profile, or {@code null} if the
     * overlay is not a water overlay.
     */
    public WaterProfile profileFor(int worldX, int worldY, int overlayId) {
        // Returns null for overlay 0 and for any id outside the water set.
        if (overlayId == 0 || !isWaterOverlay(overlayId)) {
            return null;
        }
        int x = worldX;
        int y = worldY;
        int oid = overlayId;
        // Area-specific profiles take precedence over the per-overlay defaults.
        if (x >= 3158 && y >= 3160 && x <= 3240 && y <= 3200) return PROFILE_1;
        if (x >= 2432 && y >= 10110 && x <= 2561 && y <=10177) return PROFILE_23;
        if (x >= 2888 && y >= 4425  && x <= 2940 && y <= 4475) return PROFILE_24;
        if (x >= 2942 && y >= 3310  && x <= 3008 && y <= 3370) return PROFILE_19;
        if (x >= 2985 && y >= 3375  && x <= 3025 && y <= 3388) return PROFILE_20;
        if (x >= 2828 && y >= 3439  && x <= 2833 && y <= 3448) return PROFILE_21;
        if (x >= 2880 && y >= 3146  && x <= 2896 && y <= 3162) return PROFILE_20;

        // This rectangle lies inside the PROFILE_28 rectangle below, so it takes the inner tiles
        // first and PROFILE_28 gets the rest of that box.
        if (x >= 1740 && y >= 5275  && x <= 1760 && y <= 5295) return PROFILE_8;
        // This box lies inside the PROFILE_13 box below, one tile smaller on each side, so
        // PROFILE_13 receives only that outer one-tile ring.
        if (x >= 3088 && y >= 3917  && x <= 3122 && y <=3949)  return PROFILE_16;
        if (x >= 2830 && y >= 5885  && x <= 2930 && y <= 5960) return PROFILE_9;

        if (x >= 1707 && y >= 5227  && x <= 1793 && y <= 5378) return PROFILE_28;
        if ((x >= 2049 && y >= 5630  && x <= 2105 && y <=5685 ) ||
                (x >= 2380  && y >= 5185  && x <= 2560 && y <= 5250))  return PROFILE_10;
        if (x >= 2367 && y >= 5050  && x <= 2545 && y <= 5190)  return PROFILE_12;
        if (x >= 3087 && y >= 3916  && x <= 3123 && y <= 3950)  return PROFILE_13;
        if (x >= 2733 && y >= 9528  && x <= 2824 && y <= 9620)  return PROFILE_14;
        // Overlay 31 outside this box falls through to PROFILE_6 further down.
        if (oid == 31  && x >= 2060 && y >= 3150 && x <= 2870 && y <= 3200) return PROFILE_11;
        if (oid == 1096 && x >= 3330 && y >= 3920  && x <= 3390 && y <= 3980) return PROFILE_15;

        // Splits overlay 651 by y alone: (3000, 6000) gives PROFILE_5, while (3000, 5999) gives
        // PROFILE_4.
        if (oid == 651 && y >= 6000) return PROFILE_5;
        if (oid == 651) return PROFILE_4;
        if (oid == 668) return PROFILE_2;
        if (oid == 598) return PROFILE_3;

        if (oid == 174)  return  PROFILE_17;

        if ((oid == 61 || oid == 31 )) return PROFILE_6;

        if (oid == 1096) return PROFILE_7;

        // Every overlay-670 tile returns inside this block, so no later rule sees id 670.
        if (oid == 670) {
            if (x >= 2436 && y >= 4873 && x <= 2488 && y <= 4923) return PROFILE_32;
            return PROFILE_33;
        }

        if (oid == 669 && x >= 3580 && y >= 5060 && x <= 3710 && y <= 5190) return PROFILE_22;
        // Overlay 669 at (2800, 3010) matches here and gets PROFILE_30, even though it also lies
        // inside the PROFILE_29 rectangle below.
        if (oid == 669 && x >= 2760 && y >= 3006 && x <= 2815 && y<= 3036) return PROFILE_30;
        if (oid == 669 && ((x  >= 3250 && y >= 2754 && x <= 3300 && y <= 2920) || (x >= 3250 && y >= 2900 && x <= 3400 && y <= 3140))) return PROFILE_26;
        if (oid == 669 && x >= 3350 && y >= 3200 && x <= 3440 && y <= 3500) return PROFILE_27;
        // No overlay test here: any water overlay that reaches this line inside the box gets
        // PROFILE_29. For example, overlay 1 at (2800, 3000) does.
        if (x >= 2785  && y >= 2935 && x <= 2950 && y <= 3115) return PROFILE_29;
        if (oid == 669 && ((x >= 3080 && y >= 3382 && x<= 3140 && y <= 3560)
                || (x >= 3100 && y >= 3310 && x <= 3230 && y <= 3400)
                || (x >= 3210 && y >= 3200 && x <= 3272 && y <= 3320)
                || (x >= 3250 && y >= 3155 && x <= 3272 && y <= 3200))) return PROFILE_25;
        // Like PROFILE_29 above, this applies to any remaining water overlay inside the box.
        if ((x >= 2875 && y >= 9339 && x<= 2945 && y <= 9407)) return PROFILE_31;

        // Fallback for every water tile that no earlier rule matched.
        return PROFILE_18;
    }

    /**
     * Rebuild surfaces from currently flagged tiles. Tiles are grouped by 8x8 chunk
     * AND overlay id AND profile id so sea patches with different shader tuning stay separate.
     */
    public void rebuildSurfaces(int originTileX, int originTileY) {
        // Cleared first so that surfaces from an earlier origin or from removed tiles do not
        // survive the rebuild; with no flagged tiles the map stays empty.
        surfaces.clear();
        if (flaggedTiles.isEmpty()) {
            return;
        }

        for (Map.Entry<Long, WaterTile> entry : flaggedTiles.entrySet()) {
            long key = entry.getKey();
            WaterTile tile = entry.getValue();
            int overlayId = tile.overlayId;
            int plane = planeOf(key);
            int tileX = tileXOf(key);
            int tileY = tileYOf(key);
            // profileFor needs world coordinates, while the surface grouping below keeps using the
            // local tile coordinates stored in the key.
            int worldX = originTileX + tileX;
            int worldY = originTileY + tileY;
            WaterProfile profile = profileFor(worldX, worldY, overlayId);
            if (profile == null) {
                continue;
            }
            // A shift by 3 groups tiles into 8x8 chunks: local tileX 21 becomes chunk 2, whose
            // surface starts at tile 16.
            int chunkX = tileX >> 3;
            int chunkY = tileY >> 3;
            // Because profileId is part of the key, a chunk that crosses a rectangle border is
            // split into one surface per profile.
            long surfaceKey = chunkKey(plane, chunkX, chunkY, overlayId, profile.profileId);
            WaterSurface surface = surfaces.get(surfaceKey);
            if (surface == null) {
                // The surface takes the area color of whichever of its tiles is met first; map
                // iteration order decides which tile that is.
                surface = new WaterSurface(plane, chunkX << 3, chunkY << 3, overlayId, tile.areaColor, profile);
                surfaces.put(surfaceKey, surface);
            }

            // Local, not world, coordinates are passed on, matching the chunk origin given to the
            // constructor.
            surface.addTile(tileX, tileY);
        }
    }

    public Collection<WaterSurface> surfaces() {
        // A read-only view backed by the live map, so it reflects later rebuilds and clears.
        return Collections.unmodifiableCollection(surfaces.values());
    }

    public boolean hasVisibleWater() {
        // Changes only through rebuildSurfaces or clear; flagging tiles alone does not make this
        // true.
        return !surfaces.isEmpty();
    }

    /**
     * Empties both maps; hasVisibleWater is false until tiles are flagged and rebuildSurfaces is
     * called again.
     */
    public void clear() {
        flaggedTiles.clear();
        surfaces.clear();
    }

    // ---- Encoding ---------------------------------------------------------

    private static long tileKey(int plane, int tileX, int tileY) {
        // Layout: plane from bit 40 up, tileX in bits 20-39, tileY in bits 0-19. For example,
        // plane 1, x 5, y 7 gives 1099511627776 + 5242880 + 7 = 1099516870663.
        return ((long) plane << 40) | (((long) (tileX & 0xFFFFF)) << 20) | ((long) (tileY & 0xFFFFF));
    }

    private static int planeOf(long key) {
        // Reads two bits, so only planes 0-3 come back unchanged.
        return (int) (key >> 40) & 0x3;
    }

    private static int tileXOf(long key) {
        // Coordinates were masked to 20 bits on the way in, so a negative tileX comes back as a
        // large positive value.
        return (int) (key >> 20) & 0xFFFFF;
    }

    private static int tileYOf(long key) {
        return (int) (key & 0xFFFFF);
    }

    /**
     * Layout: profileId in bits 58-63 (6 bits, so ids 0-63), overlay in bits 42-57, plane in bits
     * 40-41, chunkX in bits 20-39, chunkY in bits 0-19. The plane is not masked, so it must stay
     * within 0-3 to keep out of the overlay bits.
     */
    private static long chunkKey(int plane, int chunkX, int chunkY, int overlayId, int profileId) {
        return ((long) (profileId & 0x3F) << 58)
                | ((long) (overlayId & 0xFFFF) << 42)
                | ((long) plane << 40)
                | ((long) (chunkX & 0xFFFFF) << 20)
                | (long) (chunkY & 0xFFFFF);
    }

    // ---- Nested types -----------------------------------------------------

    private static final class WaterTile {
        /**
         * The tile's position lives only in its flaggedTiles key; this object holds the overlay
         * and the area color.
         */
        final int overlayId;
        final int areaColor;

        WaterTile(int overlayId, int areaColor) {
            this.overlayId = overlayId;
            this.areaColor = areaColor;
        }
    }

    /**
     * Per-area water surface tuning.
     */
    public static final class WaterProfile {
        /**
         * Incremented by every construction, from any caller, so ids depend on the order in which
         * profiles are built.
         */
        private static int nextProfileId = 0;

        /**
         * Used by chunkKey to keep tiles with different profiles in separate surfaces.
         */
        public final int profileId;

        public final boolean linearWaveClock;

        public final float waveStrength;

        public final float waveSpeed;

        public final float fresnelWeight;

        public final float reflectionDither;

        public final float waterBrightness;

        public final boolean lowLightBoost;

        public final float waveMovementType;

        public final float waveU;

        public final float waveV;

        public final float foamDepth;

        public final int heightOffset;

        public final int heightSampleRadius;

        public final float heightBoost;

        /** Defaults to the part of {@link #foamDepth} above 64. */
        public float floorHeightStrength;
        /**
         * The default values below apply only until material and terrain run, which the static
         * block does for every declared profile.
         */
        public float floorHeightFalloff = 4.0f;
        public int surfaceColorOverride = -1;
        public int waterAlpha = 0x78;
        public int floorReplacementTexture = -1;
        public int floorColor = 0x61401F;

        public WaterProfile(boolean linearWaveClock,
                            float waveStrength, float waveSpeed,
                            float fresnelWeight, float reflectionDither, float waterBrightness,
                            boolean lowLightBoost,
                            float waveMovementType, float waveU, float waveV,
                            float foamDepth, int heightOffset, int heightSampleRadius, float heightBoost) {
            this.profileId = nextProfileId++;
            this.linearWaveClock = linearWaveClock;
            this.waveStrength = waveStrength;
            this.waveSpeed = waveSpeed;
            this.fresnelWeight = fresnelWeight;
            this.reflectionDither = reflectionDither;
            this.waterBrightness = waterBrightness;
            this.lowLightBoost = lowLightBoost;
            this.waveMovementType = waveMovementType;
            this.waveU = waveU;
            this.waveV = waveV;
            this.foamDepth = foamDepth;
            this.heightOffset = heightOffset;
            this.heightSampleRadius = heightSampleRadius;
            this.heightBoost = heightBoost;
            // Examples: foamDepth 94 gives 30, 72 gives 8, and 64 or less gives 0.
            this.floorHeightStrength = Math.max(0f, foamDepth - 64f);
        }
    }
}
