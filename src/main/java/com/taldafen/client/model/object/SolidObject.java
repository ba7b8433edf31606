/*
 * Holds public fields with no methods: coordinates, highest and display positions, rotations,
 * plane, sizes, an Animable, identifiers, a face-and-type value and isEntity, starting false.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class SolidObject {
	public int coordX;
	public int coordY;
	public int highestX;
	public int highestY;
	public int xRotation;
	public int yRotation;
	public int zRotation;
	public int displayX;
	public int displayY;
	public int plane;
	public int displayHeight;
	public Animable animable;
	public int interactiveObjUID;
	public int sizeX;
	public int sizeY;
	public long uid;
	public int faceAndTypeFlag;
	public boolean isEntity = false;
}
