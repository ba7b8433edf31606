/*
 * Builds a new map scene apart from the live client state and swaps it in when asked. setData
 * stores per-region byte arrays, offsets and flags and allocates fresh height and ground arrays.
 * process then calls loadNewLandScape until finished is set, and after that hands placement work
 * to the ObjectManager on each call. loadNewLandScape either keeps an existing manager and only
 * flattens and places objects, or builds terrain, flattening and objects from fixed regions or
 * from a 13 by 13 chunk palette over four planes. apply moves the built controller, clippings and
 * ground arrays onto Client and drops the loader's own references.
 */
package com.taldafen.client.util.map;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.terrain.TerrainRenderer;

public class MapLoader {

    private boolean debug = false;
    private Client client = null;
    /**
     * Set only by a load that reaches its end; read by process and allObjectsLoaded.
     */
    private boolean finished = false;
    /**
     * Passed to placeConstructedRegionObjects and never changed in this class.
     */
    private boolean withModels = true;
    private boolean extraFlag = false;
    private boolean finishingStep = false;
    private int mapRegionX = 0;
    private int mapRegionY = 0;
    private boolean dumpMode = false;
    /**
     * One entry per region, indexed in step with objectData and xyArray; a null entry means that
     * region has no terrain.
     */
    private byte[][] terrainData;
    private byte[][] objectData;
    private boolean constructNewRegion;
    /**
     * Each entry packs a region's x in the bits above the low byte and its y in the low byte, as
     * read by >> 8 and & 0xff.
     */
    private int[] xyArray;
    private int baseX, baseY;
    /**
     * Indexed [plane][x][y] over 13 by 13 chunk slots; -1 marks an empty slot.
     */
    private int[][][] paletteBits;
    private int plane;
    private boolean lowMem;
    private byte[][][] byteGroundArray;
    private int[][][] pixelHeightGroundArray;
    private boolean reloadStep;
    private Clipping[] clippings = null;
    private WorldController worldController = null;
    private ObjectManager objectManager = null;
    private boolean cancelled = false;
    /**
     * Taken at construction, so the 5 second limit in allObjectsLoaded counts from when the loader
     * was made, not from setData.
     */
    private long started = System.currentTimeMillis();

    public int getMapRegionX() {
        return mapRegionX;
    }

    public int getMapRegionY() {
        return mapRegionY;
    }

    public boolean isFinishingStep() {
        return finishingStep;
    }

    public MapLoader(Client client) {
        if(debug) {
            System.out.println("[MapLoadeer]: init");
        }
        this.client = client;
    }

    /**
     * Needs loadNewLandScape to have created worldController first. Entities are cleared from both
     * the new controller and the one Client still holds before the swap.
     */
    public void apply(Client client) {
        if(debug) {
            System.out.println("[MapLoadeer]: apply");
        }
        worldController.clearEntities();
        Client.worldController.clearEntities();

        Client.objectManager = objectManager;
        Client.worldController = worldController;
        client.clippings = clippings;
        client.pixelHeightGroundArray = pixelHeightGroundArray;
        client.byteGroundArray = byteGroundArray;
        // Called after the client's ground arrays are replaced, so the renderer is flagged against
        // the new data.
        TerrainRenderer.markDirty();
        pixelHeightGroundArray = null;
        byteGroundArray = null;
        xyArray = null;
        // With terrainData null, a later loadNewLandScape returns at once until setData is called
        // again.
        terrainData = null;
        objectData = null;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * True once 5000 ms have passed since construction, whatever the load state, or once loading
     * is finished and the manager reports all objects loaded. Checking isFinished first keeps
     * objectManager from being used before a load sets it.
     */
    public boolean allObjectsLoaded() {
        return (System.currentTimeMillis() - started > 5000) || (isFinished() && (objectManager.areAllObjectsLoaded()));
    }

    /**
     * Returns false only after cancel. While not finished, the whole load runs in this call. A
     * load that throws, or has no terrainData, leaves finished false, so the next call tries
     * again.
     */
    public boolean process() {

        if(cancelled)
            return false;
        if (!isFinished()) {
            loadNewLandScape();
            return true;
        }

        if (objectManager == null) {
            return true;
        }
        objectManager.managePlacements(client, worldController, clippings, true);

        return true;
    }

    /**
     * Height arrays are 105 by 105 per plane, one more than the 104 by 104 byte arrays, across
     * five planes. finished and objectManager are left as they are.
     */
    public void setData(boolean reloadStep, boolean dumpMode, boolean finishingStep, byte[][] terrainData, byte[][] objectData, int[][][] pixelHeightGroundArray, boolean constructNewRegion, int[] xyArray, int baseX, int baseY, int mapRegionX, int mapRegionY, int[][][] paletteBits, int plane, boolean lowMem, boolean extraFlag, byte[][][] byteGroundArray) {
        if(debug) {
            System.out.println("[MapLoadeer]: data");
        }
        this.reloadStep = reloadStep;
        this.dumpMode = dumpMode;
        this.finishingStep = finishingStep;
        this.terrainData = terrainData;
        this.objectData = objectData;
        this.constructNewRegion = constructNewRegion;
        this.xyArray = xyArray;
        this.baseX = baseX;
        this.baseY = baseY;
        this.mapRegionX = mapRegionX;
        this.mapRegionY = mapRegionY;
        this.paletteBits = paletteBits;
        this.plane = plane;
        this.lowMem = lowMem;
        this.extraFlag = extraFlag;
        this.pixelHeightGroundArray = new int[5][105][105];
        this.byteGroundArray = new byte[5][104][104];
    }

    /**
     * Each call makes a new WorldController and new clippings, one per plane 0 to 3, before any
     * terrain or objects are placed.
     */
    public void loadNewLandScape() {
        if (terrainData == null)
            return;
        if(debug) {
            System.out.println("[MapLoader]: load");
        }
        worldController = new WorldController(pixelHeightGroundArray);
        clippings = new Clipping[4];
        for (int i = 0; i < 4; i++)
            clippings[i] = new Clipping(i);

        // Custom map objects are loaded before any region placement.
        client.loadCustomMapObjects();


        // The reload path keeps an existing manager, loads no terrain, only flattens missing
        // regions and places objects, and sets finished without calling prepareFloorData.
        if (reloadStep) {
            if (objectManager == null) {
                objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
                ObjectManager.startPlane = plane;
            }
            worldController.initToReload();

            int length = terrainData.length;
            for (int i = 0; i < length; i++) {
                // For xyArray[i] = (50 << 8) | 50, offsetX = 50 * 64 - baseX = 3200 - baseX, the
                // region's tile offset inside the scene.
                int offsetX = (xyArray[i] >> 8) * 64 - baseX;
                int offsetY = (xyArray[i] & 0xff) * 64 - baseY;
                // A region with no terrain data gets flattenBlock over its full 64 by 64 tiles, but
                // only while mapRegionY is below 800.
                if ((terrainData[i] == null) && (mapRegionY < 800))
                    objectManager.flattenBlock(offsetY, 64, 64, offsetX);
            }

            for (int i = 0; i < length; i++) {
                byte[] mapData = objectData[i];
                if (mapData != null) {
                    int offsetX = (xyArray[i] >> 8) * 64 - baseX;
                    int offsetY = (xyArray[i] & 0xff) * 64 - baseY;
                    objectManager.placeRegionObjects(offsetX, clippings, offsetY, worldController, mapData, Model.DEFAULT_POOL);
                }
            }

            finished = true;
            return;
        }

        try {
            int x, y;
            worldController.initToNull(3);
            objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
            ObjectManager.startPlane = plane;
            int length = terrainData.length;
            if (!constructNewRegion) {
                for (int i = 0; i < length; i++) {
                    int offsetX = (xyArray[i] >> 8) * 64 - baseX;
                    int offsetY = (xyArray[i] & 0xff) * 64 - baseY;
                    byte[] mapData = terrainData[i];
                    if (mapData != null) {
                        // The last two values are the scene origin in absolute tiles; for
                        // mapRegionX 400 that is (400 - 6) * 8 = 3152.
                        objectManager.loadRegion(mapData, offsetY, offsetX, (mapRegionX - 6) * 8, (mapRegionY - 6) * 8, clippings);
                    }
                }

                // Flattening runs only after every region's terrain has been loaded.
                for (int i = 0; i < length; i++) {
                    int offsetX = (xyArray[i] >> 8) * 64 - baseX;
                    int offsetY = (xyArray[i] & 0xff) * 64 - baseY;
                    if ((terrainData[i] == null) && (mapRegionY < 800)) {
                        objectManager.flattenBlock(offsetY, 64, 64, offsetX);
                    }
                }

                // Objects are placed only after all terrain and flattening is done.
                for (int i = 0; i < length; i++) {
                    byte[] mapData = objectData[i];
                    if (mapData != null) {
                        int offsetX = (xyArray[i] >> 8) * 64 - baseX;
                        int offsetY = (xyArray[i] & 0xff) * 64 - baseY;
                        objectManager.placeRegionObjects(offsetX, clippings, offsetY, worldController, mapData, Model.DEFAULT_POOL);
                    }
                }
            }
            if (constructNewRegion) {
                for (int i = 0; i < 4; i++) {

                    for (x = 0; x < 13; x++) {

                        for (y = 0; y < 13; y++) {
                            // packed chunk reference: rotation, flags and source chunk coordinates
                            int packed = paletteBits[i][x][y];
                            // Bits 24-25 hold rotation, 14-23 chunkX, 3-13 chunkY and 1-2 flags.
                            // For chunkX 402 and chunkY 403, regionKey is (50 << 8) + 50 = 12850,
                            // and the offsets within that region are (402 & 7) * 8 = 16 and (403 &
                            // 7) * 8 = 24 tiles.
                            if (packed != -1) {
                                int rotation = packed >> 24 & 3;
                                int flags = packed >> 1 & 3;
                                int chunkX = packed >> 14 & 0x3ff;
                                int chunkY = packed >> 3 & 0x7ff;
                                int regionKey = (chunkX / 8 << 8) + chunkY / 8;

                                for (int k = 0; k < xyArray.length; k++) {
                                    if ((xyArray[k] != regionKey) || (terrainData[k] == null)) {
                                        continue;
                                    }
                                    // Target tiles are the slot's x * 8 and y * 8. The break means
                                    // only the first matching region with terrain is used.
                                    objectManager.constructRegion(rotation, flags, clippings, x * 8, (chunkX & 7) * 8, terrainData[k], (chunkY & 7) * 8, i, y * 8);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Only plane 0 is checked, and each empty slot gets flattenBlock over its own 8 by 8
                // tile block.
                for (int i = 0; i < 13; i++) {
                    for (int j1 = 0; j1 < 13; j1++) {
                        if (paletteBits[0][i][j1] == -1) {
                            objectManager.flattenBlock(j1 * 8, 8, 8, i * 8);
                        }
                    }
                }

                for (int i = 0; i < 4; i++) {

                    for (x = 0; x < 13; x++) {

                        for (y = 0; y < 13; y++) {
                            int packed = paletteBits[i][x][y];
                            if (packed != -1) {
                                int rotation = packed >> 24 & 3;
                                int flags = packed >> 1 & 3;
                                int chunkX = packed >> 14 & 0x3ff;
                                int chunkY = packed >> 3 & 0x7ff;
                                int regionKey = (chunkX / 8 << 8) + chunkY / 8;

                                for (int k = 0; k < xyArray.length; k++) {
                                    if ((xyArray[k] != regionKey) || (objectData[k] == null)) {
                                        continue;
                                    }
                                    // This loop has no break, so each matching index with object
                                    // data places its objects into the slot.
                                    objectManager.placeConstructedRegionObjects(clippings, worldController, rotation, x * 8, (chunkY & 7) * 8, i, objectData[k], (chunkX & 7) * 8, flags, y * 8, withModels, Model.DEFAULT_POOL);
                                }
                            }
                        }
                    }
                }

            }
            // Runs after all terrain and objects for either layout are in place.
            objectManager.prepareFloorData(clippings, worldController);

            int lowestPlane = ObjectManager.lowestFloorPlane;
            if (lowestPlane > plane) {
                lowestPlane = plane;
            }
            if (lowestPlane < plane - 1) {
                lowestPlane = plane - 1;
            }
            // In lowMem mode drawing starts from the manager's lowest floor plane, otherwise from
            // plane 0.
            if (lowMem) {
                worldController.setDrawingStartHeight(ObjectManager.lowestFloorPlane);
            } else {
                worldController.setDrawingStartHeight(0);
            }

            int minX = (mapRegionX - 6) / 8 - 1;
            int maxX = (mapRegionX + 6) / 8 + 1;
            int minY = (mapRegionY - 6) / 8 - 1;
            int maxY = (mapRegionY + 6) / 8 + 1;

            if (extraFlag) {
                minX = 49;
                maxX = 50;
                minY = 49;
                maxY = 50;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
