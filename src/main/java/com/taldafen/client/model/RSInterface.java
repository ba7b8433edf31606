package com.taldafen.client.model;

import com.taldafen.client.view.TextDrawingArea;

/**
 * An interface widget. A parent lists its children's ids and offsets; a text widget (type 4)
 * carries its message, font and colour for the client to draw.
 */
public class RSInterface {

	/** Widgets by id. */
	public static RSInterface[] interfaceCache = new RSInterface[65536];

	public int id;
	public int type;
	public int[] children;
	public int[] childX;
	public int[] childY;
	public int scrollMax;
	public int atActionType;
	public int width;
	public int height;
	public int mOverInterToTrigger;
	public int currentFrame;
	public int advancement;
	public String tooltip;
	public String message;
	public TextDrawingArea textDrawingAreas;
	public int textColor;
	public boolean centerText;
	public boolean textShadow;

	/** Puts a text widget at {@code id}, drawn with {@code tda[font]}. */
	public static void addText(int id, String text, TextDrawingArea[] tda, int font, int rgb, boolean center,
			boolean shadow) {
		// This replaces any widget already at id. The id must lie in 0..65535 and font must index
		// tda.
		RSInterface rsi = new RSInterface();
		rsi.id = id;
		rsi.type = 4;
		rsi.message = text;
		rsi.textDrawingAreas = tda[font];
		rsi.textColor = rgb;
		rsi.centerText = center;
		rsi.textShadow = shadow;
		interfaceCache[id] = rsi;
	}

	/**
	 * Slots must be filled with child below count; unfilled slots keep id 0 at offset (0, 0).
	 */
	public void totalChildren(int count) {
		children = new int[count];
		childX = new int[count];
		childY = new int[count];
	}

	public void child(int slot, int id, int x, int y) {
		children[slot] = id;
		childX[slot] = x;
		childY[slot] = y;
	}
}
