package com.taldafen.client.view.opengl.gl15.model;

import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;

public class AssetLoader {

	public FloatBuffer vertexBuffer = null;
	public ByteBuffer colorBuffer = null;
	public FloatBuffer uvBuffer = null;

	/**
	 * Allocates once for 131072 vertices (3 position floats, 4 color bytes, 2 UV floats each).
	 * Later calls only reset position and limit, leaving old contents in place.
	 */
	public void clearBuffers() {
		if (vertexBuffer == null) {
			vertexBuffer = BufferUtils.createFloatBuffer(131072 * 3);
		} else {
			vertexBuffer.clear();
		}
		if (colorBuffer == null) {
			colorBuffer = BufferUtils.createByteBuffer(131072 * 4);
		} else {
			colorBuffer.clear();
		}
		if (uvBuffer == null) {
			uvBuffer = BufferUtils.createFloatBuffer(131072 * 2);
		} else {
			uvBuffer.clear();
		}
	}

	public void writeHandles(ModelVBO vbo, boolean global_color, int vertices,
			int color, int uv, boolean uvHandle, int dynamic) {
		writeHandles(vbo, global_color, vertices, color, uv, true, uvHandle,
				false, dynamic, false);
	}

	/**
	 * Each upload sends its buffer from position to limit, so fill and flip it first. uidHandle
	 * uploads colors only when colorHandle is false.
	 */
	public void writeHandles(ModelVBO vbo, boolean global_color, int vertices,
			int color, int uv, boolean colorHandle, boolean uvHandle,
			boolean uidHandle, int dynamic, boolean requestPick) {
		// Bind our vertices
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertices);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, dynamic);
		// Bind our colors
		if (colorHandle) {
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, color);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, colorBuffer, dynamic);
			if (uvHandle) { // We have UV coordinates
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, uv);
				// UVs ignore dynamic and always use GL_STATIC_DRAW.
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uvBuffer,
						GL15.GL_STATIC_DRAW);
			}
		} else if (uidHandle) {
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, color);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, colorBuffer, dynamic);
		}
		GraphicsDisplay.getInstance().exitOnGLError(
				"[AssetLoader]: writeHandles(" + vertices + ", " + color + ", "
						+ uv + ", " + colorHandle + ", " + uvHandle + ")");
	}

}
