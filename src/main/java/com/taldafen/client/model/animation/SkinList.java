package com.taldafen.client.model.animation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * One animation frame: stepCount steps, step q applying skeleton transform transformIds[q] with
 * modifierX/Y/Z[q]. A frame id is (animation file id << 16) | frame index in that file.
 */
public final class SkinList {

	/** Decoded animation files by file id. */
	private static final Map<Integer, SkinList[]> files = new ConcurrentHashMap<>();

	public FrameReader frameReader;
	public int stepCount;
	public int[] transformIds;
	public int[] modifierX;
	public int[] modifierY;
	public int[] modifierZ;

	/** The frame, or null while its file is not loaded (or the id is out of range). */
	public static SkinList forID(int id) {
		// Negative ids, including the null frame -1, never name a frame.
		if (id < 0) {
			return null;
		}
		// The top 16 bits pick the file and the low 16 the frame. For example, id 0x30005 is frame
		// 5 of file 3.
		SkinList[] frames = files.get(id >>> 16);
		int index = id & 0xffff;
		return frames == null || index >= frames.length ? null : frames[index];
	}

	/** Frame -1 is "no frame": the model keeps its rest pose. */
	public static boolean isNullFrame(int id) {
		return id == -1;
	}

	/**
	 * Decodes one animation file (gzip-wrapped or plain). Layout, big-endian:
	 * <pre>
	 * u8 transformCount T
	 * T × (u8 opcode, u8 labelCount L, L × u8 label)         the skeleton
	 * u16 frameCount F
	 * F × (u8 stepCount S, S × (u8 transform, s16 dx, s16 dy, s16 dz))
	 * </pre>
	 */
	public static void load(int fileId, byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(gunzip(data));
		// Every frame of one file shares this skeleton object.
		FrameReader skeleton = new FrameReader();
		int transforms = in.get() & 0xff;
		skeleton.opcode = new int[transforms];
		skeleton.labels = new int[transforms][];
		for (int t = 0; t < transforms; t++) {
			skeleton.opcode[t] = in.get() & 0xff;
			int[] labels = new int[in.get() & 0xff];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = in.get() & 0xff;
			}
			skeleton.labels[t] = labels;
		}
		SkinList[] frames = new SkinList[in.getShort() & 0xffff];
		for (int f = 0; f < frames.length; f++) {
			SkinList frame = new SkinList();
			frame.frameReader = skeleton;
			int steps = in.get() & 0xff;
			frame.stepCount = steps;
			frame.transformIds = new int[steps];
			frame.modifierX = new int[steps];
			frame.modifierY = new int[steps];
			frame.modifierZ = new int[steps];
			for (int q = 0; q < steps; q++) {
				frame.transformIds[q] = in.get() & 0xff;
				// Offsets are signed 16-bit, so each lies in -32768..32767.
				frame.modifierX[q] = in.getShort();
				frame.modifierY[q] = in.getShort();
				frame.modifierZ[q] = in.getShort();
			}
			frames[f] = frame;
		}
		// forID sees the file only after every frame is built, and a reload replaces it whole.
		files.put(fileId, frames);
	}

	/** Cache entries may arrive still gzipped (they are stored as received). */
	public static byte[] gunzip(byte[] data) {
		// Data that does not start with the gzip magic bytes 1f 8b is returned unchanged.
		if (data.length < 2 || data[0] != 0x1f || data[1] != (byte) 0x8b) {
			return data;
		}
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
