package com.taldafen.client.model.animation;

/**
 * The skeleton an animation file's frames share: transform t has an opcode (0 pivot, 1 translate,
 * 2 rotate, 3 scale) and the vertex labels (labels[t]) it acts on.
 */
public final class FrameReader {

	public int[] opcode;
	/**
	 * labels and opcode are indexed by the same transform id. pose skips any id outside either
	 * array.
	 */
	public int[][] labels;
}
