package com.taldafen.client.view.opengl.gl15.model;

import com.badlogic.gdx.Gdx;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.view.opengl.gl15.model.atlas.AtlasTexture;
import com.taldafen.client.view.opengl.util.AtlasTextureLoader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * One square GL texture of size x size pixels holding game textures and sprites. Space is a
 * grid of elements x elements units of size / elements pixels; an entry takes the first
 * (row-major) free block of whole units that covers it, and getOffsets gives its top-left corner
 * in pixels. With the caches' 1024 px atlases and 16 units a side, a 128 px texture takes 2 x 2
 * units, so an atlas holds 64 of them: the model loader's UV maths (cell = getMaxCapacity() / 2
 * per side, 128 px) rely on that. Packing needs no GL; the texture is created on first use
 * (getGlTexture or an upload), on the GL thread.
 */
public class TextureAtlas {

	/** Side of the game textures in pixels (AtlasTextureLoader sizes them to 128). */
	private static final int TEXTURE_SIZE = 128;

	private final int size;
	private final int elements;
	/**
	 * Integer division: 1024 / 16 gives 64 px. Pixels past elements * unit are never handed out.
	 */
	private final int unit;
	private final int atlasListId;
	private final TextureAtlasList list;
	private final boolean texturesOnly;
	private final boolean[] used;
	private int freeUnits;
	/** Per id: {x, y, width, height} in pixels. */
	private final Map<Long, int[]> entries = new HashMap<Long, int[]>();
	private int glTexture = 0;

	public TextureAtlas(int size, int elements, int atlasListId, TextureAtlasList list, boolean texturesOnly) {
		this.size = size;
		this.elements = elements;
		this.unit = size / elements;
		this.atlasListId = atlasListId;
		this.list = list;
		this.texturesOnly = texturesOnly;
		this.used = new boolean[elements * elements];
		this.freeUnits = used.length;
	}

	private int units(int pixels) {
		// Rounds up with a minimum of 1 unit: 128 px takes 2 units, 65 px takes 2 and 0 px takes
		// 1.
		return Math.max(1, (pixels + unit - 1) / unit);
	}

	/** First free block of bw x bh units, as gy * elements + gx, or -1. */
	private int findFree(int bw, int bh) {
		// The bound keeps the block inside the grid. The first fit is taken in row-major order.
		for (int gy = 0; gy + bh <= elements; gy++) {
			search: for (int gx = 0; gx + bw <= elements; gx++) {
				for (int y = 0; y < bh; y++)
					for (int x = 0; x < bw; x++)
						if (used[(gy + y) * elements + gx + x])
							continue search;
				return gy * elements + gx;
			}
		}
		return -1;
	}

	private int[] place(long id, int width, int height) {
		int bw = units(width), bh = units(height);
		int cell = findFree(bw, bh);
		if (cell < 0)
			return null;
		int gx = cell % elements, gy = cell / elements;
		for (int y = 0; y < bh; y++)
			for (int x = 0; x < bw; x++)
				used[(gy + y) * elements + gx + x] = true;
		// freeUnits counts single units, so hasCapacity can pass while no block of the needed
		// shape is free.
		freeUnits -= bw * bh;
		int[] entry = { gx * unit, gy * unit, width, height };
		entries.put(id, entry);
		return entry;
	}

	public boolean contains(long id) {
		return entries.containsKey(id);
	}

	/** True when no further game texture fits. */
	public boolean isFull() {
		// With 64 px units this looks for a free 2 x 2 block.
		return findFree(units(TEXTURE_SIZE), units(TEXTURE_SIZE)) < 0;
	}

	/** Whether the free units cover count more game textures. */
	public boolean hasCapacity(int count) {
		int per = units(TEXTURE_SIZE);
		// With 16 units a side there are 256 units at 4 per texture, so 64 textures.
		return freeUnits >= count * per * per;
	}

	public boolean hasTextures(List<Integer> ids) {
		for (int id : ids)
			if (!contains(id))
				return false;
		return true;
	}

	/** True when this atlas already holds some of the ids and has room for the rest. */
	public boolean canAddTextures(List<Integer> ids) {
		int missing = 0;
		for (int id : ids)
			if (!contains(id))
				missing++;
		// At least one id must already be here, so an empty list gives false.
		return missing < ids.size() && hasCapacity(missing);
	}

	/**
	 * Places texture id (or returns its existing cell unless replace is set). Given pixels
	 * (0xRRGGBB, 0 = transparent unless opaque) are uploaded now, on the GL thread; with none and
	 * queue set, the pixels of textureId are fetched later through AtlasTextureLoader. Ids of 0
	 * and below (no texture) keep the cell's initial colour. Returns {x, y, width, height} in pixels, or
	 * null when the atlas has no room.
	 */
	public int[] addTexture(int id, int[] pixels, int alpha, int width, int height, boolean replace, boolean queue,
			int textureId, boolean opaque) {
		// Texture ids and sprite ids share this key space.
		int[] entry = entries.get((long) id);
		if (entry != null && !replace)
			return entry;
		if (entry == null)
			entry = place(id, width, height);
		if (entry == null)
			return null;
		if (pixels != null)
			upload(entry[0], entry[1], width, height, withAlpha(pixels, width * height, alpha, opaque));
		else if (queue && textureId > 0)
			AtlasTextureLoader.addTexture(new AtlasTexture(textureId, this, entry[0], entry[1], width, height, opaque));
		return entry;
	}

	/**
	 * Places a sprite (or returns its cell; update uploads its pixels again) and uploads its
	 * pixels with the given alpha, on the GL thread. Returns {x, y, width, height} in pixels, or null.
	 */
	public int[] addSprite(long id, Sprite sprite, int alpha, int width, int height, boolean update) {
		int[] entry = entries.get(id);
		if (entry != null && !update)
			return entry;
		if (entry == null)
			entry = place(id, width, height);
		if (entry == null)
			return null;
		if (sprite.myPixels != null)
			upload(entry[0], entry[1], width, height, withAlpha(sprite.myPixels, width * height, alpha, false));
		return entry;
	}

	private static int[] withAlpha(int[] rgb, int count, int alpha, boolean opaque) {
		int[] argb = new int[count];
		for (int i = 0; i < count; i++)
			argb[i] = rgb[i] == 0 && !opaque ? 0 : (alpha << 24) | (rgb[i] & 0xffffff);
		return argb;
	}

	/** Writes width x height ARGB texels at pixel (x, y). GL thread. */
	public void upload(int x, int y, int width, int height, int[] argb) {
		ByteBuffer texels = BufferUtils.createByteBuffer(width * height * 4);
		for (int i = 0; i < width * height; i++) {
			int p = argb[i];
			// Reorders ARGB into R, G, B, A bytes for GL_RGBA. The unsigned shift takes the alpha
			// byte.
			texels.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
		}
		// Rewinds so GL reads from the first texel.
		texels.flip();
		// The first upload creates the texture. The binding goes to the active unit.
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, getGlTexture());
		GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
	}

	public int[] getOffsets(int id) {
		return entries.get((long) id);
	}

	public int getAtlasListId() {
		return atlasListId;
	}

	/** Grid units along a side. */
	public int getMaxCapacity() {
		return elements;
	}

	/** The GL texture name, created (filled with the list's initial colour) on first call. GL thread. */
	public int getGlTexture() {
		if (glTexture == 0) {
			glTexture = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTexture);
			// Texture-only atlases filter linearly; the others use nearest texels.
			int filter = texturesOnly ? GL11.GL_LINEAR : GL11.GL_NEAREST;
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, size, size, 0, GL11.GL_RGBA,
					GL11.GL_UNSIGNED_BYTE, list.getInitBuffer());
		}
		return glTexture;
	}

	/**
	 * Forgets every entry and frees the GL texture: now (GL thread) or, when buffered, on the GL
	 * thread's next frame (any thread).
	 */
	public void delete(boolean buffered) {
		entries.clear();
		// The grid is emptied even when no GL texture exists.
		Arrays.fill(used, false);
		freeUnits = used.length;
		// The name is copied before zeroing so the posted delete frees this texture. A later
		// getGlTexture creates a new one.
		final int name = glTexture;
		glTexture = 0;
		if (name == 0)
			return;
		if (!buffered)
			GL11.glDeleteTextures(name);
		else if (Gdx.app != null)
			Gdx.app.postRunnable(() -> GL11.glDeleteTextures(name));
	}
}
