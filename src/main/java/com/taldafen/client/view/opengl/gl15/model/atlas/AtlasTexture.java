package com.taldafen.client.view.opengl.gl15.model.atlas;

import com.taldafen.client.view.opengl.gl15.model.TextureAtlas;

/**
 * A game texture waiting in AtlasTextureLoader for its pixels, and where they go: the cell at
 * pixel (x, y) of an atlas. Cache.textureForAtlas uploads it once the texture is decoded.
 */
public class AtlasTexture {

	private final int textureID;
	private final TextureAtlas atlas;
	private final int x, y;
	private final boolean opaque;
	/**
	 * Only the size can change after construction. The atlas and the pixel cell stay fixed.
	 */
	private int width, height;

	/**
	 * x and y are pixel offsets from the atlas entry.
	 */
	public AtlasTexture(int textureID, TextureAtlas atlas, int x, int y, int width, int height, boolean opaque) {
		this.textureID = textureID;
		this.atlas = atlas;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.opaque = opaque;
	}

	public int getTextureID() {
		return textureID;
	}

	public TextureAtlas getAtlas() {
		return atlas;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** Opaque cells ignore the texture's alpha. */
	public boolean isOpaque() {
		return opaque;
	}
}
