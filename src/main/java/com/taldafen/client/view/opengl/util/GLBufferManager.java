package com.taldafen.client.view.opengl.util;

import org.lwjgl.opengl.GL15;

/**
 * GL buffer names for the loaders' vertex, colour and UV uploads. GL thread only.
 */
public class GLBufferManager {

	public static int[] genBuffers(int count) {
		int[] handles = new int[count];
		GL15.glGenBuffers(handles);
		return handles;
	}

	/** Frees the non-zero names. */
	public static void deleteBuffers(int... handles) {
		for (int handle : handles) {
			// GL never hands out name 0, so a 0 marks a slot that has no buffer.
			if (handle != 0) {
				GL15.glDeleteBuffers(handle);
			}
		}
	}
}
