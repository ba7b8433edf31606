/*
 * Keeps a growing list of square texture atlases of one size, each paired by index with a list of
 * sprite placements, and chooses which atlas takes a new sprite or texture. Each lookup first
 * looks for an atlas that already holds the id, then for one with room. Only after that does it
 * append an atlas through increase, unless a nonzero atlas cap fixes the list; then it reports
 * failure with -1, null or false. Non-static lists also build a size*size RGBA fill buffer,
 * exposed through getInitBuffer.
 */
package com.taldafen.client.view.opengl.gl15.model;

import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.view.opengl.gl15.model.atlas.AtlasPosition;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;

public class TextureAtlasList {

	private List<TextureAtlas> atlases;
	/**
	 * Kept in step with atlases: entry i holds the placements recorded for sprites added to atlas
	 * i.
	 */
	private List<List<AtlasPosition>> positions;
	/**
	 * Holds size*size pixels of four bytes each, all 255 when texturesOnly and all 0 otherwise; a
	 * size of 512 gives 1,048,576 bytes.
	 */
	private ByteBuffer initBuffer;

	public List<TextureAtlas> getAtlases() {
		return atlases;
	}

	public List<List<AtlasPosition>> getPositions() {
		return positions;
	}

	public void delete(boolean buffered) {
		for (TextureAtlas atlas : atlases)
			atlas.delete(buffered);
	}

	private final int size;
	private final int elements;
	/**
	 * Nonzero only for static lists with reserved atlases, and while nonzero the search methods
	 * never append atlases.
	 */
	private final int maxAtlasses;
	private final boolean texturesOnly;
	private int count = 0;

	public TextureAtlasList(int size, int elems, int reservedAtlasses, boolean staticAtlasses, boolean texturesOnly) {

		this.maxAtlasses = staticAtlasses ? reservedAtlasses : 0;
		this.size = size;
		this.elements = elems;
		this.texturesOnly = texturesOnly;
		atlases = new ArrayList<TextureAtlas>();
		positions = new ArrayList<List<AtlasPosition>>();
		// The fill buffer is prepared before the reserved atlases are made, so it already exists
		// when each new atlas is built with this list.
		if (!staticAtlasses) {
			initBuffer = BufferUtils.createByteBuffer(size * size * 4);
			byte b = (byte) (texturesOnly ? 255 : 0);
			byte a = (byte) (texturesOnly ? 255 : 0);

			for (int i = 0; i < size * size; i++) {
				initBuffer.put(b);
				initBuffer.put(b);
				initBuffer.put(b);
				initBuffer.put(a);
			}
		
			// Flip sets the position back to zero so the filled bytes read from the start.
			initBuffer.flip();
		}
		if (reservedAtlasses != 0) {
			for (int i = 0; i < reservedAtlasses; i++)
				increase();
			if (staticAtlasses)
				initBuffer = null;
		}
	}
	public TextureAtlasList(int size, int elems) {
		this(size,elems,0,false,false);
	}

	private void increase() {
		// count is raised first, so the first atlas gets 1 and the n-th gets n.
		count++;
		atlases.add(new TextureAtlas(size, elements, count, this, texturesOnly));
		positions.add(new ArrayList<AtlasPosition>());
	}

	/**
	 * Returns an index into atlases; when the list may grow, it appends one atlas and repeats the
	 * whole search.
	 */
	public int findAtlas(long id) {
		for (int i = 0; i < atlases.size(); i++)
			if (atlases.get(i).contains(id))
				return i;

		for (int i = 0; i < atlases.size(); i++)
			if (!atlases.get(i).isFull())
				return i;

		if (maxAtlasses != 0) {
			System.err.println("[TextureAtlasList]: no free atlas found!!");
			return -1;
		} else {
			increase();
		}
		return findAtlas(id);
	}

	public TextureAtlas addTextures(int baseWidth, int baseHeight, boolean opaque, List<Integer> ids) {
		return addTextures(baseWidth, baseHeight, opaque, ids, 0);
	}
	
	
	public TextureAtlas addTexture(boolean opaque, int id) {
		
		for (int i = 0; i < atlases.size(); i++)
			if (atlases.get(i).contains(id)) {
				return atlases.get(i);
			}
		for (int i = 0; i < atlases.size(); i++) {
			if (!atlases.get(i).isFull()) {
				// Single textures always take a fixed 128 by 128 size, with the id passed both
				// first and as the later id argument.
				atlases.get(i).addTexture(id, null, 0xff, 128, 128, false, true, id, opaque);
				return atlases.get(i);
			}
		}
		if (maxAtlasses != 0) {
			System.err.println("[TextureAtlasList]: no free atlas found!!");
			return null;
		}
		increase();
		return addTexture(opaque,id);
	}

	/**
	 * Atlases holding all ids are reused first, then ones canAddTextures accepts, then any with
	 * room for ids.size() entries. retry is 0 on the first call and 1 after an atlas is added, so
	 * a second miss returns null instead of growing again.
	 */
	public TextureAtlas addTextures(int baseWidth, int baseHeight, boolean opaque, List<Integer> ids, int retry) {
	
		for (int i = 0; i < atlases.size(); i++)
			if (atlases.get(i).hasTextures(ids)) {
				return atlases.get(i);
			}
		for (int i = 0; i < atlases.size(); i++) {
			if (atlases.get(i).canAddTextures(ids)) {
				for (int id : ids) {
					atlases.get(i).addTexture(id, null, 0xff, baseWidth, baseHeight, false, true, id, opaque);
				}
				return atlases.get(i);
			}

		}
		for (int i = 0; i < atlases.size(); i++) {
			if (atlases.get(i).hasCapacity(ids.size())) {
				for (int id : ids) {
					atlases.get(i).addTexture(id, null, 0xff, baseWidth, baseHeight, false, true, id, opaque);
				}
				return atlases.get(i);
			}
		}
		if (retry != 0)
			return null;
		if (maxAtlasses != 0) {
			System.err.println("[TextureAtlasList]: no free atlas found!!");
			return null;
		}
		increase();
		return addTextures(baseWidth, baseHeight, opaque, ids, 1);
	}

	public TextureAtlas getAtlas(long spriteId) {
		int index = findAtlas(spriteId);
		if (index == -1)
			return null;
		return atlases.get(index);

	}

	public boolean addSprite(long spriteId, int xOffset, int zOffset, int layer, int width, int height, Sprite sprite) {

		{
			long id = spriteId;
			// A negative id is looked up and stored by its absolute value, with the sign passed as
			// the last addSprite flag; -42 is stored as 42 with the flag true, while the placement
			// keeps -42.
			if (id < 0)
				id *= -1;
			int index = findAtlas(id);
			if (index == -1)
				return false;
			TextureAtlas atlas = atlases.get(index);
			List<AtlasPosition> list = positions.get(index);
			int[] position = atlas.addSprite(id, sprite, 255, width, height, spriteId < 0);
			if (position != null) {
				list.add(new AtlasPosition(0xffffff, layer, xOffset, zOffset, spriteId, position[0], position[1], width,
						height, sprite.getRotation()));
				// The sprite's rotation has been copied into the placement, so it is cleared on
				// the sprite.
				sprite.setRotation(0);
				return true;
			} else
				return true;
		}

	}

	public ByteBuffer getInitBuffer() {
		return initBuffer;
	}

}
