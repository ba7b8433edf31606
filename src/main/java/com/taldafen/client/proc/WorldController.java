package com.taldafen.client.proc;

import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.model.object.GroundDecoration;
import com.taldafen.client.model.object.GroundItem;
import com.taldafen.client.model.object.SolidObject;
import com.taldafen.client.model.object.WallObject;
import com.taldafen.client.model.object.WallObjectDecoration;
import com.taldafen.client.render.terrain.EmpsWorldRenderer;
import com.taldafen.client.render.terrain.TerrainRenderer;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded scene: 4 planes of 104 x 104 tiles with their floors and objects, the corner heights
 * (Y-down world units, 128 per tile) and the camera the renderers read. {@link #render} runs on
 * the game thread once per frame.
 */
public class WorldController {

    /** Camera position in world units; camHeight is its height. */
    public static int camX, camY, camHeight;
    /** Camera yaw and pitch, 0..2047. */
    public static int camYaw, camPitch;
    /** Tiles drawn around the camera on each side. */
    public static int viewDistance = 50;
    /**
     * Static, so every WorldController shares them; each render call overwrites them.
     */
    private static int centerX, centerY, heightLevel;

    public final Ground[][][] groundArray = new Ground[4][104][104];
    public final int[][][] pixelHeightGroundArray;
    public boolean offsetCamera;
    private int drawStartX, drawStartY, drawEndX = 104, drawEndY = 104;
    /**
     * drawingEndHeight is exclusive; the default of 4 covers planes 0..3.
     */
    private int drawingStartHeight, drawingEndHeight = 4;
    /** Entities added for the current frame, removed by clearEntities. */
    private final List<SolidObject> entities = new ArrayList<>();

    public WorldController(int[][][] heights) {
        pixelHeightGroundArray = heights;
    }

    public int[][][] getHeights() {
        return pixelHeightGroundArray;
    }

    public static int getCenterX() {
        return centerX;
    }

    public static int getCenterY() {
        return centerY;
    }

    /** The highest plane drawn this frame. */
    public static int getHeightLevel() {
        return heightLevel;
    }

    public int getDrawStartX() {
        return drawStartX;
    }

    public int getDrawStartY() {
        return drawStartY;
    }

    public int getDrawEndX() {
        return drawEndX;
    }

    public int getDrawEndY() {
        return drawEndY;
    }

    public int getDrawingStartHeight() {
        return drawingStartHeight;
    }

    public int getDrawingEndHeight() {
        return drawingEndHeight;
    }

    /** Empties planes 0..maxPlane. */
    public void initToNull(int maxPlane) {
        // A negative maxPlane empties nothing; values above 3 stop at 3.
        for (int z = 0; z <= maxPlane && z < 4; z++) {
            for (int x = 0; x < 104; x++) {
                java.util.Arrays.fill(groundArray[z][x], null);
            }
        }
        entities.clear();
        // Resets the lowest drawn plane to 0.
        drawingStartHeight = 0;
    }

    /** Takes every object off the scene and keeps the floors, for objects to be placed again. */
    public void initToReload() {
        for (Ground[][] plane : groundArray) {
            for (Ground[] row : plane) {
                for (Ground g : row) {
                    if (g != null) {
                        // The solidObjects array is kept and only its slots are cleared.
                        java.util.Arrays.fill(g.solidObjects, null);
                        g.solidObjectCount = 0;
                        g.wallObj = null;
                        g.wallDecorObj = null;
                        g.groundDecor = null;
                        g.groundItem = null;
                    }
                }
            }
        }
        entities.clear();
    }

    public void initToReload2() {
        initToNull(3);
    }

    /** Sets the lowest plane drawn. */
    public void setDrawingStartHeight(int plane) {
        drawingStartHeight = plane;
    }

    public void clearEntities() {
        for (SolidObject s : entities) {
            // Walks the footprint recorded at add time, coordX..highestX by coordY..highestY.
            for (int x = s.coordX; x <= s.highestX; x++) {
                for (int y = s.coordY; y <= s.highestY; y++) {
                    removeSolid(groundArray[s.plane][x][y], s);
                }
            }
        }
        entities.clear();
    }

    /**
     * Creates the Ground on first use, so adding to an empty tile works.
     */
    Ground tile(int plane, int x, int y) {
        Ground g = groundArray[plane][x][y];
        if (g == null) {
            g = groundArray[plane][x][y] = new Ground(plane, x, y);
        }
        return g;
    }

    public void addGroundDecoration(int plane, int x, int y, int height, Animable decor, long uid, byte flags) {
        GroundDecoration d = new GroundDecoration();
        d.posX = x * 128 + 64;
        d.posY = y * 128 + 64;
        d.posZ = height;
        d.decor = decor;
        d.uid = uid;
        d.flags = flags;
        tile(plane, x, y).groundDecor = d;
    }

    public void addWallObject(int plane, int x, int y, int height, Animable model1, Animable model2, long uid, byte flags) {
        WallObject w = new WallObject();
        w.posX1 = w.posX2 = x * 128 + 64;
        w.posY1 = w.posY2 = y * 128 + 64;
        w.posZ1 = w.posZ2 = height;
        w.wallModel1 = model1;
        w.wallModel2 = model2;
        w.uid1 = uid;
        // uid2 stays 0 when there is no second model.
        w.uid2 = model2 == null ? 0 : uid;
        w.flags = flags;
        tile(plane, x, y).wallObj = w;
    }

    public void addWallDecoration(int plane, int x, int y, int height, Animable animable, long uid, byte flags) {
        WallObjectDecoration d = new WallObjectDecoration();
        d.posX = x * 128 + 64;
        d.posY = y * 128 + 64;
        d.posZ = height;
        d.animable = animable;
        d.uid = uid;
        d.flags = flags;
        tile(plane, x, y).wallDecorObj = d;
    }

    /**
     * Puts an object over sizeX by sizeY tiles from (x, y), drawn at world (worldX, worldY,
     * height). Returns false, adding nothing, when a tile already holds five objects.
     */
    public boolean addSolidObject(int plane, int x, int y, int sizeX, int sizeY, int worldX, int worldY, int height,
            Animable animable, int orientation, long uid, byte flags, boolean isEntity) {
        // Clamped to 103. An object 3 wide at x 102 covers only tiles 102 and 103.
        int x1 = Math.min(103, x + sizeX - 1), y1 = Math.min(103, y + sizeY - 1);
        for (int tx = x; tx <= x1; tx++) {
            for (int ty = y; ty <= y1; ty++) {
                Ground g = groundArray[plane][tx][ty];
                // Every tile is checked before any is changed, so a full tile leaves the object
                // entirely unadded. A tile not yet created counts as having room.
                if (g != null && g.solidObjectCount >= g.solidObjects.length) {
                    return false;
                }
            }
        }
        SolidObject s = new SolidObject();
        s.coordX = x;
        s.coordY = y;
        s.highestX = x1;
        s.highestY = y1;
        s.sizeX = sizeX;
        s.sizeY = sizeY;
        s.displayX = worldX;
        s.displayY = worldY;
        s.displayHeight = height;
        s.plane = plane;
        s.xRotation = orientation;
        s.animable = animable;
        s.uid = uid;
        s.faceAndTypeFlag = flags;
        s.isEntity = isEntity;
        for (int tx = x; tx <= x1; tx++) {
            for (int ty = y; ty <= y1; ty++) {
                Ground g = tile(plane, tx, ty);
                g.solidObjects[g.solidObjectCount++] = s;
            }
        }
        if (isEntity) {
            entities.add(s);
        }
        return true;
    }

    private static void removeSolid(Ground g, SolidObject s) {
        if (g == null) {
            return;
        }
        for (int i = 0; i < g.solidObjectCount; i++) {
            if (g.solidObjects[i] == s) {
                // Shifts the later entries down one place, keeping their order; removing index 0
                // of 3 moves 2 entries.
                System.arraycopy(g.solidObjects, i + 1, g.solidObjects, i, g.solidObjectCount - i - 1);
                g.solidObjects[--g.solidObjectCount] = null;
                return;
            }
        }
    }

    /**
     * Paints one tile of the world map as 4 x 4 pixels from pixels[offset], rows stride apart, the
     * top row being the tile's north edge. A cut tile is painted in its overlay colour.
     */
    public void calcMinimapHD(int[] pixels, int offset, int plane, int x, int y, int stride) {
        Ground g = groundArray[plane][x][y];
        if (g == null) {
            return;
        }
        CutTile cut = g.cutTile;
        SquareTile sq = g.squareTile;
        // The same value as ObjectManager's NONE. A square tile with no colour at its top-right
        // corner is not painted.
        if (cut == null && (sq == null || sq.colorTR == 12345678)) {
            return;
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                int rgb;
                if (cut != null) {
                    rgb = cut.color;
                } else {
                    // Rows 0-1 are the north half, so they take the top corners.
                    int hsl = row < 2 ? (col < 2 ? sq.colorTL : sq.colorTR) : (col < 2 ? sq.colorBL : sq.colorBR);
                    // A NONE corner takes the top-right colour. The mask keeps the index within
                    // the 16-bit table.
                    rgb = Rasterizer.hsl2rgb[(hsl == 12345678 ? sq.colorTR : hsl) & 0xFFFF];
                }
                pixels[offset + row * stride + col] = rgb;
            }
        }
    }

    /**
     * The per-frame scene walk: stores the camera (position and angles) and the focus tile, sets
     * the draw window to viewDistance tiles around the camera and planes drawingStartHeight..plane,
     * and hands every visible object and entity to EmpsWorldRenderer (and, when its native path
     * is off, to TerrainRenderer's object meshes).
     */
    public void render(int cameraX, int cameraY, int cameraHeight, int yaw, int pitch, int plane, int focusTileX, int focusTileY) {
        camX = cameraX;
        camY = cameraY;
        camHeight = cameraHeight;
        camYaw = yaw;
        camPitch = pitch;
        centerX = focusTileX;
        centerY = focusTileY;
        heightLevel = plane;
        // 128 units per tile, so a camera at 6500 is on tile 50.
        int tileX = cameraX >> 7, tileY = cameraY >> 7;
        drawStartX = Math.max(0, Math.min(104, tileX - viewDistance));
        drawStartY = Math.max(0, Math.min(104, tileY - viewDistance));
        // With tileX 30 and viewDistance 50, the window runs from 0 to 81 (exclusive). End is
        // never below start, so an empty window is allowed.
        drawEndX = Math.max(drawStartX, Math.min(104, tileX + viewDistance + 1));
        drawEndY = Math.max(drawStartY, Math.min(104, tileY + viewDistance + 1));
        // The plane is clamped to 0..3 and the end is exclusive: plane 5 draws up to plane 3.
        drawingEndHeight = Math.max(0, Math.min(3, plane)) + 1;

        // Opened before any record call and published only after the whole walk.
        EmpsWorldRenderer.beginFrameCollection();
        for (int z = drawingStartHeight; z < drawingEndHeight; z++) {
            for (int x = drawStartX; x < drawEndX; x++) {
                for (int y = drawStartY; y < drawEndY; y++) {
                    Ground g = groundArray[z][x][y];
                    if (g != null) {
                        collect(g, x, y);
                        if (g.subGround != null) {
                            collect(g.subGround, x, y);
                        }
                    }
                }
            }
        }
        EmpsWorldRenderer.publishCollectedTransforms();
        TerrainRenderer.publishObjectGeometry(this, plane);
        TerrainRenderer.publishEntityGeometry(this, plane);
    }

    private static void collect(Ground g, int x, int y) {
        for (int i = 0; i < g.solidObjectCount; i++) {
            SolidObject s = g.solidObjects[i];
            // An object over several tiles is handed over from its south-west tile only.
            if (s != null && s.coordX == x && s.coordY == y) {
                record(s.animable, s.displayX, s.displayHeight, s.displayY, s.xRotation, s.uid, s.isEntity, x, y);
            }
        }
        WallObject w = g.wallObj;
        if (w != null) {
            record(w.wallModel1, w.posX1, w.posZ1, w.posY1, w.xRotation1, w.uid1, false, x, y);
            record(w.wallModel2, w.posX2, w.posZ2, w.posY2, w.xRotation2, w.uid2, false, x, y);
        }
        WallObjectDecoration wd = g.wallDecorObj;
        if (wd != null) {
            record(wd.animable, wd.posX, wd.posZ, wd.posY, wd.xRotation, wd.uid, false, x, y);
        }
        GroundDecoration gd = g.groundDecor;
        if (gd != null) {
            // The ground decoration's two rotation fields are summed.
            record(gd.decor, gd.posX, gd.posZ, gd.posY, gd.xRotationPlus + gd.xRotation, gd.uid, false, x, y);
        }
        GroundItem item = g.groundItem;
        if (item != null) {
            // The three layers share one uid; bits 62 and 61 keep them apart, as publishTransforms does.
            record(item.animable2, item.posX, item.posZ - 7 - item.extraZ, item.posY, item.xRotation, item.uid + 0x4000000000000000L, false, x, y);
            record(item.animable3, item.posX, item.posZ - 5 - item.extraZ, item.posY, item.xRotation, item.uid + 0x2000000000000000L, false, x, y);
            record(item.animable1, item.posX, item.posZ - 3 - item.extraZ, item.posY, item.xRotation, item.uid, false, x, y);
        }
    }

    /** A Model is drawn from its cached mesh unless it is an entity; any other Animable is posed now. */
    private static void record(Animable a, int x, int height, int y, int orientation, long uid, boolean isEntity, int tileX, int tileY) {
        if (a == null) {
            return;
        }
        if (a instanceof Model) {
            EmpsWorldRenderer.recordVisibleModel((Model) a, x, height, y, orientation, uid, isEntity, 1f, tileX, tileY);
            return;
        }
        // Posed per frame, so it is recorded as an entity, not as a cached mesh.
        Model m = a.getRotatedModel(Model.DEFAULT_POOL, tileX, tileY, uid);
        if (m != null) {
            // The posed model's height is copied back to the Animable.
            a.modelHeight = m.modelHeight;
            EmpsWorldRenderer.recordVisibleModel(m, x, height, y, orientation, uid, true, 1f, tileX, tileY);
        }
    }
}
