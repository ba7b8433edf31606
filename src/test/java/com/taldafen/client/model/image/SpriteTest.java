/*
 * Decodes a 3 x 3 sprite and draws it at 0,0 on a 4 x 4 surface clipped to columns 1 to 2 and rows
 * 1 to 2, checking that only those pixels change, apart from the zero centre.
 */
package com.taldafen.client.model.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import com.taldafen.client.view.DrawingArea;

class SpriteTest {

	@Test
	void spriteIsClippedToTheDrawingAreaAndZeroIsTransparent() {
		// 3 x 3 sprite file: all 0x00ff00 except the transparent centre.
		byte[] file = new byte[4 + 9 * 3];
		// Low bytes of the width and height words.
		file[1] = 3;
		file[3] = 3;
		for (int i = 0; i < 9; i++) {
			file[4 + i * 3 + 1] = (byte) (i == 4 ? 0 : 0xff);
		}
		Sprite sprite = new Sprite(file);
		int[] surface = new int[4 * 4];
		DrawingArea.initDrawingArea(4, 4, surface);
		DrawingArea.setDrawingArea(3, 1, 3, 1);
		sprite.drawSprite(0, 0);
		int g = 0x00ff00;
		assertArrayEquals(new int[] {
				0, 0, 0, 0,
				0, 0, g, 0,
				0, g, g, 0,
				0, 0, 0, 0 }, surface);
	}
}
