/*
 * Reads a fixed byte array through each Stream reader in turn, every call moving currentOffset
 * past the bytes it used.
 */
package com.taldafen.client.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StreamTest {

	@Test
	void readsBigEndianValuesAndStringsEndedByTen() {
		Stream s = new Stream(new byte[] {
				(byte) 0xff, (byte) 0xff, 0x12, 0x34, (byte) 0xff, (byte) 0xfe,
				'L', 'o', 'g', 10, 'a', 'b', 10,
				(byte) 0x80, (byte) 0x80, 0x01, 0x02, 0x03, (byte) 0x80, 0, 0, 1 });
		// Values are big-endian; byte 10 ends both strings and byte runs.
		assertEquals(255, s.readByte());
		assertEquals(-1, s.readSignedByte());
		assertEquals(0x1234, s.readWord());
		assertEquals(-2, s.readSignedWord());
		assertEquals("Log", s.readString());
		assertArrayEquals(new byte[] { 'a', 'b' }, s.readBytes());
		// The same 0x80 value reads as -128 signed and 128 unsigned.
		assertEquals(-128, s.get());
		assertEquals(128, s.getUnsigned());
		assertEquals(0x010203, s.getMedium());
		assertEquals(0x80000001, s.getInt());
		// 6 + 4 + 3 + 1 + 1 + 3 + 4 = 22: every byte read, none left.
		assertEquals(22, s.currentOffset);
	}
}
