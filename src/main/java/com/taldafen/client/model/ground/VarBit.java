package com.taldafen.client.model.ground;

import com.taldafen.client.io.StreamLoader;

import java.nio.ByteBuffer;

/** Bits lowBit..highBit of client setting settingId. */
public final class VarBit {

	/**
	 * Indexed by varbit id. load replaces the whole array.
	 */
	public static VarBit[] cache = new VarBit[0];

	public int settingId;
	public int lowBit;
	public int highBit;

	public static void unpackConfig(StreamLoader archive) {
		load(archive.getDataForName("varbit.dat"));
	}

	/** varbit.dat, big-endian: u16 count, then count × (u16 settingId, u8 lowBit, u8 highBit). */
	public static void load(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data);
		VarBit[] bits = new VarBit[in.getShort() & 0xffff];
		for (int i = 0; i < bits.length; i++) {
			VarBit b = new VarBit();
			b.settingId = in.getShort() & 0xffff;
			b.lowBit = in.get() & 0xff;
			b.highBit = in.get() & 0xff;
			bits[i] = b;
		}
		// Published only after every entry is read, so a truncated file keeps the previous table.
		cache = bits;
	}
}
