/*
 * Checks that Decompressor stores only the given length of each buffer under its id, gives null
 * for an id never stored, and reads the same entries back when a new instance opens the same
 * directory.
 */
package com.taldafen.client.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecompressorTest {

	@TempDir
	File dir;

	@Test
	void storesTheGivenLengthAndKeepsItAcrossARestart() {
		Decompressor store = new Decompressor(dir);
		// Length 3 with a 5-byte array keeps only the first three bytes.
		store.put(3, new byte[] { 1, 2, 3, 4, 5 }, 7);
		// A zero-length entry counts as stored: it comes back as an empty array, not null.
		store.put(0, new byte[0], 8);
		assertArrayEquals(new byte[] { 1, 2, 3 }, store.get(7));
		assertNull(store.get(6));

		// A new instance on the same directory stands for a restart and must read from disk.
		Decompressor restarted = new Decompressor(dir);
		assertArrayEquals(new byte[] { 1, 2, 3 }, restarted.get(7));
		assertArrayEquals(new byte[0], restarted.get(8));
	}
}
