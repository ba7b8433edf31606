package com.taldafen.client.view.opengl.gl15.model.atlas;

/**
 * One placement of a sprite held in an atlas (TextureAtlasList.addSprite): where it is drawn
 * (layer, x and z offsets), which sprite (the signed id) and where its pixels sit in the atlas.
 */
public class AtlasPosition {

	public final int color;
	public final int layer;
	public final int xOffset, zOffset;
	/**
	 * Long, matching the atlas keys.
	 */
	public final long spriteId;
	public final int atlasX, atlasY;
	public final int width, height;
	public final float rotation;

	public AtlasPosition(int color, int layer, int xOffset, int zOffset, long spriteId, int atlasX, int atlasY,
			int width, int height, double rotation) {
		this.color = color;
		this.layer = layer;
		this.xOffset = xOffset;
		this.zOffset = zOffset;
		this.spriteId = spriteId;
		this.atlasX = atlasX;
		this.atlasY = atlasY;
		this.width = width;
		this.height = height;
		// Narrowed from double to float.
		this.rotation = (float) rotation;
	}
}
