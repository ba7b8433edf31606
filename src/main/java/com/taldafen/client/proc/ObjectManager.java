package com.taldafen.client.proc;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.definition.ObjectDef;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.net.Stream;
import com.taldafen.client.render.terrain.WaterAreaRegistry;
import com.taldafen.client.render.terrain.WaterRenderer;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Decodes a region's terrain and object files into a WorldController, the tile flags, the corner
 * heights and the clipping.
 *
 * <p>Terrain file (one 64 x 64 region, big-endian): for plane 0..3, x 0..63, y 0..63 (y inner), one
 * tile as opcodes ending with 0:
 * <pre>
 *   1  s16 height of the tile's south-west corner (as pixelHeightGroundArray holds it, up is negative)
 *   2  u8 tile flags (0x01 blocked floor; 0x08 and 0x10 as the world map reads them)
 *   3  u16 underlay colour (16-bit HSL)
 *   4  u16 overlay id, u8 shape (0 whole tile, 1 half: the triangle south-west/south-east/north-west
 *      before rotation), u8 rotation (quarter turns clockwise), u16 overlay colour (HSL, 65535 none),
 *      u16 overlay texture (65535 none)
 * </pre>
 * A tile with no underlay and no overlay gets no floor.
 *
 * <p>Object file: 7-byte records to the end, u16 object id, u8 plane, u8 x, u8 y (in the region),
 * u8 type (0..22), u8 orientation (0..3).
 *
 * <p>Object uid: bits 0-6 tile x, 7-13 tile y, 14-28 object id (low 15 bits), 29-30 kind (2 = map
 * object), 32-33 orientation, 36-40 type, 52-56 type again (the render type EmpsWorldRenderer
 * reads), 60-62 object id bits 15-17.
 */
public class ObjectManager {

    /** The plane the player stood on when the load began. */
    public static int startPlane;
    /** The lowest plane holding a floor tile after prepareFloorData. */
    public static int lowestFloorPlane = 99;

    /**
     * Marks "no colour". WorldController.calcMinimapHD tests the same literal, so the two must
     * stay equal.
     */
    private static final int NONE = 12345678;

    private final byte[][][] tileFlags;
    private final int[][][] heights;
    /**
     * 104 x 104 is the scene size in tiles.
     */
    private final int[][][] underlays = new int[4][104][104];
    private final int[][][] overlays = new int[4][104][104];
    private final int[][][] overlayShapes = new int[4][104][104];
    private final int[][][] overlayColours = new int[4][104][104];
    private final int[][][] overlayTextures = new int[4][104][104];
    private final List<Placement> pending = new ArrayList<>();
    private int baseX, baseY;
    /** Set by prepareMap: a world-map build, which leaves the live water registry alone. */
    private boolean offScene;

    public ObjectManager(byte[][][] tileFlags, int[][][] heights) {
        this.tileFlags = tileFlags;
        this.heights = heights;
        // -1 means no underlay. Overlays start at 0, which prepareFloorData treats as no overlay.
        for (int[][] plane : underlays) {
            for (int[] row : plane) {
                java.util.Arrays.fill(row, -1);
            }
        }
    }

    public static int getObjectType(long uid) {
        // Reads the 5 type bits at 36-40, giving 0..31.
        return (int) (uid >> 36) & 0x1F;
    }

    private static long uid(int x, int y, int id, int type, int orientation) {
        // The tile x and y fit in 7 bits each, since both are below 104. For id 40000, bits 14-28
        // hold 40000 & 0x7FFF = 7232 and bits 60-62 hold 1.
        return x | y << 7 | (long) (id & 0x7FFF) << 14 | 2L << 29 | (long) orientation << 32
                | (long) type << 36 | (long) type << 52 | (long) (id >> 15 & 7) << 60;
    }

    /** Reads one region's terrain into the scene at (offX, offY); absBaseX/Y is the scene's world origin. */
    public void loadRegion(byte[] data, int offY, int offX, int absBaseX, int absBaseY, Clipping[] clippings) {
        baseX = absBaseX;
        baseY = absBaseY;
        Stream s = new Stream(data);
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    // Every tile is read, even one that lands off the scene, because records have
                    // no length and the stream must stay aligned.
                    readTile(s, z, x + offX, y + offY, 0);
                }
            }
        }
    }

    /** Copies the 8 x 8 chunk at (srcX, srcY) of srcPlane to (dstX, dstY) on dstPlane, turned rot quarters. */
    public void constructRegion(int rot, int srcPlane, Clipping[] clippings, int dstX, int srcX, byte[] data, int srcY, int dstPlane, int dstY) {
        Stream s = new Stream(data);
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    // Only the source chunk is stored. Every other tile is still read with plane
                    // -1 so the offset moves past it.
                    if (z == srcPlane && x >= srcX && x < srcX + 8 && y >= srcY && y < srcY + 8) {
                        int lx = x - srcX, ly = y - srcY;
                        // A single tile is rotated as a 1 x 1 footprint.
                        readTile(s, dstPlane, dstX + rotX(lx, ly, 1, 1, rot), dstY + rotY(lx, ly, 1, 1, rot), rot);
                    } else {
                        readTile(s, -1, 0, 0, 0);
                    }
                }
            }
        }
    }

    /** Reads one tile record, storing it at (x, y) of plane unless plane is -1 or the tile is off the scene. */
    private void readTile(Stream s, int plane, int x, int y, int rot) {
        // Corners run to 104, one past the last tile, so heights must have at least 105 entries
        // per axis. Flags and colours stop at 103.
        boolean corner = plane >= 0 && x >= 0 && y >= 0 && x <= 104 && y <= 104;
        boolean inside = corner && x < 104 && y < 104;
        for (;;) {
            int op = s.readByte();
            if (op == 0) {
                return;
            } else if (op == 1) {
                int h = s.readSignedWord();
                if (corner) {
                    heights[plane][x][y] = h;
                }
            } else if (op == 2) {
                int flags = s.readByte();
                if (inside) {
                    tileFlags[plane][x][y] = (byte) flags;
                }
            } else if (op == 3) {
                int colour = s.readWord();
                if (inside) {
                    underlays[plane][x][y] = colour;
                }
            } else if (op == 4) {
                int id = s.readWord();
                int shape = s.readByte();
                int rotation = s.readByte();
                int colour = s.readWord();
                int texture = s.readWord();
                if (inside) {
                    overlays[plane][x][y] = id;
                    // The low byte holds the shape and bits 8-9 the rotation plus the chunk's. For
                    // shape 1, rotation 3 and rot 2, this gives 1 | (5 & 3) << 8 = 257.
                    overlayShapes[plane][x][y] = shape | ((rotation + rot) & 3) << 8;
                    // 65535 becomes NONE so that no HSL table lookup is made for it.
                    overlayColours[plane][x][y] = colour == 65535 ? NONE : colour;
                    overlayTextures[plane][x][y] = texture == 65535 ? -1 : texture;
                }
            } else {
                // The record length of an unknown opcode is not known, so the rest of the file
                // cannot be read.
                throw new IllegalStateException("terrain opcode " + op);
            }
        }
    }

    /** A block with no terrain file: flat ground, each plane above 240 units higher, no flags. */
    public void flattenBlock(int startY, int sizeY, int sizeX, int startX) {
        // The shared edge with a loaded neighbour keeps that neighbour's corner heights; only the
        // scene's far edge (104) takes the last row and column of corners as well.
        int endX = startX + sizeX < 104 ? startX + sizeX - 1 : 104;
        // Starting at 0 with size 64 gives 63. Starting at 64 with size 64 reaches 128, which is
        // at least 104, so the end is 104.
        int endY = startY + sizeY < 104 ? startY + sizeY - 1 : 104;
        for (int z = 0; z < 4; z++) {
            for (int x = Math.max(0, startX); x <= endX; x++) {
                for (int y = Math.max(0, startY); y <= endY; y++) {
                    // Each plane is 240 units above the one below, with up negative: plane 2 is
                    // -480.
                    heights[z][x][y] = -240 * z;
                    // Flags are cleared only for tiles inside both the block and the scene, not
                    // for the extra corner row or column.
                    if (x < 104 && y < 104 && x < startX + sizeX && y < startY + sizeY) {
                        tileFlags[z][x][y] = 0;
                    }
                }
            }
        }
    }

    public void placeRegionObjects(int offX, Clipping[] clippings, int offY, WorldController wc, byte[] data, int pool) {
        placeRegionObjects(offX, clippings, offY, wc, data, pool, true, true);
    }

    /**
     * withModels false places the objects without models (the world map only needs where they
     * are); withClipping false leaves the clipping untouched.
     */
    public void placeRegionObjects(int offX, Clipping[] clippings, int offY, WorldController wc, byte[] data, int pool, boolean withModels, boolean withClipping) {
        Stream s = new Stream(data);
        // Bytes left over at the end that are fewer than one 7-byte record are ignored.
        while (s.currentOffset + 7 <= data.length) {
            int id = s.readWord();
            int plane = s.readByte();
            int x = s.readByte() + offX;
            int y = s.readByte() + offY;
            int type = s.readByte();
            int orientation = s.readByte() & 3;
            // x and y come from a u8 plus the offset, so they can land off the scene. Plane is a
            // u8 and can exceed 3.
            if (plane < 4 && x >= 0 && y >= 0 && x < 104 && y < 104) {
                place(id, plane, x, y, type, orientation, wc, withClipping ? clippings : null, withModels);
            }
        }
    }

    /** The objects of the 8 x 8 chunk at (srcX, srcY) of srcPlane, put at (dstX, dstY) on dstPlane turned rot quarters. */
    public void placeConstructedRegionObjects(Clipping[] clippings, WorldController wc, int rot, int dstX, int srcY, int dstPlane, byte[] data, int srcX, int srcPlane, int dstY, boolean withModels, int pool) {
        Stream s = new Stream(data);
        while (s.currentOffset + 7 <= data.length) {
            int id = s.readWord();
            int plane = s.readByte();
            int x = s.readByte();
            int y = s.readByte();
            int type = s.readByte();
            int orientation = s.readByte() & 3;
            if (plane != srcPlane || x < srcX || x >= srcX + 8 || y < srcY || y >= srcY + 8) {
                continue;
            }
            ObjectDef def = ObjectDef.forID(id);
            if (def == null) {
                continue;
            }
            int sizeX = 1, sizeY = 1;
            // Only types 9-21 have a footprint. An odd orientation swaps its width and depth.
            if (type >= 9 && type <= 21) {
                sizeX = (orientation & 1) == 0 ? def.sizeX : def.sizeY;
                sizeY = (orientation & 1) == 0 ? def.sizeY : def.sizeX;
            }
            int lx = x - srcX, ly = y - srcY;
            int tx = dstX + rotX(lx, ly, sizeX, sizeY, rot);
            int ty = dstY + rotY(lx, ly, sizeX, sizeY, rot);
            if (tx >= 0 && ty >= 0 && tx < 104 && ty < 104) {
                place(id, dstPlane, tx, ty, type, (orientation + rot) & 3, wc, clippings, withModels);
            }
        }
    }

    /** South-west tile of a sizeX by sizeY footprint at (x, y) in a chunk turned rot quarters clockwise. */
    private static int rotX(int x, int y, int sizeX, int sizeY, int rot) {
        rot &= 3;
        // A 2 x 1 object at lx 0 with rot 2 lands at 8 - 0 - 2 = 6, so it stays inside the chunk.
        return rot == 0 ? x : rot == 1 ? y : rot == 2 ? 8 - x - sizeX : 8 - y - sizeY;
    }

    private static int rotY(int x, int y, int sizeX, int sizeY, int rot) {
        rot &= 3;
        return rot == 0 ? y : rot == 1 ? 8 - x - sizeX : rot == 2 ? 8 - y - sizeY : x;
    }

    /** Clips the object now and adds it to the scene, or keeps it until its models have arrived. */
    private void place(int id, int plane, int x, int y, int type, int orientation, WorldController wc, Clipping[] clippings, boolean withModels) {
        ObjectDef def = ObjectDef.forID(id);
        if (def == null) {
            return;
        }
        if (clippings != null) {
            // Clipping is applied before the model check, so blocking holds even while the models
            // are still pending.
            clip(def, clippings[plane], x, y, type, orientation);
        }
        // With no scene, the object is only clipped and nothing is kept.
        if (wc == null) {
            return;
        }
        Placement p = new Placement(id, plane, x, y, type, orientation);
        // Without models nothing needs to wait, so the object is added at once.
        if (withModels && !def.isLoaded(type)) {
            pending.add(p);
            return;
        }
        addToScene(def, p, wc, withModels);
    }

    /**
     * Walls (types 0-3) mark their sides or corner; types 9-11 mark their footprint; the rest do
     * not clip. Objects whose definition clears solid never clip.
     */
    private static void clip(ObjectDef def, Clipping clipping, int x, int y, int type, int orientation) {
        if (!def.solid) {
            return;
        }
        if (type <= 3) {
            clipping.markWall(x, y, type, orientation, def.impenetrable);
        } else if (type >= 9 && type <= 11) {
            boolean turned = (orientation & 1) == 1;
            // For an odd orientation the footprint is marked with width and depth swapped.
            clipping.markObject(x, y, turned ? def.sizeY : def.sizeX, turned ? def.sizeX : def.sizeY, def.impenetrable);
        }
    }

    /**
     * Models come from ObjectDef already turned and fitted to the ground, so the scene records
     * keep orientation 0. Wall decorations stand at the tile centre like their wall.
     */
    private void addToScene(ObjectDef def, Placement p, WorldController wc, boolean withModels) {
        int sizeX = 1, sizeY = 1;
        if (p.type >= 9 && p.type <= 21) {
            sizeX = (p.orientation & 1) == 0 ? def.sizeX : def.sizeY;
            sizeY = (p.orientation & 1) == 0 ? def.sizeY : def.sizeX;
        }
        int[][] h = heights[p.plane];
        // Clamped to 104, the last corner index. A 2 x 2 object at x 103 samples corners 103 and
        // 104.
        int x1 = Math.min(104, p.x + sizeX), y1 = Math.min(104, p.y + sizeY);
        int h00 = h[p.x][p.y], h10 = h[x1][p.y], h11 = h[x1][y1], h01 = h[p.x][y1];
        // The mean of the four corners. >> 2 rounds toward negative infinity, so heights of -1,
        // -2, -2 and -2 give -2.
        int height = (h00 + h10 + h11 + h01) >> 2;
        Model model = withModels ? def.generateModel(p.type, p.orientation, h00, h10, h11, h01, -1, 0) : null;
        long uid = uid(p.x, p.y, p.id, p.type, p.orientation);
        // Orientation goes in bits 6-7 and type in the low bits. 22 fits in 6 bits, so they do not
        // overlap.
        byte flags = (byte) (p.orientation << 6 | p.type);
        if (p.type == 22) {
            wc.addGroundDecoration(p.plane, p.x, p.y, height, model, uid, flags);
        } else if (p.type <= 3) {
            wc.addWallObject(p.plane, p.x, p.y, height, model, null, uid, flags);
        } else if (p.type <= 8) {
            wc.addWallDecoration(p.plane, p.x, p.y, height, model, uid, flags);
        } else {
            // The centre of the footprint: a 2 x 2 object at tile 10 is centred at 1408.
            wc.addSolidObject(p.plane, p.x, p.y, sizeX, sizeY, p.x * 128 + sizeX * 64, p.y * 128 + sizeY * 64, height,
                    model, 0, uid, flags, false);
        }
    }

    /** Marks the world map build (see offScene); the scene itself needs nothing more. */
    public void prepareMap(WorldController wc, Clipping[] clippings) {
        offScene = true;
    }

    /**
     * Builds the floor of every tile from the decoded terrain: a square tile whose corners take the
     * underlay colours of the tiles at those corners, or the overlay over the whole tile, or a cut
     * tile for a half overlay. Blocked tiles are clipped. Water overlays fill the Ground water
     * fields and, for the live scene, are flagged in the water registry (cleared first).
     */
    public void prepareFloorData(Clipping[] clippings, WorldController wc) {
        WaterAreaRegistry registry = offScene ? null : WaterRenderer.registry();
        if (registry != null) {
            registry.clear();
        }
        lowestFloorPlane = 99;
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 104; x++) {
                for (int y = 0; y < 104; y++) {
                    // Blocked tiles are clipped even when they get no floor.
                    if ((tileFlags[z][x][y] & 1) != 0) {
                        clippings[z].markFloor(x, y);
                    }
                    int under = underlays[z][x][y];
                    int overlay = overlays[z][x][y];
                    if (under == -1 && overlay == 0) {
                        continue;
                    }
                    lowestFloorPlane = Math.min(lowestFloorPlane, z);
                    Ground g = wc.tile(z, x, y);
                    // A tile with only an overlay has no underlay colour of its own, so NONE
                    // stands in.
                    int own = under == -1 ? NONE : under;
                    int cBL = own;
                    // Corner colours come from the tiles at those corners. Off the scene or with
                    // no underlay, the tile's own colour is used.
                    int cBR = underlay(z, x + 1, y, own);
                    int cTR = underlay(z, x + 1, y + 1, own);
                    int cTL = underlay(z, x, y + 1, own);
                    if (overlay == 0) {
                        g.squareTile = new SquareTile(cBL, cBR, cTR, cTL, -1);
                        continue;
                    }
                    int colour = overlayColours[z][x][y];
                    int texture = overlayTextures[z][x][y];
                    int shape = overlayShapes[z][x][y];
                    if ((shape & 0xFF) == 0) {
                        g.squareTile = new SquareTile(colour, colour, colour, colour, texture);
                    } else {
                        // shape >> 8 is the rotation, already combined with the chunk's.
                        g.cutTile = halfTile(z, x, y, shape >> 8, colour, texture, new int[] { cBL, cBR, cTR, cTL });
                    }
                    if (WaterAreaRegistry.isWaterOverlay(overlay)) {
                        water(g, registry, z, x, y, overlay, colour, texture);
                    }
                }
            }
        }
    }

    private int underlay(int z, int x, int y, int fallback) {
        if (x >= 104 || y >= 104 || underlays[z][x][y] == -1) {
            return fallback;
        }
        return underlays[z][x][y];
    }

    /**
     * Corners 0..3 are south-west, south-east, north-east, north-west; turned r quarters
     * clockwise, the overlay triangle covers corners r, r+1 and r+3, the underlay one r+1, r+2
     * and r+3.
     */
    private CutTile halfTile(int z, int x, int y, int r, int colour, int texture, int[] underColours) {
        int[] cx = { x, x + 1, x + 1, x };
        int[] cy = { y, y, y + 1, y + 1 };
        CutTile t = new CutTile();
        t.verticesX = new int[4];
        t.verticesY = new int[4];
        t.verticesZ = new int[4];
        for (int i = 0; i < 4; i++) {
            t.verticesX[i] = cx[i] * 128;
            t.verticesZ[i] = cy[i] * 128;
            t.verticesY[i] = heights[z][cx[i]][cy[i]];
        }
        // For r = 1, a, b, c and d are corners 1, 2, 3 and 0.
        int a = r & 3, b = (r + 1) & 3, c = (r + 2) & 3, d = (r + 3) & 3;
        t.trianglePoints1 = new int[] { a, b };
        t.trianglePoints2 = new int[] { b, c };
        t.trianglePoints3 = new int[] { d, d };
        t.color1 = new int[] { colour, underColours[b] };
        t.color2 = new int[] { colour, underColours[c] };
        t.color3 = new int[] { colour, underColours[d] };
        t.groundTextures = new int[] { texture, -1 };
        // A NONE colour paints as 0 on the map.
        t.color = colour == NONE ? 0 : Rasterizer.hsl2rgb[colour];
        return t;
    }

    private void water(Ground g, WaterAreaRegistry registry, int z, int x, int y, int overlay, int colour, int texture) {
        int rgb = colour == NONE ? 0 : Rasterizer.hsl2rgb[colour];
        if (registry != null) {
            registry.flagOverlayTile(z, x, y, overlay, rgb);
        }
        // A texture of 0 or below falls back to the overlay id.
        g.waterOverlayTexture = texture > 0 ? texture : overlay;
        WaterAreaRegistry.WaterProfile profile = WaterRenderer.registry().profileFor(baseX + x, baseY + y, overlay);
        g.waterReplacementTexture = profile.floorReplacementTexture;
        g.waterProfileFloorColor = profile.floorColor;
        g.waterProfileFloorHeightStrength = profile.floorHeightStrength;
        g.waterProfileFloorHeightFalloff = profile.floorHeightFalloff;
        g.waterProfileHeightRadius = profile.heightSampleRadius;
    }

    /**
     * Adds the objects whose models have arrived since they were decoded; with requestModels,
     * asks the fetcher (once there is one) for the models of each object still waiting.
     */
    public void managePlacements(Client client, WorldController wc, Clipping[] clippings, boolean requestModels) {
        // Removal goes through the iterator, so entries can be dropped during the walk.
        for (Iterator<Placement> it = pending.iterator(); it.hasNext();) {
            Placement p = it.next();
            ObjectDef def = ObjectDef.forID(p.id);
            if (def == null) {
                it.remove();
            } else if (def.isLoaded(p.type)) {
                addToScene(def, p, wc, true);
                it.remove();
            } else if (requestModels && !p.requested && client.onDemandFetcher != null) {
                def.prefetchModels(client.onDemandFetcher);
                p.requested = true;
            }
        }
    }

    public boolean areAllObjectsLoaded() {
        return pending.isEmpty();
    }

    private static final class Placement {
        final int id, plane, x, y, type, orientation;
        boolean requested;

        Placement(int id, int plane, int x, int y, int type, int orientation) {
            this.id = id;
            this.plane = plane;
            this.x = x;
            this.y = y;
            this.type = type;
            this.orientation = orientation;
        }
    }
}
