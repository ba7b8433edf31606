package com.taldafen.client.model.animation;

import com.taldafen.client.model.Model;

/**
 * Anything the scene can hold: a model, an item pile, an entity or an effect. Renderers resolve it
 * to a {@link Model} through getRotatedModel.
 */
public class Animable {

	public int modelHeight;
	/** Set for ground items that follow the tile's corner heights hXY (x, y) .. hX1Y1 (x+1, y+1). */
	public boolean adjustToTerrain;
	public int hXY;
	public int hX1Y;
	public int hXY1;
	public int hX1Y1;

	/**
	 * Nothing to draw here; subclasses override this.
	 */
	public Model getRotatedModel(int pool) {
		return null;
	}

	/**
	 * The tile and uid are ignored and only the pool is passed on.
	 */
	public Model getRotatedModel(int pool, int tileX, int tileY, long uid) {
		return getRotatedModel(pool);
	}
}
