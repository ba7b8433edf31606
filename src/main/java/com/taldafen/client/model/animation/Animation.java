package com.taldafen.client.model.animation;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;

import java.nio.ByteBuffer;

/** An animation sequence: frame ids (see {@link SkinList}) and how many ticks each is shown. */
public final class Animation {

	public static Animation[] anims = new Animation[0];

	public int frameCount;
	public int[] frameIds;
	public int[] frameLengths;

	public static void unpackConfig(StreamLoader archive) {
		load(archive.getDataForName("seq.dat"));
	}

	/**
	 * seq.dat, big-endian: u16 count, then per sequence u8 frameCount n, n × (i32 frame id,
	 * u16 length in ticks). Every slot gets a sequence, empty ones with no frames.
	 */
	public static void load(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data);
		// The count is unsigned, up to 65535 sequences.
		Animation[] seqs = new Animation[in.getShort() & 0xffff];
		for (int i = 0; i < seqs.length; i++) {
			Animation a = new Animation();
			a.frameCount = in.get() & 0xff;
			a.frameIds = new int[a.frameCount];
			a.frameLengths = new int[a.frameCount];
			for (int f = 0; f < a.frameCount; f++) {
				a.frameIds[f] = in.getInt();
				a.frameLengths[f] = in.getShort() & 0xffff;
			}
			seqs[i] = a;
		}
		// The table is swapped in whole, so readers never see it half filled. A short file throws
		// BufferUnderflowException and keeps the old table.
		anims = seqs;
	}

	/** Asks for every animation file this sequence's frames live in that is not loaded yet. */
	public void load(int id) {
		for (int f = 0; f < frameCount; f++) {
			if (SkinList.forID(frameIds[f]) == null) {
				request(frameIds[f]);
			}
		}
	}

	/** True when both frames are loaded; a missing one is asked for. */
	public static boolean framesLoaded(int frame1, int frame2) {
		boolean loaded = true;
		// Both frames are checked even when the first is missing, so one call asks for both.
		for (int id : new int[] { frame1, frame2 }) {
			if (SkinList.forID(id) == null) {
				request(id);
				loaded = false;
			}
		}
		return loaded;
	}

	/** A prior request: the fetcher hands the file to SkinList.load. */
	private static void request(int frameId) {
		Client client = Client.instance;
		OnDemandFetcher fetcher = client == null ? null : client.onDemandFetcher;
		if (fetcher != null && frameId >= 0) {
			// A frame id holds its animation file in the upper 16 bits; for example, 0x00030005
			// asks for file 3. Negative ids are never requested.
			fetcher.addRequest(1, frameId >>> 16, true);
		}
	}
}
