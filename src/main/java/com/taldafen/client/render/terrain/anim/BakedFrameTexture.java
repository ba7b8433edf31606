package com.taldafen.client.render.terrain.anim;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One reusable GPU texture pair holding RGBA16F position+alpha and RGBA8_SNORM
 * normal data, one row per baked frame.
 *
 * <h2>Lifecycle</h2>
 * GL objects are allocated only via {@link #ensureGlAllocated()}. The two
 * textures are owned as a pair.
 *
 * <h2>Sizing</h2>
 * Width is the maximum triangle count a row can hold; height is the number of
 * rows. Both textures use {@link GL20#GL_NEAREST} filtering with
 * {@link GL20#GL_CLAMP_TO_EDGE}.
 */
public final class BakedFrameTexture {
	public final int width;
	public final int height;

	public int positionAlphaTex = 0;

	public int normalTex = 0;

	/**
	 * Rows come back in FIFO order, so a freed row is reused only after all earlier free rows.
	 */
	private final Queue<Integer> freeRows = new ConcurrentLinkedQueue<>();

	/** Key -> allocated row. */
	private final Map<String, Integer> keyToRow = new HashMap<>();

	private boolean glAllocated = false;

	public BakedFrameTexture(int width, int height) {
		this.width = width;
		this.height = height;
		resetRows();
	}

	/** Forget all keys and mark every row as free again. */
	public void resetRows() {
		freeRows.clear();
		keyToRow.clear();
		for (int i = 0; i < height; i++) freeRows.add(i);
	}

	/** Allocate the two GL textures. Idempotent; safe to call repeatedly. */
	public void ensureGlAllocated() {
		if (glAllocated) return;
		GL20 gl = Gdx.gl;
		GL30 gl30 = Gdx.gl30;

		// One direct buffer serves both generations because each id is copied into its field before
		// reuse.
		IntBuffer ids = BufferUtils.newIntBuffer(1);
		gl.glGenTextures(1, ids);
		positionAlphaTex = ids.get(0);
		gl.glBindTexture(GL20.GL_TEXTURE_2D, positionAlphaTex);
		// A null pointer only reserves storage; texel contents stay undefined until a row is
		// uploaded.
		gl30.glTexImage2D(
			GL20.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
			width, height, 0,
			GL20.GL_RGBA, GL30.GL_HALF_FLOAT, null
		);
		nearestClamp(gl);

		gl.glGenTextures(1, ids);
		normalTex = ids.get(0);
		gl.glBindTexture(GL20.GL_TEXTURE_2D, normalTex);
		gl30.glTexImage2D(
			GL20.GL_TEXTURE_2D, 0, GL30.GL_RGBA8_SNORM,
			width, height, 0,
			GL20.GL_RGBA, GL20.GL_BYTE, null
		);
		nearestClamp(gl);

		// Unbinding keeps later texture calls from changing this texture.
		gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
		glAllocated = true;
	}

	private static void nearestClamp(GL20 gl) {
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
	}

	public boolean isGlAllocated() {
		return glAllocated;
	}

	/** Whether a triangle count fits within this texture's width. */
	public boolean fits(int requiredTriangles) {
		return requiredTriangles <= width;
	}

	/** Existing row for {@code key}, or null. */
	public Integer rowFor(String key) {
		return keyToRow.get(key);
	}

	/** Pop a free row, or null if exhausted. Side effect: marks the key. */
	public Integer allocateRow(String key) {
		// When no row is left, null is returned and the key is not recorded.
		Integer row = freeRows.poll();
		if (row != null) keyToRow.put(key, row);
		return row;
	}

	/** Return a row to the free list and forget its key. */
	public void freeRow(String key, int row) {
		keyToRow.remove(key);
		freeRows.add(row);
	}

	public void uploadPositionAlpha(int row, ShortBuffer packedHalfData, int triangleCount) {
		// Before ensureGlAllocated the upload is dropped silently, so the row holds no data
		// afterwards.
		if (!glAllocated) return;
		Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, positionAlphaTex);
		// Writes texels 0 to triangleCount-1 of one row, one RGBA texel per triangle; 100
		// triangles need 400 half floats (800 bytes). Nothing here checks fits().
		Gdx.gl30.glTexSubImage2D(
			GL20.GL_TEXTURE_2D, 0,
			0, row, triangleCount, 1,
			GL20.GL_RGBA, GL30.GL_HALF_FLOAT, packedHalfData
		);
	}

	public void uploadNormals(int row, ByteBuffer packedSnormData, int triangleCount) {
		if (!glAllocated) return;
		Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, normalTex);
		// 100 triangles need 400 signed bytes here.
		Gdx.gl30.glTexSubImage2D(
			GL20.GL_TEXTURE_2D, 0,
			0, row, triangleCount, 1,
			GL20.GL_RGBA, GL20.GL_BYTE, packedSnormData
		);
	}

	/** Release both GL textures. Must run on the render thread. */
	public void dispose() {
		// Row bookkeeping survives; call resetRows to forget keys.
		if (!glAllocated) return;
		IntBuffer buf = BufferUtils.newIntBuffer(2);
		buf.put(positionAlphaTex).put(normalTex).flip();
		Gdx.gl.glDeleteTextures(2, buf);
		glAllocated = false;
		positionAlphaTex = 0;
		normalTex = 0;
	}
}
