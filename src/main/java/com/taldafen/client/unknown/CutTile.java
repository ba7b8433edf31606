package com.taldafen.client.unknown;

/**
 * A tile split into triangles, half overlay and half underlay. Vertices are scene-absolute world
 * units (x, height, y); each triangle has three vertex indices, three HSL colours and a texture
 * (-1 none). color is the overlay's 0xRRGGBB for the minimap.
 */
public class CutTile {

	public int[] verticesX;
	public int[] verticesY;
	public int[] verticesZ;
	/**
	 * Triangle i uses vertices trianglePoints1[i], trianglePoints2[i] and trianglePoints3[i]; the
	 * colour and texture arrays share that index.
	 */
	public int[] trianglePoints1;
	public int[] trianglePoints2;
	public int[] trianglePoints3;
	public int[] color1;
	public int[] color2;
	public int[] color3;
	public int[] groundTextures;
	public int color;
}
