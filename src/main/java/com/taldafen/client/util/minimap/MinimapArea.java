package com.taldafen.client.util.minimap;

/**
 * A world-map label: its text ('/' breaks lines), its type (2 = hidden) and the world tile it is
 * centred on.
 */
public class MinimapArea {

	private final String name;
	private final int type;
	private final int x;
	private final int y;

	/**
	 * All fields are final, so a label is fixed once MinimapAreas.load has built it from the file.
	 */
	public MinimapArea(String name, int type, int x, int y) {
		this.name = name;
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
