/*
 * Holds one placed object: either a shared Model or a transient array of local vertices, plus
 * world position, heading, per-axis scale, an alpha fade state, water-priority data and optional
 * baked animation frames. Every constructor goes through init, which clamps the alpha target to
 * 0..1 and starts the current alpha at that target, so no fade is pending at creation. Fields are
 * public and mutable; only setScale and init sanitise their inputs.
 */
package com.taldafen.client.render.terrain;

import com.taldafen.client.model.Model;

public final class WorldTransform {
	public Model model;
	public float[] localVertices;
	public int localVertexCount;
	public int worldX;
	public int worldHeight;
	public int worldZ;
	public float scaleX = 1f;
	public float scaleY = 1f;
	public float scaleZ = 1f;
	public int heading;
	public long alphaKey;
	public float alphaTarget = 1f;
	public float alphaCurrent = 1f;
	public boolean waterPriorityCandidate;
	/**
	 * Float.MAX_VALUE stands for no distance recorded yet.
	 */
	public float waterPriorityDistanceTiles = Float.MAX_VALUE;
	public float waterPriorityRadiusTiles;
	public Model bakedAnimModel;
	/**
	 * -1 in the id and frame fields means no baked animation; wantsBakedAnimation checks only the
	 * model and bakedFrame1.
	 */
	public int bakedModelId = -1;
	public int bakedFrame1 = -1;
	public int bakedFrame2 = -1;
	public float bakedProgress = 0f;

	public boolean wantsBakedAnimation() {
		return bakedAnimModel != null && bakedFrame1 >= 0;
	}

	public void setBakedAnimation(Model animModel, int modelId, int frame1, int frame2, float progress) {
		this.bakedAnimModel = animModel;
		this.bakedModelId = modelId;
		this.bakedFrame1 = frame1;
		this.bakedFrame2 = frame2;
		this.bakedProgress = progress;
	}

	public WorldTransform(Model model, int worldX, int worldHeight, int worldZ, int heading) {
		// The shorter constructors default alphaKey to 0 and the alpha target to fully opaque.
		this(model, worldX, worldHeight, worldZ, heading, 0L, 1f);
	}

	public WorldTransform(Model model, int worldX, int worldHeight, int worldZ, int heading, long alphaKey, float alphaTarget) {
		this.model = model;
		init(worldX, worldHeight, worldZ, heading, alphaKey, alphaTarget);
	}

	public WorldTransform(float[] localVertices, int localVertexCount, int worldX, int worldHeight, int worldZ, int heading) {
		this(localVertices, localVertexCount, worldX, worldHeight, worldZ, heading, 0L, 1f);
	}

	public WorldTransform(float[] localVertices, int localVertexCount, int worldX, int worldHeight, int worldZ, int heading, long alphaKey, float alphaTarget) {
		this.localVertices = localVertices;
		this.localVertexCount = localVertexCount;
		init(worldX, worldHeight, worldZ, heading, alphaKey, alphaTarget);
	}

	public boolean isTransientMesh() {
		// A vertex array with a count of zero does not count as a transient mesh.
		return localVertices != null && localVertexCount > 0;
	}

	public void setScale(float scaleX, float scaleY, float scaleZ) {
		this.scaleX = sanitizeScale(scaleX);
		this.scaleY = sanitizeScale(scaleY);
		this.scaleZ = sanitizeScale(scaleZ);
	}

	private void init(int worldX, int worldHeight, int worldZ, int heading, long alphaKey, float alphaTarget) {
		this.worldX = worldX;
		this.worldHeight = worldHeight;
		this.worldZ = worldZ;
		this.heading = heading;
		this.alphaKey = alphaKey;
		this.alphaTarget = clampAlpha(alphaTarget);
		this.alphaCurrent = this.alphaTarget;
	}

	private static float sanitizeScale(float value) {
		// NaN, infinite and zero scales fall back to 1, so a bad input cannot collapse the object
		// to zero size or spread non-finite values.
		if (!Float.isFinite(value) || value == 0f) {
			return 1f;
		}
		return value;
	}

	private static float clampAlpha(float value) {
		if (value < 0f) return 0f;
		if (value > 1f) return 1f;
		return value;
	}
}
