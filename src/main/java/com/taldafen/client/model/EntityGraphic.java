/*
 * Mutable holder for one entity's graphic values, all starting at zero.
 */
package com.taldafen.client.model;

public class EntityGraphic {

	public int gfxId = 0;
	public int gfxDelay = 0;
	public int gfxHeight = 0;
	public int gfxTimer = 0;
	public int gfxAnim = 0;
	
}
