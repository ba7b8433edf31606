package com.taldafen.client.net;

import java.nio.charset.StandardCharsets;

/**
 * Reads the definitions and texture files. Big-endian; a string is its bytes (one byte per char,
 * ISO-8859-1) ended by byte 10.
 */
public class Stream {

	private final byte[] buffer;

	public int currentOffset;

	public Stream(byte[] buffer) {
		this.buffer = buffer;
	}

	public int readByte() {
		return buffer[currentOffset++] & 0xff;
	}

	public byte readSignedByte() {
		return buffer[currentOffset++];
	}

	public int readWord() {
		currentOffset += 2;
		// Advances first and reads the two bytes back; bytes 0x01 0x2C give 300.
		return ((buffer[currentOffset - 2] & 0xff) << 8) | (buffer[currentOffset - 1] & 0xff);
	}

	public int readSignedWord() {
		// The cast sign-extends the 16-bit value, so 0xFFFF gives -1 and 0x7FFF stays 32767.
		return (short) readWord();
	}

	public String readString() {
		return new String(readBytes(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The bytes up to the next 10, which is skipped and not returned.
	 */
	public byte[] readBytes() {
		int start = currentOffset;
		// The buffer must hold a 10 at or after currentOffset; without one the loop runs off the
		// end of the array and throws.
		while (buffer[currentOffset++] != 10) {
		}
		// The length leaves out the terminator. With start 5 and the 10 at 8, the offset ends at 9
		// and 3 bytes are copied.
		byte[] bytes = new byte[currentOffset - start - 1];
		System.arraycopy(buffer, start, bytes, 0, bytes.length);
		return bytes;
	}

	public byte get() {
		return buffer[currentOffset++];
	}

	public int getUnsigned() {
		return buffer[currentOffset++] & 0xff;
	}

	public int getMedium() {
		currentOffset += 3;
		// Bytes 0x01 0x00 0x00 give 65536.
		return ((buffer[currentOffset - 3] & 0xff) << 16) | ((buffer[currentOffset - 2] & 0xff) << 8)
				| (buffer[currentOffset - 1] & 0xff);
	}

	public int getInt() {
		currentOffset += 4;
		return ((buffer[currentOffset - 4] & 0xff) << 24) | ((buffer[currentOffset - 3] & 0xff) << 16)
				| ((buffer[currentOffset - 2] & 0xff) << 8) | (buffer[currentOffset - 1] & 0xff);
	}
}
