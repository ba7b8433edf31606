/*
 * Checks how textures are placed in atlases. In a list, 128 px textures fill an atlas row by row,
 * the next id opens a new atlas, and re-adding a known id returns its old place. A single atlas
 * gives mixed sizes the first free block and rejects a texture that is too wide. A group of ids
 * joins the atlas that already holds any of them.
 */
package com.taldafen.client.view.opengl.gl15.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TextureAtlasTest {

	private static int[] xy(TextureAtlas atlas, int id) {
		// Keeps only x and y of the offsets array.
		return Arrays.copyOf(atlas.getOffsets(id), 2);
	}

	@Test
	void texturesFillAtlasRowByRowThenOpenAnother() {
		// A 1024 px atlas holds 8 x 8 cells of 128 px, so ids 1 to 64 fill the first one.
		TextureAtlasList list = new TextureAtlasList(1024, 16, 0, false, true);
		TextureAtlas first = list.addTexture(true, 1);
		for (int id = 2; id <= 64; id++)
			assertSame(first, list.addTexture(true, id));
		assertArrayEquals(new int[] { 0, 0 }, xy(first, 1));
		assertArrayEquals(new int[] { 128, 0 }, xy(first, 2));
		// Id 9 is the first cell of the second row: x 0, y 128.
		assertArrayEquals(new int[] { 0, 128 }, xy(first, 9));
		// Id 64 is the last cell: 7 * 128 = 896 on both axes.
		assertArrayEquals(new int[] { 896, 896 }, xy(first, 64));
		// The loader's UV maths take getMaxCapacity() / 2 cells of 128 px per side.
		assertEquals(1024, first.getMaxCapacity() / 2 * 128);
		assertTrue(first.isFull());

		// Re-adding id 9 takes no new cell.
		assertSame(first, list.addTexture(true, 9));
		assertArrayEquals(new int[] { 0, 128 }, xy(first, 9));
		// Id 65 has no room in the full atlas, so a second atlas is opened with it at (0, 0).
		TextureAtlas second = list.addTexture(true, 65);
		assertEquals(2, second.getAtlasListId());
		assertArrayEquals(new int[] { 0, 0 }, xy(second, 65));
		assertFalse(first.contains(65));
	}

	@Test
	void mixedSizesTakeFirstFreeBlockOfUnits() {
		TextureAtlas atlas = new TextureAtlas(1024, 16, 1, new TextureAtlasList(1024, 16), false);
		// Each result is x, y, width and height; starts fall on multiples of 64 (1024 / 16), so
		// after 64 + 128 px the 100 px texture starts at 192.
		assertArrayEquals(new int[] { 0, 0, 64, 64 }, atlas.addTexture(1, null, 255, 64, 64, false, false, 1, false));
		assertArrayEquals(new int[] { 64, 0, 128, 128 }, atlas.addTexture(2, null, 255, 128, 128, false, false, 2, false));
		assertArrayEquals(new int[] { 192, 0, 100, 64 }, atlas.addTexture(3, null, 255, 100, 64, false, false, 3, false));
		// 2048 px is wider than the 1024 px atlas, so null comes back and nothing is recorded.
		assertNull(atlas.addTexture(4, null, 255, 2048, 64, false, false, 4, false));
		assertFalse(atlas.contains(4));
	}

	@Test
	void groupJoinsTheAtlasHoldingPartOfIt() {
		// A 256 px atlas holds 2 x 2 cells of 128 px.
		TextureAtlasList list = new TextureAtlasList(256, 4, 0, false, true);
		TextureAtlas a = list.addTextures(128, 128, false, Arrays.asList(10, 11));
		list.addTexture(true, 20);
		// a has one free cell left after id 20, so the pair 30, 31 opens a second atlas.
		TextureAtlas b = list.addTextures(128, 128, false, Arrays.asList(30, 31));
		assertEquals(2, b.getAtlasListId());
		// 31 is already in b, so the group joins b and 32 takes b's third cell.
		assertSame(b, list.addTextures(128, 128, false, Arrays.asList(31, 32)));
		// Both ids already sit in a, in whatever order given, so a is returned.
		assertSame(a, list.addTextures(128, 128, false, Arrays.asList(11, 10)));
		assertArrayEquals(new int[] { 0, 128 }, xy(a, 20));
		assertArrayEquals(new int[] { 0, 128 }, xy(b, 32));
	}
}
