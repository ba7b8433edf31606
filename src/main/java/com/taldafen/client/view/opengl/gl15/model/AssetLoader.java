/*
 * Keeps three reusable direct NIO staging buffers for vertex positions, colors and UVs, and
 * uploads them into OpenGL 1.5 buffer objects. clearBuffers allocates each buffer on its first
 * call, with room for 131072 vertices (3 floats, 4 bytes or 2 floats each), and on later calls
 * only resets it. Callers fill and flip the buffers, then call writeHandles. writeHandles binds
 * each handle to GL_ARRAY_BUFFER and replaces its data store. It then passes a label describing
 * the call to GraphicsDisplay's exitOnGLError.
 */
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

	public void clearBuffers() {
		if (vertexBuffer == null) {
			vertexBuffer = BufferUtils.createFloatBuffer(131072 * 3);
		} else {
			// clear sets position to zero and limit to capacity but keeps the old contents, so the
			// caller must flip after filling or the whole stale capacity is uploaded.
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

	public void writeHandles(ModelVBO vbo, boolean global_color, int vertexHandle,
			int colorHandle, int uvHandle, boolean writeUvs, int usage) {
		// This overload always uploads colors, so the colors-only branch is never reached, and it
		// passes requestPick as false.
		writeHandles(vbo, global_color, vertexHandle, colorHandle, uvHandle, true, writeUvs,
				false, usage, false);
	}

	/**
	 * Each upload sends its buffer from position to limit, so fill and flip it first.
	 * writeColorsOnly uploads colors only when writeColors is false.
	 */
	public void writeHandles(ModelVBO vbo, boolean global_color, int vertexHandle,
			int colorHandle, int uvHandle, boolean writeColors, boolean writeUvs,
			boolean writeColorsOnly, int usage, boolean requestPick) {
		// Bind our vertices
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexHandle);
		// glBufferData reallocates the store to the buffer's remaining size, so 300 remaining
		// floats become 1200 bytes.
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, usage);
		// Bind our colors
		if (writeColors) {
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, colorHandle);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, colorBuffer, usage);
			// UVs are uploaded only on the full-colors path; the colors-only path leaves the UV
			// handle untouched.
			if (writeUvs) { // We have UV coordinates
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, uvHandle);
				// UVs ignore usage and always use GL_STATIC_DRAW.
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uvBuffer,
						GL15.GL_STATIC_DRAW);
			}
		} else if (writeColorsOnly) {
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, colorHandle);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, colorBuffer, usage);
		}
		GraphicsDisplay.getInstance().exitOnGLError(
				"[AssetLoader]: writeHandles(" + vertexHandle + ", " + colorHandle + ", "
						+ uvHandle + ", " + writeColors + ", " + writeUvs + ")");
	}

}
