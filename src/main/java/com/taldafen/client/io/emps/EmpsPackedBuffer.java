/*
 * Decodes big-endian numbers, length-prefixed arrays and UTF-8 strings from a byte array. Each
 * read advances a shared cursor, so values must be read in the order they were written.
 */
package com.taldafen.client.io.emps;

import java.io.UnsupportedEncodingException;

public final class EmpsPackedBuffer {

	public final byte[] buffer;
	public int offset;

	public EmpsPackedBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.offset = 0;
	}

	public int readUByte() {
		return buffer[offset++] & 0xff;
	}

	public boolean readBoolean() {
		return readUByte() >= 1;
	}

	/**
	 * Two bytes FF FE give 65534, which becomes -2.
	 */
	public int readShort() {
		offset += 2;
		int value = ((buffer[offset - 2] & 0xff) << 8) + (buffer[offset - 1] & 0xff);
		if (value > 32767) {
			value -= 65536;
		}
		return value;
	}

	public int readUShort() {
		offset += 2;
		return ((buffer[offset - 2] & 0xff) << 8) + (buffer[offset - 1] & 0xff);
	}

	/**
	 * Values of 2^31 or more wrap to negative ints.
	 */
	public int readUInt() {
		offset += 4;
		return ((buffer[offset - 4] & 0xff) << 24)
				+ ((buffer[offset - 3] & 0xff) << 16)
				+ ((buffer[offset - 2] & 0xff) << 8)
				+ (buffer[offset - 1] & 0xff);
	}

	public short[] readShortArray() {
		// A length byte of 0 returns null, 255 means a following unsigned short holds the real
		// length, and any other value is the length itself.
		int length = readUByte();
		if (length == 0) {
			return null;
		}
		if (length == 255) {
			length = readUShort();
		}
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = (short) readShort();
		}
		return values;
	}

	public String readString() {
		int length = readUShort();
		// readUShort never returns -1, so 65535 is the value that marks null.
		if (length == -1 || length == 65535) {
			return null;
		}
		if (length == 0) {
			return "";
		}
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, offset, bytes, 0, length);
		offset += length;
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	public int[] readIntArray() {
		int length = readUByte();
		if (length == 0) {
			return null;
		}
		if (length == 255) {
			length = readUShort();
		}
		int[] values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = readUInt();
		}
		return values;
	}
}
