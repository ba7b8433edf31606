/*
 * Holds two parallel groups of fields, suffixed 1 and 2, each with uid, coordinates, rotations,
 * orientation and Animable, plus wallObjID and one flags byte; no methods.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class WallObject {
	public long uid1;
	public int posX1;
	public int posY1;
	public int posZ1;
	public int xRotation1;
	public int yRotation1;
	public int zRotation1;
	public int orientation1;
	public long uid2;
	public int wallObjID;
	public int posX2;
	public int posY2;
	public int posZ2;
	public int xRotation2;
	public int yRotation2;
	public int zRotation2;
	public int orientation2;
	public Animable wallModel1;
	public Animable wallModel2;
	public byte flags;
}
