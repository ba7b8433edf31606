/*
 * One minimap tile covering 12 regions. On construction it asks for the terrain and object files
 * of every map square around its region and counts the answers in dataArrival. Once all have
 * answered, the first render call builds the ground into static buffers shared by all tiles and
 * draws a 512×512 sprite on a worker thread. spriteStatus goes 0 (waiting), 1 (building), 2
 * (ready). The build holds the lock on Client.instance and clears the shared buffers first, and
 * destroy returns the GPU handle for the loader to free.
 */
package com.taldafen.client.util.minimap;

import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.signlink;

public class MinimapPart {

	public int getMapRegionX() {
		return mapRegionX;
	}

	public int getMapRegionY() {
		return mapRegionY;
	}

	private static boolean debug = false;
	private final int mapRegionX, mapRegionY;
	private final int baseX, baseY;
	private final Client client;
	private final MinimapLoader loader;
	private byte[][] terrainData, objectData;
	private int[] terrainFileIds, objectFileIds, xyArray;
	private Sprite sprite = null;
	private final long hash;
	private int zoom = 100;

	public MinimapPart(Client client, long hash, int mapRegionX, int mapRegionY, MinimapLoader loader) {
		debug = false;
		if (debug) {
			System.out.println("[MinimapPart]: init: " + mapRegionX + "/" + mapRegionY);
		}
		this.client = client;
		this.hash = hash;
		this.loader = loader;
		this.mapRegionX = mapRegionX;
		this.mapRegionY = mapRegionY;
		// First tile of the loaded area, six regions below this one; region 384 gives 3024.
		this.baseX = (mapRegionX - 6) * 8;
		this.baseY = (mapRegionY - 6) * 8;
		request(client.onDemandFetcher);
	}

	// returns the sprite's gpu hash, or 0 if there is no sprite
	public long destroy() {
		long spriteID = 0;
		// A null terrainData is what makes later dataArrival and loadMap calls return early.
		terrainData = null;
		objectData = null;
		terrainFileIds = null;
		objectFileIds = null;
		xyArray = null;
		if (sprite != null) {
			spriteID = sprite.gpuHash;
			sprite.myPixels = null;
		}
		sprite = null;
		return spriteID;
	}

	/**
	 * Four planes of 104×104 tiles, with heights on the 105×105 corners; shared by every tile, so
	 * only one build may use them at a time.
	 */
	private static byte[][][] byteGroundArray = new byte[4][104][104];
	private static int[][][] pixelHeightGroundArray = new int[4][105][105];
	private static ObjectManager objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
	private static WorldController worldController = new WorldController(pixelHeightGroundArray);
	private static Clipping[] clippings = new Clipping[4];
	static {
		for (int i = 0; i < 4; i++) {
			clippings[i] = new Clipping(i);
		}
	}

	private int arrivalsNow = 0;
	private int arrivalsRequired = 0;

	/**
	 * Heights have one more row and column, so the loop runs to 104 and guards the byte array.
	 * Fresh ObjectManager and WorldController objects are then bound to the same arrays.
	 */
	private void clearGround() {
		for (int z = 0; z < 4; z++) {
			for (int x = 0; x <= 104; x++) {
				for (int y = 0; y <= 104; y++) {
					if (x < 104 && y < 104) {
						byteGroundArray[z][x][y] = (byte) 0;
					}
					pixelHeightGroundArray[z][x][y] = 0;
				}
			}
		}
		worldController.initToReload2();
		objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
		worldController = new WorldController(pixelHeightGroundArray);
	}

	/**
	 * A null terrainData means destroy() already ran. Each id fills at most one slot; a null buffer
	 * marks it -1. Every call counts, so the build starts once all requested files have answered.
	 */
	public void dataArrival(OnDemandData odd, boolean dumping) {
		if (terrainData == null) {
			// i got destroyed :(
			return;
		}
		arrivalsNow++;

		// One loop pass checks both the terrain and the object slot, so an id stops at the first
		// slot it matches.
		for (int k = 0; k < terrainData.length; k++) {
			if (terrainFileIds[k] == odd.ID) {
				terrainData[k] = odd.buffer;
				if (odd.buffer == null) {
					terrainFileIds[k] = -1;
				}
				break;
			}
			if (objectFileIds[k] == odd.ID) {
				objectData[k] = odd.buffer;
				if (odd.buffer == null) {
					objectFileIds[k] = -1;
				}
				break;
			}
		}

		// Only dumping builds here; normal tiles build from render once the counts match.
		if (dumping && arrivalsNow == arrivalsRequired) {
			Client.baseX = (mapRegionX - 6) * 8;
			Client.baseY = (mapRegionY - 6) * 8;
			clearGround(); // clear it to prevent leftovers
			loadMap(dumping);
		}
	}

	/**
	 * Decodes terrain for each square. Dumping stops after floor preparation. Otherwise missing
	 * terrain squares are flattened while mapRegionY < 800, then objects are placed. Offsets:
	 * square 50 with baseX 3024 gives 50 * 64 - 3024 = 176.
	 */
	private void loadMap(boolean dumping) {
		if (terrainData == null) {
			return; // normal map destroyed!
		}
		int mapLength = terrainData.length;
		for (int k = 0; k < mapLength; k++) {
			// xyArray packs square x in the high byte and y in the low; a square is 64 tiles, so
			// offsetX is its offset from baseX.
			int offsetX = (xyArray[k] >> 8) * 64 - baseX;
			int offsetY = (xyArray[k] & 0xff) * 64 - baseY;
			byte[] mapData = terrainData[k];
			if (mapData != null) {
				objectManager.loadRegion(mapData, offsetY, offsetX, ((mapRegionX - 6) * 8), ((mapRegionY - 6) * 8),
						clippings);
			}
		}

		if (dumping) {
			// Marks the build off-scene, so the live scene's water registry is left alone.
			objectManager.prepareMap(worldController, clippings);
			objectManager.prepareFloorData(clippings, worldController);
			return;
		}

		for (int k = 0; k < mapLength; k++) {
			int offsetX = (xyArray[k] >> 8) * 64 - baseX;
			int offsetY = (xyArray[k] & 0xff) * 64 - baseY;
			if (terrainData[k] == null && mapRegionY < 800) {
				objectManager.flattenBlock(offsetY, 64, 64, offsetX);
			}
		}

		for (int l = 0; l < mapLength; l++) {
			byte[] mapData = objectData[l];
			if (mapData != null) {
				int offsetX = (xyArray[l] >> 8) * 64 - baseX;
				int offsetY = (xyArray[l] & 0xff) * 64 - baseY;
				objectManager.placeRegionObjects(offsetX, clippings, offsetY, worldController, mapData, Model.DEFAULT_POOL,
						false, true);
			}
		}
		objectManager.prepareMap(worldController, clippings);

		if (!dumping) {
			objectManager.prepareFloorData(clippings, worldController);
		}
	}

	/**
	 * A negative UID marks a sprite not yet drawn: the first draw uses its pixels and flips the
	 * sign. Later draws free the pixels and scale the sprite to 512 * zoom / 100, e.g. 768 at zoom
	 * 150.
	 */
	public void render(int w, int h, int zoom) {
		this.zoom = zoom;
		if (sprite != null && spriteStatus == 2) {
			if (sprite.UID < 0) {
				sprite.drawSprite(w, h, true);
				sprite.UID *= -1;
			} else {
				int widthHeight = 512 * zoom / 100;
				sprite.maxWidth = widthHeight;
				sprite.maxHeight = widthHeight;
				sprite.myPixels = null;
				sprite.drawSprite(w, h, true);
			}

		} else if (arrivalsNow == arrivalsRequired && spriteStatus == 0) {
			spriteStatus = 1;
			// build the sprite on a worker thread
			signlink.soundpool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (Client.instance) {
							clearGround();
							loadMap(false);
							prepareSprite();
							spriteStatus = 2;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			});
		}
	}

	private long spriteHash() {
		return Client.stringToLong("minimap-" + mapRegionX + "-" + mapRegionY);
	}

	/**
	 * Each tile is 4 px wide and tall, so a row step is size * 4 and rows run from 103 down,
	 * putting higher y nearer the top. Plane z + 1 is also drawn where its flag bit 8 is set.
	 */
	private void drawFloor(int z, int[] pixels, int size) {
		for (int y = 0; y < 104; y++) {
			int offset = 24624 + (103 - y) * size * 4;
			for (int x = 0; x < 104; x++) {
				if ((byteGroundArray[z][x][y] & 0x18) == 0) {
					worldController.calcMinimapHD(pixels, offset, z, x, y, size);
				}
				if (z < 3 && (byteGroundArray[z + 1][x][y] & 8) != 0) {
					worldController.calcMinimapHD(pixels, offset, z + 1, x, y, size);
				}
				offset += 4;
			}
		}
	}

	/**
	 * Draws the other planes first, then the current plane over them, then extras for that plane
	 * only. It only does this when no sprite exists yet.
	 */
	private void prepareSprite() {
		int plane = Client.plane;
		if (sprite == null) {
			int imageSize = 512;
			sprite = new Sprite(imageSize, imageSize);
			sprite.clearPixels();
			sprite.UID = spriteHash();
			if (sprite.UID > 0) {
				sprite.UID *= -1;
			}
			int[] pixels = sprite.myPixels;
			for (int z = 0; z < 4; z++) {
				if (z == plane) {
					continue;
				}
				drawFloor(z, pixels, imageSize);
			}
			drawFloor(plane, pixels, imageSize);
			int z = plane;
			for (int y = 0; y < 104; y++) {
				for (int x = 0; x < 104; x++) {
					if ((byteGroundArray[z][x][y] & 0x18) == 0) {
						client.drawMinimapExtras(worldController, sprite.myPixels, y, 0xEEEEEE, x, 0xEE0000, z,
								imageSize, false);
					}
					if (z < 3 && (byteGroundArray[z + 1][x][y] & 8) != 0) {
						client.drawMinimapExtras(worldController, sprite.myPixels, y, 0xEEEEEE, x, 0xEE0000, z + 1,
								imageSize, false);
					}
				}
			}
		}
	}

	/**
	 * The first pass only counts squares to size the arrays; region 384 spans squares 47..48 on
	 * each axis, giving 4. Each square asks for terrain (type 0) and objects (type 1); an id of -1
	 * is not requested and does not add to arrivalsRequired.
	 */
	public void request(OnDemandFetcher onDemandFetcher) {
		terrainData = null;

		int squareCount = 0;
		for (int xx = (mapRegionX - 6) / 8; xx <= (mapRegionX + 6) / 8; xx++) {
			for (int yy = (mapRegionY - 6) / 8; yy <= (mapRegionY + 6) / 8; yy++) {
				squareCount++;
			}
		}

		terrainData = new byte[squareCount][];
		objectData = new byte[squareCount][];
		xyArray = new int[squareCount];
		terrainFileIds = new int[squareCount];
		objectFileIds = new int[squareCount];

		int i = 0;
		for (int xx = (mapRegionX - 6) / 8; xx <= (mapRegionX + 6) / 8; xx++) {
			for (int yy = (mapRegionY - 6) / 8; yy <= (mapRegionY + 6) / 8; yy++) {
				xyArray[i] = (xx << 8) + yy;
				int fileId = onDemandFetcher.getMapFileId(0, yy, xx);
				if ((terrainFileIds[i] = fileId) != -1) {
					loader.addMap(fileId, this);
					onDemandFetcher.addRequest(3, fileId, true);
					arrivalsRequired++;
				}
				fileId = onDemandFetcher.getMapFileId(1, yy, xx);
				if ((objectFileIds[i] = fileId) != -1) {
					loader.addMap(fileId, this);
					onDemandFetcher.addRequest(3, fileId, true);
					arrivalsRequired++;
				}
				i++;
			}
		}
	}

	private int spriteStatus = 0;

	public long getHash() {
		return hash;
	}

}
