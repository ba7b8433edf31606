package com.taldafen.client.unknown;

/**
 * A whole tile drawn as two triangles. Corner colours are 16-bit HSL palette indices, 12345678
 * meaning none; TR is (x+1,y+1), TL (x,y+1), BL (x,y), BR (x+1,y). groundTexture is -1 for none.
 */
public class SquareTile {

	public int colorTL;
	public int colorTR;
	public int colorBL;
	public int colorBR;
	public int groundTexture;

	/**
	 * Arguments go round the tile from (x,y) as BL, BR, TR, TL, which is not the order of the
	 * fields.
	 */
	public SquareTile(int colorBL, int colorBR, int colorTR, int colorTL, int groundTexture) {
		this.colorBL = colorBL;
		this.colorBR = colorBR;
		this.colorTR = colorTR;
		this.colorTL = colorTL;
		this.groundTexture = groundTexture;
	}
}
