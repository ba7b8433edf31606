/*
 * Holds public fields with no behaviour: identifiers, coordinates, rotations, an extraZ starting
 * at 0, three Animable slots and extraCount.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class GroundItem {
	public long uid;
	public int newuid;
	public int posX;
	public int posY;
	public int posZ;
	public int xRotation;
	public int yRotation;
	public int zRotation;
	public int extraZ = 0;
	public Animable animable1;
	public Animable animable2;
	public Animable animable3;
	public int extraCount;
}
