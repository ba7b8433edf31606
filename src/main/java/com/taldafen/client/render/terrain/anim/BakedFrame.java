package com.taldafen.client.render.terrain.anim;

import com.taldafen.client.model.Model;

/**
 * One baked frame stored in a row of a {@link BakedFrameTexture}. Created with
 * {@code ready=false, alive=true}.
 */
public final class BakedFrame {
	public final BakedFrameTexture texture;

	/** Row inside {@link #texture}. */
	public final int row;

	/** Vertex count of the source model. */
	public final int vertexCount;

	/** Triangle count of the source model. */
	public final int triangleCount;

	/** Cache key and identity. */
	public final String key;

	/** Model the frame was baked from; frames of other meshes never share it. */
	public final Model model;

	/**
	 * Volatile so a flag written on one thread is seen by readers on other threads without
	 * locking.
	 */
	public volatile boolean ready = false;

	/** FALSE marks the entry evicted. */
	public volatile boolean alive = true;

	/**
	 * All four bounds stay zero until setBounds runs, and they are not volatile.
	 */
	public float scaleFactor;
	public float minY;
	public float maxY;
	public float radiusXZ;

	public BakedFrame(BakedFrameTexture texture, int row, int vertexCount, int triangleCount, String key, Model model) {
		this.texture = texture;
		this.row = row;
		this.vertexCount = vertexCount;
		this.triangleCount = triangleCount;
		this.key = key;
		this.model = model;
	}

	public void setBounds(float scaleFactor, float minY, float maxY, float radiusXZ) {
		this.scaleFactor = scaleFactor;
		this.minY = minY;
		this.maxY = maxY;
		this.radiusXZ = radiusXZ;
	}

	@Override
	public String toString() {
		return "BakedFrame[row=" + row + ", verts=" + vertexCount + ", ready=" + ready + "]";
	}
}
