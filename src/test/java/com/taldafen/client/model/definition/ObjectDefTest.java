/*
 * Builds loc.dat and loc.idx in memory, packs them with archive() into the byte form StreamLoader
 * reads, runs ObjectDef.unpackConfig and then looks objects up with ObjectDef.forID, so the
 * lookups see what unpacking stored. The third test also changes static client coordinates and
 * reads a private field by reflection.
 */
package com.taldafen.client.model.definition;

import static org.junit.jupiter.api.Assertions.*;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class ObjectDefTest {

	@Test
	void readsDefinitionsFromLocDatAndLocIdx() throws IOException {
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(entry);
		e.writeByte(2);
		e.write("Door\n".getBytes("ISO-8859-1"));
		e.writeByte(14);
		e.writeByte(2);
		e.writeByte(15);
		e.writeByte(3);
		e.writeByte(18);
		e.writeByte(30);
		// Opcode 30 carries "hidden", yet actions slot 0 is expected to stay null; opcode 31 fills
		// slot 1.
		e.write("hidden\n".getBytes("ISO-8859-1"));
		e.writeByte(31);
		e.write("Open\n".getBytes("ISO-8859-1"));
		e.writeByte(77);
		// Opcode 77: varbit 65535 reads back as -1, then setting 7, then a count byte of 1 giving
		// two child words, 1 and 65535 (read as -1).
		e.writeShort(65535);
		e.writeShort(7);
		e.writeByte(1);
		e.writeShort(1);
		e.writeShort(65535);
		e.writeByte(0);

		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream i = new DataOutputStream(idx);
		// Count, then one length word per entry: 1 for object 0, which is its end opcode alone,
		// then the door's size.
		i.writeShort(2);
		i.writeShort(1);
		i.writeShort(entry.size());
		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		// Two header bytes, then object 0's end opcode, so the door entry starts at offset 3.
		dat.write(new byte[] { 0, 0, 0 });
		dat.write(entry.toByteArray());

		ObjectDef.unpackConfig(new StreamLoader(archive("loc.dat", dat.toByteArray(), "loc.idx", idx.toByteArray())));
		ObjectDef door = ObjectDef.forID(1);

		assertEquals("Door", door.name);
		assertEquals(2, door.sizeX);
		assertEquals(3, door.sizeY);
		assertTrue(door.solid);
		assertFalse(door.impenetrable);
		assertArrayEquals(new String[] { null, "Open", null, null, null }, door.actions);
		assertTrue(door.hasActions);
		assertEquals(-1, door.varbitId);
		assertEquals(7, door.settingIndex);
		assertArrayEquals(new int[] { 1, -1 }, door.childrenIDs);
		assertEquals(22, ObjectDef.totalObjects);
	}

	@Test
	void aSecondModelListIsSkippedWhole() throws IOException {
		// Opcode 1 (one model), then opcode 5 (one entry of two words), then the name.
		byte[] entry = { 1, 1, 0, 100, 10, 5, 1, 0, 0, 0, 101, 2, 'T', 'r', 'e', 'e', '\n', 0 };
		// Reading the name after opcode 5 shows that opcode's list was consumed to the byte.
		unpack(1, entry);
		ObjectDef tree = ObjectDef.forID(0);
		assertEquals("Tree", tree.name);
	}

	@Test
	void regionTextureSwapsLeaveTheDefinitionAsItWas() throws Exception {
		// Object 1902 gets the swaps inside the block; each build after a cache miss adds them again.
		unpack(1903, new byte[] { 1, 1, 0, 100, 10, 0 });
		Model.loadModelData(100, new byte[6]);
		Client.baseX = 2800;
		Client.baseY = 3400;
		try {
			ObjectDef def = ObjectDef.forID(1902);
			assertNotNull(def.generateModel(10, 0, 0, 0, 0, 0, -1, -1));
			// Flushing forces the second call to build again instead of reusing the cached model.
			ObjectDef.flushModelCache();
			assertNotNull(def.generateModel(10, 0, 0, 0, 0, 0, -1, -1));
			// Private field read by reflection; null means no saved textures linger on the
			// definition after both builds.
			Field textures = ObjectDef.class.getDeclaredField("originalModelTextures");
			textures.setAccessible(true);
			assertNull(textures.get(def));
		} finally {
			Client.baseX = Client.baseY = 0;
			ObjectDef.flushModelCache();
		}
	}

	/** Entries 0..count-1 of {0}, the last one {@code last} instead. */
	private static void unpack(int count, byte[] last) throws IOException {
		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream i = new DataOutputStream(idx);
		i.writeShort(count);
		dat.write(new byte[2]);
		for (int id = 0; id < count; id++) {
			byte[] e = id == count - 1 ? last : new byte[] { 0 };
			dat.write(e);
			i.writeShort(e.length);
		}
		ObjectDef.unpackConfig(new StreamLoader(archive("loc.dat", dat.toByteArray(), "loc.idx", idx.toByteArray())));
	}

	/**
	 * Each file is its name, a byte 10 ending it, a four-byte big-endian length, then the data.
	 */
	private static byte[] archive(String name1, byte[] data1, String name2, byte[] data2) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Object[] f : new Object[][] { { name1, data1 }, { name2, data2 } }) {
			out.write(((String) f[0]).getBytes("ISO-8859-1"));
			out.writeByte(10);
			out.writeInt(((byte[]) f[1]).length);
			out.write((byte[]) f[1]);
		}
		return bytes.toByteArray();
	}
}
