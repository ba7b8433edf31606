/*
 * Drives minimap drawing against a map store kept in a temporary dir. The first test renders one
 * world-map tile made of four regions, polling until pixels appear. It then checks colours where a
 * region has terrain and blank pixels where it has no files. The second test fills the loader's
 * tile map through process at the widest zoom on a large screen and checks that renderMap keeps
 * every tile process made.
 */
package com.taldafen.client.util.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldafen.client.signlink;
import com.taldafen.client.io.Decompressor;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.entity.Player;
import com.taldafen.client.view.DrawingArea;
import com.taldafen.client.view.Rasterizer;

class MinimapPartTest {

	@TempDir
	File store;

	@Test
	void drawsTheRegionTilesFromTheMapFilesAndLeavesMissingSquaresBlank() throws Exception {
		Client client = new Client();
		// Store 4 holds map files, keyed by the ids from the fetcher's map index.
		client.decompressors[4] = new Decompressor(store);
		client.onDemandFetcher = new OnDemandFetcher();
		signlink.soundpool = Executors.newSingleThreadExecutor();
		Client.myPlayer = new Player();
		// A world-map tile at region 406 spans squares 50..51 x 50..51: two with terrain, one
		// without files (not in the map index), one the server lacks (empty entries).
		client.onDemandFetcher.loadMapIndex(new byte[] { 0, 3, 50, 50, 0, 0, 0, 1, 51, 50, 0, 2, 0, 3, 51, 51, 0, 4, 0, 5 });
		put(client, 50, 50, terrain(1000), new byte[0]);
		put(client, 51, 50, terrain(2000), new byte[0]);
		// Region (51, 51) is in the index, but both of its files are empty.
		put(client, 51, 51, new byte[0], new byte[0]);
		MinimapLoader loader = new MinimapLoader(client);
		client.minimapLoader = loader;
		// Plane 0, with 406 for both region coordinates.
		MinimapPart part = new MinimapPart(client, 0, 406, 406, loader);

		// A 512 x 512 surface, installed as the drawing area before render.
		int[] pixels = new int[512 * 512];
		DrawingArea.initDrawingArea(512, 512, pixels);
		// Polls up to 500 times with 10 ms sleeps, about 5 s, until tile (0, 0)'s pixel leaves 0:
		// row 48 + 4 * 103 = 460, column 48.
		for (int i = 0; i < 500 && pixels[48 + 512 * (48 + 4 * 103)] == 0; i++) {
			part.render(0, 0, 100);
			Thread.sleep(10);
		}
		// 4 px per scene tile, 48 px margin, rows from the north: tile (x, y) at (48 + 4x, 48 + 4(103 - y)).
		assertEquals(Rasterizer.hsl2rgb[1000], pixels[(48 + 4 * 103) * 512 + 48]);
		// Tile (70, 0) lies in the second region (tiles 64 to 127) and is drawn at column 48 + 4 *
		// 70 = 328.
		assertEquals(Rasterizer.hsl2rgb[2000], pixels[(48 + 4 * 103) * 512 + 48 + 4 * 70]);
		// Tile (10, 70) falls in region (50, 51), which has no files, so its pixel at row 48 + 4 *
		// 33 = 180, column 88 stays 0.
		assertEquals(0, pixels[(48 + 4 * (103 - 70)) * 512 + 48 + 4 * 10]);
	}

	@Test
	void tilesMadeByProcessSurviveTheNextDrawAtFullZoom() throws Exception {
		Client client = new Client();
		client.onDemandFetcher = new OnDemandFetcher();
		signlink.soundpool = Executors.newSingleThreadExecutor();
		Client.myPlayer = new Player();
		// A 4K screen, the player at tile (3200, 3200), zoom 200.
		Client.baseX = Client.baseY = 3200;
		Client.clientWidth = 3840;
		Client.clientHeight = 2160;
		MinimapLoader loader = new MinimapLoader(client);
		Client.baseX = Client.baseY = 0;
		for (int i = 0; i < 10; i++)
			loader.setZoom(-1);
		// A 64 x 64 drawing area is enough, since only the loader's tile map is checked.
		DrawingArea.initDrawingArea(64, 64, new int[64 * 64]);
		loader.process();
		Field maps = MinimapLoader.class.getDeclaredField("maps");
		maps.setAccessible(true);
		// The number of tiles process created, read from the private maps field.
		int made = ((Map<?, ?>) maps.get(loader)).size();
		Method renderMap = MinimapLoader.class.getDeclaredMethod("renderMap");
		renderMap.setAccessible(true);
		renderMap.invoke(loader);
		// The draw must not drop any tile that process made.
		assertEquals(made, ((Map<?, ?>) maps.get(loader)).size());
	}

	private static void put(Client client, int squareX, int squareY, byte[] terrain, byte[] objects) {
		// getMapFileId takes the file type first, then y before x; type 0 is terrain and type 1
		// objects.
		client.decompressors[4].put(terrain.length, terrain, client.onDemandFetcher.getMapFileId(0, squareY, squareX));
		client.decompressors[4].put(objects.length, objects, client.onDemandFetcher.getMapFileId(1, squareY, squareX));
	}

	/** ObjectManager's terrain file: plane 0 all underlay {@code hsl}, planes 1-3 empty. */
	private static byte[] terrain(int hsl) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int z = 0; z < 4; z++) {
			for (int t = 0; t < 64 * 64; t++) {
				if (z == 0) {
					// Opcode 3 with the hsl value as two bytes, high byte first; write keeps only
					// the low 8 bits of each.
					out.write(3);
					out.write(hsl >> 8);
					out.write(hsl);
				}
				// A 0 ends each tile, so planes 1 to 3 are 4096 terminators each.
				out.write(0);
			}
		}
		return out.toByteArray();
	}
}
