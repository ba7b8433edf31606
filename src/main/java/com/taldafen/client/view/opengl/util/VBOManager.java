package com.taldafen.client.view.opengl.util;

import com.taldafen.client.view.opengl.gl15.model.ModelVBO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The models to draw this frame and the ones casting shadows, each with its placement. Filled
 * from any thread (glAddModel, the decoration areas), drawn and emptied by VBORenderer on the GL
 * thread. Queuing a model also records its uid as used, for the VBO deletion check.
 */
public class VBOManager {

	public static final class Entry {
		public final long uid;
		/** Translation: x, second ground axis z, height y (scene units, 128 per tile). */
		public final int x, z, y;
		/** Rotations about the height, x and z axes in 2048ths of a turn. */
		public final int yaw, pitch, roll;
		public final ModelVBO vbo;
		/** Scale per axis; all 0 (as the decoration areas pass) draws unscaled. */
		public final float scaleX, scaleY, scaleZ;

		Entry(long uid, int x, int z, int y, int yaw, int pitch, int roll, ModelVBO vbo, float scaleX, float scaleY,
				float scaleZ) {
			this.uid = uid;
			this.x = x;
			this.z = z;
			this.y = y;
			this.yaw = yaw;
			this.pitch = pitch;
			this.roll = roll;
			this.vbo = vbo;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.scaleZ = scaleZ;
		}
	}

	private static final List<Entry> models = new ArrayList<Entry>();
	private static final List<Entry> shadows = new ArrayList<Entry>();
	/**
	 * A set, so a uid queued many times in a frame is recorded once. Only takeUsed empties it, not
	 * clear.
	 */
	private static final Set<Long> used = new HashSet<Long>();

	public static synchronized void addModel(long uid, int x, int z, int y, int yaw, int pitch, int roll, ModelVBO vbo,
			float scaleX, float scaleY, float scaleZ) {
		used.add(uid);
		models.add(new Entry(uid, x, z, y, yaw, pitch, roll, vbo, scaleX, scaleY, scaleZ));
	}

	public static synchronized void addModelShadow(long uid, int x, int z, int y, int yaw, int pitch, int roll,
			ModelVBO vbo, float scaleX, float scaleY, float scaleZ) {
		used.add(uid);
		shadows.add(new Entry(uid, x, z, y, yaw, pitch, roll, vbo, scaleX, scaleY, scaleZ));
	}

	public static synchronized List<Entry> models() {
		// Returns a copy made under the lock, so the GL thread can iterate while other threads
		// keep adding.
		return new ArrayList<Entry>(models);
	}

	public static synchronized List<Entry> shadows() {
		return new ArrayList<Entry>(shadows);
	}

	/** The uids queued since the last call; the record starts empty again. */
	public static synchronized Set<Long> takeUsed() {
		// Copying and clearing happen under one lock, so no uid added between the two steps is
		// lost.
		Set<Long> taken = new HashSet<Long>(used);
		used.clear();
		return taken;
	}

	/** Ends the frame: both lists start empty again. */
	public static synchronized void clear() {
		// used is kept, so the deletion check sees every uid queued since its last takeUsed,
		// across frames.
		models.clear();
		shadows.clear();
	}
}
