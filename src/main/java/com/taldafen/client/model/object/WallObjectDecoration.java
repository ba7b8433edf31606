/*
 * Holds public fields for one decoration: identifiers, coordinates, orientation, rotations, an
 * Animable and flags, with no methods.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class WallObjectDecoration {
	public long uid;
	public int wallDecorUID;
	public int posX;
	public int posY;
	public int posZ;
	public int orientation;
	public int xRotation;
	public int yRotation;
	public int zRotation;
	public Animable animable;
	public byte flags;
}
