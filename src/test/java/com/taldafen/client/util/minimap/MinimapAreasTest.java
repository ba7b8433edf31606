/*
 * Writes a map_areas.dat with two labels into a one-file archive and checks that MinimapAreas.load
 * reads each name, type and coordinate pair. A second load from an archive without that file must
 * leave the static list empty.
 */
package com.taldafen.client.util.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.taldafen.client.io.StreamLoader;

class MinimapAreasTest {

	@Test
	void readsTheLabelsAndAnArchiveWithoutThemClearsThem() throws IOException {
		ByteArrayOutputStream areas = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(areas);
		// The label count comes first, then per label a name ended by a newline, a type byte, and
		// x and y as shorts.
		out.writeShort(2);
		// The slash is part of the name and must come back unchanged.
		out.writeBytes("Old/Town\n");
		out.writeByte(0);
		out.writeShort(3234);
		out.writeShort(3242);
		out.writeBytes("Pond\n");
		out.writeByte(2);
		out.writeShort(3226);
		out.writeShort(3217);

		MinimapAreas.load(new StreamLoader(archive("map_areas.dat", areas.toByteArray())));
		assertEquals(2, MinimapAreas.areas.size());
		MinimapArea town = MinimapAreas.areas.get(0);
		assertEquals("Old/Town", town.getName());
		assertEquals(3234, town.getX());
		assertEquals(3242, town.getY());
		assertEquals(2, MinimapAreas.areas.get(1).getType());

		// MinimapAreas.areas is static, so this load has to clear the two labels from the first
		// one.
		MinimapAreas.load(new StreamLoader(archive("loc.dat", new byte[1])));
		assertTrue(MinimapAreas.areas.isEmpty());
	}

	/** io.StreamLoader's container with one file. */
	private static byte[] archive(String name, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Name and newline, then an int length, then the bytes.
		out.writeBytes(name + "\n");
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}
}
