package com.taldafen.client.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TextDrawingAreaTest {

	/** Font of cell height 3, baseline 2: 'A' is a solid 2 x 3 block, 'B' 3 wide with no ink. */
	private static TextDrawingArea font() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(2);
		for (int c = 0; c < 256; c++) {
			int w = c == 'A' ? 2 : c == 'B' ? 3 : 0;
			out.write(w);
			// Each glyph has one mask byte per pixel of its w x 3 cell. 'A' is all ink, 'B' has
			// none, and every other char is 0 wide.
			for (int i = 0; i < w * 3; i++) {
				out.write(c == 'A' ? 1 : 0);
			}
		}
		return new TextDrawingArea(out.toByteArray());
	}

	@Test
	void widthAddsGlyphWidthsAndSkipsColourTags() {
		// 2 + 3 + 2 = 7.
		assertEquals(7, font().getTextWidth("ABA"));
		// The tags add no width: only 'A' (2) and 'B' (3) count, giving 5.
		assertEquals(5, font().getTextWidth("@red@AB@do1@"));
	}

	@Test
	void glyphIsDrawnAboveTheBaselineAndClipped() {
		int[] surface = new int[4 * 4];
		DrawingArea.initDrawingArea(4, 4, surface);
		// Baseline at row 3, so the glyph covers rows 1..3; columns 3..4, the last one off the surface.
		font().drawLeftAlignedText(false, 3, 0x123456, "A", 3);
		assertArrayEquals(new int[] {
				0, 0, 0, 0,
				0, 0, 0, 0x123456,
				0, 0, 0, 0x123456,
				0, 0, 0, 0x123456 }, surface);
	}

	@Test
	void colourTagRecoloursTheTextButNotItsBlackShadow() {
		int[] surface = new int[4 * 4];
		java.util.Arrays.fill(surface, 0x777777);
		DrawingArea.initDrawingArea(4, 4, surface);
		// The @red@ tag overrides 0x123456. The black shadow is the glyph moved one pixel right
		// and down. It shows only where the red glyph does not cover it: column 2 and row 3.
		font().drawLeftAlignedText(true, 0, 0x123456, "@red@A", 2);
		int g = 0x777777, r = 0xff0000;
		assertArrayEquals(new int[] {
				r, r, g, g,
				r, r, 0, g,
				r, r, 0, g,
				g, 0, 0, g }, surface);
	}
}
