package com.taldafen.client.view.opengl.util;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;

public class BufferTools {

	/** A direct buffer holding the values, flipped so GL reads them from the start. */
	public static FloatBuffer asFlippedFloatBuffer(float... values) {
		FloatBuffer buffer = BufferUtils.createFloatBuffer(values.length);
		buffer.put(values);
		// Without the flip the position stays at the end and GL would read no values.
		buffer.flip();
		return buffer;
	}
}
