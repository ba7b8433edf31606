/*
 * Builds a small region by hand and runs it through MapLoader.setData, process and apply. It then
 * checks what lands in the client's scene: heights, underlay and overlay colours, water flags,
 * objects and clipping. Object definitions come from a loc.dat/loc.idx archive made in setUp,
 * which loads models 100 and 101 but holds back 102, so object 4 must wait for a later process.
 * The client and its scene are static and shared by every test.
 */
package com.taldafen.client.util.map;

import static org.junit.jupiter.api.Assertions.*;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.definition.ObjectDef;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.terrain.EmpsWorldRenderer;
import com.taldafen.client.render.terrain.WaterRenderer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A region read through MapLoader and ObjectManager as the client joins them. */
class MapLoaderTest {

	// Region (50, 50) at the scene origin: baseX = (406 - 6) * 8 = 3200 = 50 * 64.
	private static final int MAP_REGION = 406;
	/**
	 * Absolute tile coordinate of the scene's south-west corner, passed as both base x and base y.
	 */
	private static final int BASE = 3200;
	/**
	 * Region key with x in the high byte and y in the low byte: 50 << 8 | 50 = 12850.
	 */
	private static final int KEY = 50 << 8 | 50;

	/**
	 * Created once in setUp and shared, so each load writes into the same client.
	 */
	private static Client client;

	@BeforeAll
	static void setUp() throws IOException {
		client = new Client();
		// As loadGameData does: a scene exists before the first region load.
		Client.worldController = new WorldController(new int[4][105][105]);
		// Objects: 0 none, 1 a 2x1 crate (model 100), 2 a wall (model 101), 3 a ground decoration
		// that does not clip, 4 waits for model 102.
		byte[][] entries = {
				{ 0 },
				{ 1, 1, 0, 100, 10, 14, 2, 0 },
				{ 1, 1, 0, 101, 0, 0 },
				{ 17, 0 },
				{ 1, 1, 0, 102, 10, 0 } };
		// The data file starts with two zero bytes before the first entry.
		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		dat.write(new byte[2]);
		ByteArrayOutputStream idxBytes = new ByteArrayOutputStream();
		DataOutputStream idx = new DataOutputStream(idxBytes);
		// The index holds the entry count, then each entry's length as a short, in the order the
		// entries are appended to dat.
		idx.writeShort(entries.length);
		for (byte[] e : entries) {
			dat.write(e);
			idx.writeShort(e.length);
		}
		// loc.dat and loc.idx are packed into one archive by the helper below and unpacked into
		// the object definitions.
		ObjectDef.unpackConfig(new StreamLoader(archive("loc.dat", dat.toByteArray(), "loc.idx", idxBytes.toByteArray())));
		Model.loadModelData(100, triangle());
		// Model 102 is not loaded here, so object 4 cannot be placed on the first process.
		Model.loadModelData(101, triangle());
	}

	@Test
	void regionLoadsHeightsFloorsObjectsAndClipping() throws IOException {
		// One terrain file and one object file for the single region in the key list.
		MapLoader loader = load(new byte[][] { terrain() }, new byte[][] { objects() });
		WorldController wc = Client.worldController;
		Ground[][] plane = wc.groundArray[0];
		Clipping clip = client.clippings[0];

		// Heights step by -8 per tile: -8 * 37 = -296.
		assertEquals(-8 * 37, client.pixelHeightGroundArray[0][37][5]);
		// The underlay 1000 written for every plane 0 tile shows up as the tile colour.
		assertEquals(1000, plane[1][1].squareTile.colorTR);
		// Tile (10, 10) carries the extra 2, 1 record and comes back with byteGroundArray value 1
		// and the floor clip flag.
		assertEquals(1, client.byteGroundArray[0][10][10]);
		assertTrue((clip.clipData[10][10] & Clipping.FLOOR) != 0);

		// Water overlay 669 over the whole tile, flagged for the water pass.
		Ground water = plane[20][20];
		// Colour 500 comes from the overlay record written at (20, 20).
		assertEquals(500, water.squareTile.colorBL);
		assertEquals(669, water.waterOverlayTexture);
		assertTrue(water.waterProfileFloorColor >= 0);
		// Only this one tile is flagged for the water pass.
		assertEquals(1, WaterRenderer.registry().flaggedCellCount());
		// Half overlay turned once: overlay triangle textured 3, underlay triangle untextured.
		assertNotNull(plane[21][20].cutTile);
		// The overlay at (21, 20) uses shape 1 and rotation 1, so the tile becomes a cut tile with
		// one texture per triangle.
		assertArrayEquals(new int[] { 3, -1 }, plane[21][20].cutTile.groundTextures);

		// The 2x1 crate turned once covers (30,30) and (30,31).
		assertTrue(plane[30][30].solidObjects[0].animable instanceof Model);
		// A 2 x 1 object is a single object shared by both tiles it covers.
		assertSame(plane[30][30].solidObjects[0], plane[30][31].solidObjects[0]);
		assertEquals(10, ObjectManager.getObjectType(plane[30][30].solidObjects[0].uid));
		assertTrue((clip.clipData[30][31] & Clipping.OBJECT) != 0);
		// The rotation puts the crate's second tile at (30, 31), so (31, 30) stays unclipped.
		assertEquals(0, clip.clipData[31][30]);
		// The north wall marks both tiles it separates.
		assertNotNull(plane[40][40].wallObj.wallModel1);
		assertTrue((clip.clipData[40][40] & Clipping.WALL_NORTH) != 0);
		assertTrue((clip.clipData[40][41] & Clipping.WALL_SOUTH) != 0);
		assertNotNull(plane[5][5].groundDecor);
		// The ground decoration is placed but adds no clipping.
		assertEquals(0, clip.clipData[5][5]);

		// Object 4 waits for its model, then the next process places it.
		assertEquals(0, plane[50][50].solidObjectCount);
		// Supplying the model lets the next process place the waiting object.
		Model.loadModelData(102, triangle());
		loader.process();
		assertNotNull(plane[50][50].solidObjects[0].animable);
		// With object 4 placed, no object is left pending.
		assertTrue(Client.objectManager.areAllObjectsLoaded());

		// Renders with the camera over the placed objects; the collected static count must cover
		// at least three of them.
		wc.render(30 * 128, 25 * 128, -600, 0, 256, 0, 30, 30);
		assertTrue(EmpsWorldRenderer.lastCollectStaticCount() >= 3);
	}

	@Test
	void regionWithoutFilesLeavesAnEmptyFlatScene() {
		// One region whose terrain and object files are both null.
		load(new byte[1][], new byte[1][]);
		for (Ground[] row : Client.worldController.groundArray[0]) {
			for (Ground g : row) {
				assertNull(g);
			}
		}
		// With no terrain, plane 0 stays flat at height 0 while plane 1 reads -240.
		assertEquals(0, client.pixelHeightGroundArray[0][12][40]);
		assertEquals(-240, client.pixelHeightGroundArray[1][12][40]);
		assertEquals(0, client.clippings[0].clipData[12][40]);
	}

	@Test
	void reloadPlacesEachObjectOnce() throws IOException {
		MapLoader loader = new MapLoader(client);
		// The first flag is true and there is no terrain, so only the object file is loaded again
		// onto the existing scene.
		loader.setData(true, false, false, new byte[1][], new byte[][] { objects() }, null, false, new int[] { KEY }, BASE, BASE,
				MAP_REGION, MAP_REGION, null, 0, false, false, null);
		loader.process();
		loader.apply(client);
		// A count of 1 on (30, 30) shows the crate was not stacked on top of what the scene
		// already held there.
		assertEquals(1, Client.worldController.groundArray[0][30][30].solidObjectCount);
	}

	/**
	 * Runs a full load of the single region and returns the loader, so a test can call process
	 * again.
	 */
	private static MapLoader load(byte[][] terrain, byte[][] objects) {
		MapLoader loader = new MapLoader(client);
		loader.setData(false, false, false, terrain, objects, null, false, new int[] { KEY }, BASE, BASE,
				MAP_REGION, MAP_REGION, null, 0, false, false, null);
		loader.process();
		// Fails here if process stopped short, before apply runs on an unfinished loader.
		assertTrue(loader.isFinished());
		loader.apply(client);
		return loader;
	}

	/** Plane 0 sloping down east with underlay 1000; a blocked tile, a water tile and a half overlay. */
	private static byte[] terrain() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Four planes of 64 x 64 tiles, x outer and y inner; only plane 0 carries records.
		for (int z = 0; z < 4; z++) {
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					if (z == 0) {
						// Opcode 1 with a short height that drops by 8 per x step.
						out.writeByte(1);
						out.writeShort(-8 * x);
						// Opcode 3 with underlay 1000.
						out.writeByte(3);
						out.writeShort(1000);
						if (x == 10 && y == 10) {
							out.writeByte(2);
							out.writeByte(1);
						}
						if (x == 20 && y == 20) {
							overlay(out, 669, 0, 0, 500, 65535);
						}
						if (x == 21 && y == 20) {
							overlay(out, 7, 1, 1, 600, 3);
						}
					}
					// The 0 byte closes each tile's record list, so tiles on planes 1 to 3 hold
					// only it.
					out.writeByte(0);
				}
			}
		}
		return bytes.toByteArray();
	}

	private static void overlay(DataOutputStream out, int id, int shape, int rotation, int colour, int texture) throws IOException {
		// Overlay record: byte 4, then id, shape, rotation, colour and texture.
		out.writeByte(4);
		out.writeShort(id);
		out.writeByte(shape);
		out.writeByte(rotation);
		out.writeShort(colour);
		out.writeShort(texture);
	}

	private static byte[] objects() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each record is object id, plane, x, y, type and rotation; the crate is id 1 at (30, 30)
		// with type 10, which getObjectType reads back.
		int[][] records = { { 1, 0, 30, 30, 10, 1 }, { 2, 0, 40, 40, 0, 1 }, { 3, 0, 5, 5, 22, 0 }, { 4, 0, 50, 50, 10, 0 } };
		for (int[] r : records) {
			// The id is a short and the other five fields are one byte each.
			out.writeShort(r[0]);
			for (int i = 1; i < 6; i++) {
				out.writeByte(r[i]);
			}
		}
		return bytes.toByteArray();
	}

	/** One face over three vertices, in Model.decode's layout. */
	private static byte[] triangle() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Counts come first: three vertices and one face.
		out.writeShort(3);
		out.writeShort(1);
		out.writeShort(0);
		// Each vertex is three shorts followed by one byte.
		int[][] vertices = { { -64, 0, -64 }, { 64, 0, -64 }, { 0, -100, 64 } };
		for (int[] v : vertices) {
			out.writeShort(v[0]);
			out.writeShort(v[1]);
			out.writeShort(v[2]);
			out.writeByte(0);
		}
		// The face's three vertex indices.
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(2);
		out.writeShort(5000);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(-1);
		out.writeShort(-1);
		return bytes.toByteArray();
	}

	static byte[] archive(Object... nameAndData) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < nameAndData.length; i += 2) {
			byte[] data = (byte[]) nameAndData[i + 1];
			// ISO-8859-1 keeps each name character as one byte; a newline (10) ends the name
			// before the int length.
			out.write(((String) nameAndData[i]).getBytes("ISO-8859-1"));
			out.writeByte(10);
			out.writeInt(data.length);
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
