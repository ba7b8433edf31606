package com.taldafen.client.model.boxes;

import com.taldafen.client.model.Client;
import com.taldafen.client.view.DrawingArea;
import com.taldafen.client.view.TextDrawingArea;

/**
 * A dark box with a double border and white text, one line per "\n", for one frame.
 */
public class DecoratedHoverBox extends HoverBox {

	/** x is the box's centre rather than its left edge. */
	private final boolean centered;
	/**
	 * Passed to the font for every line of text.
	 */
	private final boolean shadow;

	public DecoratedHoverBox(int x, int y, String text, boolean centered, boolean shadow) {
		super(x, y, text);
		this.centered = centered;
		this.shadow = shadow;
	}

	@Override
	public void render(boolean edge, Client c) {
		TextDrawingArea font = c.p12Text;
		String[] lines = text.split("\n");
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, font.getTextWidth(line));
		}
		// Adds 5 px of padding on each side. Each line is 16 px plus 6 px in all, so two lines
		// give 38.
		width += 10;
		int height = lines.length * 16 + 6;
		int boxX = centered ? x - width / 2 : x;
		if (edge) {
			// A box wider than the client clamps to x 0, because the upper bound goes negative.
			boxX = Math.max(0, Math.min(boxX, Client.clientWidth - width));
		}
		DrawingArea.fillRectangle(height, y, boxX, 0x2B2620, width);
		DrawingArea.fillPixels(boxX, width, height, 0x000000, y);
		DrawingArea.fillPixels(boxX + 1, width - 2, height - 2, 0x776A55, y + 1);
		for (int i = 0; i < lines.length; i++) {
			font.drawLeftAlignedText(shadow, boxX + 5, 0xFFFFFF, lines[i], y + 14 + i * 16);
		}
	}
}
