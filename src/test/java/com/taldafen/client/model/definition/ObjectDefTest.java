package com.taldafen.client.model.definition;

import static org.junit.jupiter.api.Assertions.*;

import com.taldafen.client.io.StreamLoader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
		e.write("hidden\n".getBytes("ISO-8859-1"));
		e.writeByte(31);
		e.write("Open\n".getBytes("ISO-8859-1"));
		e.writeByte(77);
		e.writeShort(65535);
		e.writeShort(7);
		e.writeByte(1);
		e.writeShort(1);
		e.writeShort(65535);
		e.writeByte(0);

		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream i = new DataOutputStream(idx);
		i.writeShort(2);
		i.writeShort(1);
		i.writeShort(entry.size());
		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		dat.write(new byte[] { 0, 0, 0 });
		dat.write(entry.toByteArray());

		ObjectDef.unpackConfig(new StreamLoader(archive("loc.dat", dat.toByteArray(), "loc.idx", idx.toByteArray())));
		ObjectDef door = ObjectDef.forID(1);

		assertEquals("Door", door.name);
		assertEquals(2, door.sizeX);
		assertEquals(3, door.sizeY);
		assertTrue(door.unClippable);
		assertFalse(door.impenetrable);
		assertArrayEquals(new String[] { null, "Open", null, null, null }, door.actions);
		assertTrue(door.hasActions);
		assertEquals(-1, door.varbitId);
		assertEquals(7, door.settingIndex);
		assertArrayEquals(new int[] { 1, -1 }, door.childrenIDs);
		assertEquals(22, ObjectDef.totalObjects);
	}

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
