/*
 * Holds data for one ground decoration in public fields: identifiers, coordinates, rotations, an
 * Animable and a flags byte, with no methods.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class GroundDecoration {
	public long uid;
	public int groundDecorUID;
	public boolean removable = false;
	public int posX;
	public int posY;
	public int posZ;
	public int xRotationPlus = 0;
	public int xRotation;
	public int yRotation;
	public int zRotation;
	public Animable decor;
	public byte flags;
}
