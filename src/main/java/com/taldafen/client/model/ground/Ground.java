package com.taldafen.client.model.ground;

import com.taldafen.client.model.object.GroundDecoration;
import com.taldafen.client.model.object.GroundItem;
import com.taldafen.client.model.object.SolidObject;
import com.taldafen.client.model.object.WallObject;
import com.taldafen.client.model.object.WallObjectDecoration;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;

/**
 * One scene tile: its floor (a cut tile wins over a square tile) and the objects standing on it.
 * clipHeight is the plane the roof rules see, groundHeight the plane whose heights the floor uses.
 */
public class Ground {

	public SquareTile squareTile;
	public CutTile cutTile;
	public int clipHeight;
	public int groundHeight;
	public int groundX;
	public int groundY;
	public Ground subGround;
	/**
	 * Holds up to five objects, and solidObjectCount says how many slots are in use.
	 */
	public SolidObject[] solidObjects = new SolidObject[5];
	public int solidObjectCount;
	public WallObject wallObj;
	public WallObjectDecoration wallDecorObj;
	public GroundDecoration groundDecor;
	public GroundItem groundItem;
	/** Above 0 on a water overlay tile; the overlay's texture, or its id when it has none. */
	public int waterOverlayTexture;
	/** Floor texture drawn under the water, -1 for none. */
	public int waterReplacementTexture = -1;
	/** 0xRRGGBB floor colour under the water, -1 for none. */
	public int waterProfileFloorColor = -1;
	public float waterProfileFloorHeightStrength;
	public float waterProfileFloorHeightFalloff;
	public int waterProfileHeightRadius;

	/**
	 * Both planes start as the tile's own plane.
	 */
	public Ground(int plane, int x, int y) {
		clipHeight = plane;
		groundHeight = plane;
		groundX = x;
		groundY = y;
	}
}
