/*
 * Holds six public fields filled by the constructor: shorts x, y and id, and bytes h, face and
 * type.
 */
package com.taldafen.client.util.extra;

public class MapObject {
	public short x;
	public short y;
	public short id;
	public byte h;
	public byte face;
	public byte type;

	public MapObject(short x, short y, byte h, short id, byte face, byte type) {
		super();
		this.x = x;
		this.y = y;
		this.h = h;
		this.id = id;
		this.face = face;
		this.type = type;
	}
}
