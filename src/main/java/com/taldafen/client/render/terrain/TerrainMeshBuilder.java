/*
 * Turns the client's per-plane ground tile grid into an unindexed triangle list, packed as floats
 * for terrain drawing. buildPlanes checks its inputs, sizes a growable FloatArray and calls
 * appendPlane for each plane. appendPlane builds one water-colour blend map for the tile window,
 * filters tiles through the optional alpha callback and invert flag, and hands each tile to
 * emitCutTile or emitSquareTile, which write whole triangles through vertex(). Colours come from
 * the shared Rasterizer.hsl2rgb palette unless a water-floor colour overrides them, and when
 * Client.waterReflectionQuality is positive, vertices on water tiles are also offset in height.
 * collectTextureIds walks the same plane and tile window to gather the texture ids those tiles
 * use.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Pure-CPU emitter: walks the {@code WorldController}'s two-dimensional
 * {@code Ground[][]} grid for one or more planes and streams a
 * triangle mesh out as a float array.
 * <p>
 * Vertex layout (15 floats, see {@link #FLOATS_PER_VERTEX}):
 * <pre>
 *   [0..2]   FBA position         (x, y, z)
 *   [3..5]   FBA color            (r, g, b)
 *   [6]      FBA opacity          (tile alpha)
 *   [7..9]   FBA normal           (always (0,1,0))
 *   [10..11] MBA UV               (u, v)
 *   [12..14] MBA tIds             (textureIndex, 0, 0)
 * </pre>
 */
public final class TerrainMeshBuilder {

    /**
     * Static-only helper; no instances are made.
     */
    private TerrainMeshBuilder() {
    }

    /** Number of floats written per vertex. */
    public static final int FLOATS_PER_VERTEX = 15;

    /** Each tile is 128 world units on a side. */
    private static final int TILE = 128;

    /**
     * RS marks a per-triangle color as "transparent / no data" by setting it
     * to 12345678 (an out-of-range HSL color index).
     */
    private static final int TRANSPARENT = 12345678;

    /**
     * Covers one plane over the whole grid by widening to the full-window overload.
     */
    public static int[] collectTextureIds(WorldController wc, int plane) {
        return collectTextureIds(wc, plane, plane);
    }

    /**
     * The Integer.MAX_VALUE window ends are clamped down to each array's length, so this scans
     * every tile of each plane.
     */
    public static int[] collectTextureIds(WorldController wc, int minPlane, int maxPlane) {
        return collectTextureIds(wc, minPlane, maxPlane,
                0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Returns each distinct non-negative texture id found in square and cut tiles inside the
     * planes and the half-open tile window. Negative ids mean no texture and are left out. A null
     * controller or ground grid yields an empty array.
     */
    public static int[] collectTextureIds(WorldController wc, int minPlane, int maxPlane,
                                          int minTileX, int maxTileXExclusive,
                                          int minTileZ, int maxTileZExclusive) {
        IntSet ids = new IntSet();
        if (wc == null || wc.groundArray == null) {
            return new int[0];
        }
        // A negative minPlane starts at 0, and planes past the grid's length end the loop.
        for (int plane = Math.max(0, minPlane); plane <= maxPlane
                && plane < wc.groundArray.length; plane++) {
            Ground[][] planeGrounds;
            try {
                planeGrounds = wc.groundArray[plane];
            } catch (ArrayIndexOutOfBoundsException ignored) {
                continue;
            }
            if (planeGrounds == null) {
                continue;
            }
            // The end is clamped to be no lower than the start, so an inverted or out-of-range
            // window gives an empty loop rather than an exception. Example: minTileX -5 and
            // maxTileXExclusive 10 on a 104-wide plane scan x 0..9.
            int xStart = clamp(minTileX, 0, planeGrounds.length);
            int xEnd = clamp(maxTileXExclusive, xStart, planeGrounds.length);
            for (int x = xStart; x < xEnd; x++) {
                Ground[] row = planeGrounds[x];
                if (row == null) {
                    continue;
                }
                // Z bounds are clamped per row, since each row is checked against its own length.
                int zStart = clamp(minTileZ, 0, row.length);
                int zEnd = clamp(maxTileZExclusive, zStart, row.length);
                for (int z = zStart; z < zEnd; z++) {
                    Ground tile = row[z];
                    if (tile == null) {
                        continue;
                    }
                    if (tile.squareTile != null && tile.squareTile.groundTexture >= 0) {
                        ids.add(tile.squareTile.groundTexture);
                    }
                    if (tile.cutTile != null && tile.cutTile.groundTextures != null) {
                        for (int id : tile.cutTile.groundTextures) {
                            if (id >= 0) {
                                ids.add(id);
                            }
                        }
                    }
                }
            }
        }
        // IntSet is unordered, so the array order follows its iteration and not tile order.
        return ids.iterator().toArray().toArray();
    }

    /** Build a single plane only. */
    public static float[] buildPlane(WorldController wc, int plane, TerrainAtlas atlas) {
        return buildPlanes(wc, plane, plane, atlas);
    }

    /**
     * Walk {@code wc.groundArray[minPlane..maxPlane]} and emit a single triangle
     * stream covering all of them. Skips tiles whose {@code Ground[x][z]} is
     * null. Uses {@link Rasterizer#hsl2rgb} for per-vertex palette colour and
     * resolves textured tiles through {@code atlas}.
     * <p>
     * Missing palette LUT, atlas, ground or height arrays exit cleanly with a
     * zero-length result.
     */
    public static float[] buildPlanes(WorldController wc, int minPlane, int maxPlane,
                                      TerrainAtlas atlas) {
        // With no alpha callback every tile counts as fully opaque, so with invert false all
        // non-null tiles are emitted.
        return buildPlanes(wc, minPlane, maxPlane, atlas, null, false);
    }

    /**
     * Per-tile opacity. The value goes into each vertex's opacity slot and, together with invert,
     * decides whether the tile is emitted in this pass.
     */
    public interface TileAlpha {
        float alpha(Ground tile, int x, int z);
    }

    public static float[] buildPlanes(WorldController wc, int minPlane, int maxPlane,
                                      TerrainAtlas atlas, TileAlpha alpha, boolean invert) {
        return buildPlanes(wc, minPlane, maxPlane, atlas, alpha, invert,
                0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Full form: planes minPlane..maxPlane, a half-open tile window in x and z, and pass selection
     * by alpha and invert. The result length is always a multiple of 45 floats, one triangle each,
     * because every emitter writes whole triangles.
     */
    public static float[] buildPlanes(WorldController wc, int minPlane, int maxPlane,
                                      TerrainAtlas atlas, TileAlpha alpha, boolean invert,
                                      int minTileX, int maxTileXExclusive,
                                      int minTileZ, int maxTileZExclusive) {
        if (wc == null || wc.groundArray == null || wc.pixelHeightGroundArray == null
                || atlas == null) {
            return new float[0];
        }
        int[] palette = Rasterizer.hsl2rgb;
        if (palette == null) {
            return new float[0];
        }
        // Capacity guess: the window is capped at 104 tiles a side, assuming two triangles per
        // tile on one plane, e.g. 104 x 104 x 6 x 15 = 973440 floats. Extra planes or cut tiles
        // simply grow the FloatArray.
        int spanX = Math.max(1, Math.min(104, maxTileXExclusive - minTileX));
        int spanZ = Math.max(1, Math.min(104, maxTileZExclusive - minTileZ));
        int initialFloats = Math.max(1024, spanX * spanZ * 6 * FLOATS_PER_VERTEX);
        FloatArray out = new FloatArray(initialFloats);
        for (int plane = Math.max(0, minPlane); plane <= maxPlane
                && plane < wc.groundArray.length; plane++) {
            appendPlane(out, wc, plane, atlas, alpha, invert,
                    minTileX, maxTileXExclusive, minTileZ, maxTileZExclusive);
        }
        // out.items can be longer than out.size, so only the filled prefix is copied.
        float[] result = new float[out.size];
        System.arraycopy(out.items, 0, result, 0, out.size);
        return result;
    }

    /**
     * Appends every emitted triangle for one plane. The ground grid and the corner heightmap are
     * read at the same plane index.
     */
    private static void appendPlane(FloatArray out, WorldController wc, int plane,
                                    TerrainAtlas atlas, TileAlpha alpha, boolean invert,
                                    int minTileX, int maxTileXExclusive,
                                    int minTileZ, int maxTileZExclusive) {
        Ground[][] planeGrounds;
        int[][] heightmap;
        // If pixelHeightGroundArray has fewer planes than groundArray, this index throws and the
        // plane is skipped.
        try {
            planeGrounds = wc.groundArray[plane];
            heightmap = wc.pixelHeightGroundArray[plane];
        } catch (ArrayIndexOutOfBoundsException ignored) {
            return;
        }
        if (planeGrounds == null || heightmap == null) {
            return;
        }
        int[] palette = Rasterizer.hsl2rgb;
        if (palette == null) {
            return;
        }
        int maxX = planeGrounds.length;
        int maxHeightX = heightmap.length;
        int xStart = clamp(minTileX, 0, maxX);
        int xEnd = clamp(maxTileXExclusive, xStart, maxX);
        // Built once per plane over the same window, so all of this plane's tiles read from one
        // set of blended water-floor colours.
        WaterColorBlendMap waterColorBlend = WaterColorBlendMap.build(
                planeGrounds, xStart, xEnd, minTileZ, maxTileZExclusive);
        for (int x = xStart; x < xEnd; x++) {
            Ground[] row = planeGrounds[x];
            if (row == null) {
                continue;
            }
            int zStart = clamp(minTileZ, 0, row.length);
            int zEnd = clamp(maxTileZExclusive, zStart, row.length);
            for (int z = zStart; z < zEnd; z++) {
                Ground tile = row[z];
                if (tile == null) {
                    continue;
                }
                // Example: alpha 1 passes only when invert is false; 0.5 passes only when invert
                // is true; 0.0005 is dropped in both. The opaque and translucent passes therefore
                // together cover each visible tile once.
                float tileAlpha = alpha == null ? 1f : alpha.alpha(tile, x, z);
                // invert selects the translucent tiles, otherwise only the opaque ones
                if (tileAlpha <= 0.001f
                        || invert != tileAlpha < 0.999f) {
                    continue;
                }
                // A tile that has both kinds is drawn from its cut-tile geometry only.
                if (tile.cutTile != null) {
                    emitCutTile(out, planeGrounds, waterColorBlend, tile, tile.cutTile, x, z,
                            palette, atlas, tileAlpha);
                } else if (tile.squareTile != null) {
                    emitSquareTile(out, planeGrounds, waterColorBlend, tile, tile.squareTile,
                            heightmap, maxHeightX, x, z,
                            palette, atlas, tileAlpha);
                }
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Emit two triangles for the tile's four-corner square. Skip if the
     * top-right colour is the {@link #TRANSPARENT} sentinel; other transparent
     * corners take the top-right colour.
     */
    private static void emitSquareTile(FloatArray out, Ground[][] grounds,
                                       WaterColorBlendMap waterColorBlend,
                                       Ground tile, SquareTile st,
                                       int[][] heightmap, int maxHeightX,
                                       int x, int z, int[] palette,
                                       TerrainAtlas atlas, float alpha) {
        // The heightmap holds corner heights, so tile x needs rows x and x+1 and tile z needs
        // entries z and z+1. Tiles without the far corner row or column are skipped.
        if (x + 1 >= maxHeightX) {
            return;
        }
        int[] row0 = heightmap[x];
        int[] row1 = heightmap[x + 1];
        if (row0 == null || row1 == null
                || z + 1 >= row0.length || z + 1 >= row1.length) {
            return;
        }
        // Each corner adds the offset of the tile at that corner's coordinates, so adjacent tiles
        // compute the same height for a shared corner.
        float h00 = row0[z] + waterFloorHeightOffset(grounds, x, z);
        float h10 = row1[z] + waterFloorHeightOffset(grounds, x + 1, z);
        float h11 = row1[z + 1] + waterFloorHeightOffset(grounds, x + 1, z + 1);
        float h01 = row0[z + 1] + waterFloorHeightOffset(grounds, x, z + 1);

        // World coordinates are tile index times 128; e.g. tile (3, 5) spans x 384..512 and z
        // 640..768.
        int worldX0 = x * TILE;
        int worldX1 = (x + 1) * TILE;
        int worldZ0 = z * TILE;
        int worldZ1 = (z + 1) * TILE;

        // The square tile's single texture id is resolved to an atlas layer once and reused for
        // all six vertices.
        float tId = atlas.layerFor(st.groundTexture);

        if (st.colorTR == TRANSPARENT) {
            return;
        }
        // TR sits at (x1, z1), TL at (x0, z1), BL at (x0, z0) and BR at (x1, z0). Both triangles
        // share the TR-BL diagonal, and UVs run 0..1 across the tile.
        int cTR = st.colorTR;
        int cTL = (st.colorTL == TRANSPARENT) ? cTR : st.colorTL;
        int cBL = (st.colorBL == TRANSPARENT) ? cTR : st.colorBL;
        int cBR = (st.colorBR == TRANSPARENT) ? cTR : st.colorBR;

        // Triangle 1: (worldX1, h11, worldZ1), (worldX0, h01, worldZ1), (worldX0, h00, worldZ0)
        vertex(out, worldX1, h11, worldZ1, cTR, palette, 1f, 1f, tId, alpha, waterColorBlend.rgbAt(worldX1, worldZ1));
        vertex(out, worldX0, h01, worldZ1, cTL, palette, 0f, 1f, tId, alpha, waterColorBlend.rgbAt(worldX0, worldZ1));
        vertex(out, worldX0, h00, worldZ0, cBL, palette, 0f, 0f, tId, alpha, waterColorBlend.rgbAt(worldX0, worldZ0));

        // Triangle 2: (worldX1, h11, worldZ1), (worldX0, h00, worldZ0), (worldX1, h10, worldZ0)
        vertex(out, worldX1, h11, worldZ1, cTR, palette, 1f, 1f, tId, alpha, waterColorBlend.rgbAt(worldX1, worldZ1));
        vertex(out, worldX0, h00, worldZ0, cBL, palette, 0f, 0f, tId, alpha, waterColorBlend.rgbAt(worldX0, worldZ0));
        vertex(out, worldX1, h10, worldZ0, cBR, palette, 1f, 0f, tId, alpha, waterColorBlend.rgbAt(worldX1, worldZ0));
    }

    /**
     * Emit one triangle for each triangle of the cut tile whose first colour
     * is not transparent and whose vertex indices are in range.
     */
    private static void emitCutTile(FloatArray out, Ground[][] grounds,
                                    WaterColorBlendMap waterColorBlend, Ground tile, CutTile ct, int x,
                                    int z, int[] palette,
                                    TerrainAtlas atlas, float alpha) {
        int[] vx = ct.verticesX;
        int[] vy = ct.verticesY;
        int[] vz = ct.verticesZ;
        int[] t1 = ct.trianglePoints1;
        int[] t2 = ct.trianglePoints2;
        int[] t3 = ct.trianglePoints3;
        int[] c1 = ct.color1;
        int[] c2 = ct.color2;
        int[] c3 = ct.color3;
        int[] textures = ct.groundTextures;

        // verticesX, trianglePoints1 and color1 drive the loop and the index checks; vy, vz, t2,
        // t3, c2 and c3 are read as parallel arrays at the same indices.
        if (vx == null || t1 == null || c1 == null) {
            return;
        }

        // Tile origin in world units, used as the UV base for every vertex of this tile.
        int baseX = x * TILE;
        int baseZ = z * TILE;

        for (int i = 0; i < t1.length; i++) {
            if (c1[i] == TRANSPARENT) {
                continue;
            }
            int a = t1[i];
            int b = t2[i];
            int c = t3[i];
            // Only the triangle with an index outside the vertex arrays is dropped; the rest of
            // the tile still draws.
            if (a < 0 || b < 0 || c < 0
                    || a >= vx.length || b >= vx.length || c >= vx.length) {
                continue;
            }
            // Texture ids are passed to the atlas as stored, -1 when absent.
            int texId = (textures != null && i < textures.length) ? textures[i] : -1;
            float tId = atlas.layerFor(texId);

            // Cut-tile vertices are already in world units, and >> 7 divides by 128 to find the
            // tile each vertex lies on, which supplies its floor offset. Example: vx 1088 on tile
            // x 8 gives tile 1088 >> 7 = 8 and u = (1088 - 1024) / 128 = 0.5.
            vertex(out, vx[a], vy[a] + waterFloorHeightOffset(grounds, vx[a] >> 7, vz[a] >> 7), vz[a],
                    c1[i], palette, uv(vx[a], baseX), uv(vz[a], baseZ), tId, alpha,
                    waterColorBlend.rgbAt(vx[a], vz[a]));
            vertex(out, vx[b], vy[b] + waterFloorHeightOffset(grounds, vx[b] >> 7, vz[b] >> 7), vz[b],
                    c2[i], palette, uv(vx[b], baseX), uv(vz[b], baseZ), tId, alpha,
                    waterColorBlend.rgbAt(vx[b], vz[b]));
            vertex(out, vx[c], vy[c] + waterFloorHeightOffset(grounds, vx[c] >> 7, vz[c] >> 7), vz[c],
                    c3[i], palette, uv(vx[c], baseX), uv(vz[c], baseZ), tId, alpha,
                    waterColorBlend.rgbAt(vx[c], vz[c]));
        }
    }

    /**
     * Extra height for a vertex on a water tile when water reflections are on. With radius 0 the
     * full strength applies. Otherwise the square neighbourhood within the radius is averaged,
     * with water neighbours adding and dry ones subtracting, so the offset shrinks toward
     * shorelines.
     */
    private static float waterFloorHeightOffset(Ground[][] grounds, int tileX, int tileZ) {
        if (Client.waterReflectionQuality <= 0) {
            return 0f;
        }
        Ground tile = groundAt(grounds, tileX, tileZ);
        if (tile == null || tile.waterOverlayTexture <= 0) {
            return 0f;
        }
        float strength = tile.waterProfileFloorHeightStrength;
        if (strength <= 0f) {
            return 0f;
        }
        int radius = tile.waterProfileHeightRadius;
        if (radius <= 0) {
            return strength;
        }

        // Example, radius 1, falloff 1, strength 4: if all nine tiles are water, the sum is 1 + 4
        // + 4 x 0.707 = 7.83, depth 7.83 / 9 = 0.87 and the offset 3.48. If only the centre is
        // water, the sum is 1 - 6.83 = -5.83 and the offset becomes 0.
        float weighted = 0f;
        float weightSum = 0f;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                float weight = (dx == 0 && dz == 0)
                        ? 1f
                        : tile.waterProfileFloorHeightFalloff / (float) Math.sqrt(dx * dx + dz * dz);
                // Neighbour weights are falloff over distance, and every weight, the centre's
                // included, is then divided by the radius.
                weight /= radius;
                weighted += isWaterGround(grounds, tileX + dx, tileZ + dz) ? weight : -weight;
                // This counts cells rather than weights, so the divisor is (2 x radius + 1)
                // squared.
                weightSum += 1f;
            }
        }
        if (weightSum <= 0f) {
            return 0f;
        }

        float depth = weighted / weightSum;
        if (depth < 0f) {
            depth = 0f;
        }
        // The result is capped at eight times strength.
        return clamp(depth * strength, 0f, strength * 8f);
    }

    private static boolean isWaterGround(Ground[][] grounds, int tileX, int tileZ) {
        Ground tile = groundAt(grounds, tileX, tileZ);
        return tile != null && tile.waterOverlayTexture > 0;
    }

    /**
     * Bounds-checked lookup. Out-of-grid positions and null rows give null, which the water checks
     * treat as not water.
     */
    private static Ground groundAt(Ground[][] grounds, int tileX, int tileZ) {
        if (grounds == null || tileX < 0 || tileX >= grounds.length) {
            return null;
        }
        Ground[] row = grounds[tileX];
        if (row == null || tileZ < 0 || tileZ >= row.length) {
            return null;
        }
        return row[tileZ];
    }

    /** Texture-space UV: 0..1 across each tile, computed from local world coords. */
    private static float uv(int worldCoord, int base) {
        return (worldCoord - base) / (float) TILE;
    }

    /**
     * Running weighted sums of the RGB channels. rgb() returns their weighted mean, or -1 when no
     * weight was added, which vertex() reads as no water blend.
     */
    private static final class ColorWeight {
        private float r;
        private float g;
        private float b;
        private float total;

        void add(int rgb, float weight) {
            r += ((rgb >> 16) & 0xFF) * weight;
            g += ((rgb >> 8) & 0xFF) * weight;
            b += (rgb & 0xFF) * weight;
            total += weight;
        }

        int rgb() {
            if (total <= 0f) {
                return -1;
            }
            int red = clamp(Math.round(r / total), 0, 255);
            int green = clamp(Math.round(g / total), 0, 255);
            int blue = clamp(Math.round(b / total), 0, 255);
            return (red << 16) | (green << 8) | blue;
        }
    }

    /**
     * Spreads each water tile's floor colour over 32-unit cells around the tile's origin and
     * answers colour lookups for vertex positions. Spreads from nearby water tiles that overlap
     * mix by weight.
     */
    private static final class WaterColorBlendMap {
        /**
         * Shared inactive instance, returned when blending is off or nothing was seeded. It has no
         * map, and its rgbAt always gives -1.
         */
        private static final WaterColorBlendMap EMPTY = new WaterColorBlendMap(false);

        private static final int EMPS_WATER_DIFFUSION_RADIUS = 2;
        private static final float EMPS_WATER_COLOR_WEIGHT = 0.125f;
        private static final float EMPS_DEFAULT_TEXTURE_BLEND = 0.5f;

        private final boolean active;
        private final Map<Long, ColorWeight> weights;

        private WaterColorBlendMap(boolean active) {
            this.active = active;
            this.weights = active ? new HashMap<Long, ColorWeight>() : null;
        }

        static WaterColorBlendMap build(Ground[][] grounds, int xStart, int xEnd,
                                        int zStart, int zEnd) {
            if (Client.waterReflectionQuality <= 0 || grounds == null) {
                return EMPTY;
            }
            WaterColorBlendMap map = new WaterColorBlendMap(true);
            // Scan three tiles beyond the requested range so edge tiles pick up nearby water.
            int paddedXStart = clamp(xStart - 3, 0, grounds.length);
            int paddedXEnd = clamp(xEnd + 3, paddedXStart, grounds.length);
            for (int x = paddedXStart; x < paddedXEnd; x++) {
                Ground[] row = grounds[x];
                if (row == null) {
                    continue;
                }
                int paddedZStart = clamp(zStart - 3, 0, row.length);
                // zEnd is clamped before the padding, so Integer.MAX_VALUE does not overflow.
                int paddedZEnd = clamp(Math.min(zEnd, row.length) + 3, paddedZStart, row.length);
                for (int z = paddedZStart; z < paddedZEnd; z++) {
                    Ground tile = row[z];
                    if (tile == null || tile.waterOverlayTexture <= 0
                            || tile.waterProfileFloorColor < 0) {
                        continue;
                    }
                    // Only the low 24 bits are kept as packed RGB, the layout that vertex()
                    // unpacks.
                    map.seedWaterFloor(x * TILE, z * TILE, tile.waterProfileFloorColor & 0xFFFFFF);
                }
            }
            return map.weights.isEmpty() ? EMPTY : map;
        }

        /**
         * Checks the cell holding the point first, then the cells one 32-unit step away in
         * dx-then-dz order from (-1, -1), and returns the first one found. A result of -1 means
         * there is no nearby water colour.
         */
        int rgbAt(int worldX, int worldZ) {
            if (!active) {
                return -1;
            }
            ColorWeight exact = weights.get(key(worldX, worldZ));
            if (exact != null) {
                return exact.rgb();
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    ColorWeight cell = weights.get(key(worldX + dx * 32, worldZ + dz * 32));
                    if (cell != null) {
                        return cell.rgb();
                    }
                }
            }
            return -1;
        }

        /**
         * Adds the colour to the 5 x 5 cells around the origin, with weight 1/64 at the centre and
         * 1/64 divided by 1 + 2 x Manhattan distance elsewhere, e.g. 1/192 one step away and 1/576
         * at the corners. Example: midway between a red and a blue tile, two cells from each, both
         * add 1/320, so with no other seeds that cell reads (128, 0, 128).
         */
        private void seedWaterFloor(int originX, int originZ, int rgb) {
            for (int dx = -EMPS_WATER_DIFFUSION_RADIUS; dx <= EMPS_WATER_DIFFUSION_RADIUS; dx++) {
                for (int dz = -EMPS_WATER_DIFFUSION_RADIUS; dz <= EMPS_WATER_DIFFUSION_RADIUS; dz++) {
                    float distance = 1f + (Math.abs(dx) + Math.abs(dz)) * 2f;
                    float weight = (dx == 0 && dz == 0)
                            ? 0.015625f
                            : 0.015625f / distance;
                    long key = key(originX + dx * 32, originZ + dz * 32);
                    ColorWeight cell = weights.get(key);
                    if (cell == null) {
                        cell = new ColorWeight();
                        weights.put(key, cell);
                    }
                    cell.add(rgb, weight);
                }
            }
        }

        /**
         * Packs the 32-unit cell indices into one long, with cellX in the high 32 bits and cellZ
         * in the low 32. The mask stops a negative cellZ from sign-extending over cellX.
         */
        private static long key(int worldX, int worldZ) {
            int cellX = worldX / 32;
            int cellZ = worldZ / 32;
            return (((long) cellX) << 32) ^ (cellZ & 0xFFFFFFFFL);
        }
    }

    /**
     * Append one vertex to {@code out} in the 15-float layout described on
     * the class.
     */
    private static void vertex(FloatArray out, int x, float y, int z,
                               int colorIndex, int[] palette,
                               float u, float v, float tId, float alpha) {
        // Passing -1 means the colour always comes from the palette.
        vertex(out, x, y, z, colorIndex, palette, u, v, tId, alpha, -1);
    }

    private static void vertex(FloatArray out, int x, float y, int z,
                               int colorIndex, int[] palette,
                               float u, float v, float tId, float alpha,
                               int waterBlendRgb) {
        // Rasterizer.hsl2rgb is packed RGB (r<<16 | g<<8 | b). A non-negative
        // water blend colour overrides the palette. Palette index 24910 and
        // out-of-range indices fall back to magenta so a bad lookup is visible.
        int rgb;
        // Only the low 16 bits of the colour index select a palette entry.
        int paletteIndex = colorIndex & 0xFFFF;
        if (waterBlendRgb >= 0) {
            rgb = waterBlendRgb;
        } else if (paletteIndex == 24910) {
            rgb = 0xFF00FF;
        } else if (paletteIndex >= palette.length) {
            rgb = 0xFF00FF;
        } else {
            rgb = palette[paletteIndex];
        }
        out.add(x);
        out.add(y);
        out.add(z);
        out.add(((rgb >> 16) & 0xFF) / 255f);
        out.add(((rgb >> 8) & 0xFF) / 255f);
        out.add((rgb & 0xFF) / 255f);
        out.add(alpha);
        out.add(0f);
        out.add(1f);
        out.add(0f);
        out.add(u);
        out.add(v);
        out.add(tId);
        out.add(0f);
        out.add(0f);
    }
}
