/*
 * Builds minimal mono 8 kHz PCM WAV files with wav() and feeds them to WavCodec.normalizeTo16Bit:
 * 8-bit input is rewritten as 16-bit, while 16-bit and non-WAV input come back as the same array.
 */
package com.taldafen.client.model.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class WavCodecTest {

	static byte[] wav(int bits, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
				.putInt(8000 * bits / 8).putShort((short) (bits / 8)).putShort((short) bits);
		b.put("data".getBytes()).putInt(data.length).put(data);
		return b.array();
	}

	@Test
	void eightBitSamplesBecomeSigned16Bit() {
		// Unsigned 8-bit samples map as (s - 128) << 8: 0 gives -32768, 128 gives 0, 255 gives
		// 32512.
		byte[] out = WavCodec.normalizeTo16Bit(wav(8, new byte[] { 0, (byte) 128, (byte) 255 }));
		ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + 6, out.length);
		// Header offsets 34, 32 and 40 hold bits per sample, block align and data size, 3 samples
		// x 2 bytes = 6.
		assertEquals(16, b.getShort(34));
		assertEquals(2, b.getShort(32));
		assertEquals(6, b.getInt(40));
		assertEquals(-32768, b.getShort(44));
		assertEquals(0, b.getShort(46));
		assertEquals(32512, b.getShort(48));
	}

	@Test
	void sixteenBitAndForeignDataPassThrough() {
		byte[] sixteen = wav(16, new byte[] { 1, 2 });
		assertSame(sixteen, WavCodec.normalizeTo16Bit(sixteen));
		byte[] junk = new byte[60];
		assertSame(junk, WavCodec.normalizeTo16Bit(junk));
	}
}
