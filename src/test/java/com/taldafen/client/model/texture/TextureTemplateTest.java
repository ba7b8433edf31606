/*
 * Feeds byte headers to TextureTemplate.load, whose first byte picks the texture type, and reads
 * the result back with get and isLoaded; an unknown type throws and stores nothing.
 */
package com.taldafen.client.model.texture;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TextureTemplateTest {

	@Test
	void loadBuildsTheDecoderNamedByTheHeader() {
		// Type 0, 2 x 1: one palette colour, pixel 0 transparent, pixel 1 that colour.
		TextureTemplate.load(5, new byte[] { 0, 0, 2, 0, 1, 1, 0x12, 0x34, 0x56, 0, 1 });
		TextureTemplate paletted = TextureTemplate.get(5);
		assertTrue(paletted instanceof PalettedTexture);
		assertEquals(2, paletted.width);
		// The palette colour comes back with full alpha, and transparent pixel 0 leaves the
		// template not opaque and marks TextureDef entry 5 transparent.
		assertEquals(0xFF123456, paletted.getPixel(1));
		assertFalse(paletted.opaque);
		assertTrue(TextureDef.textures[5].transparentTexture);

		// Type 3, 1 x 1 ARGB.
		TextureTemplate.load(6, new byte[] { 3, 0, 1, 0, 1, (byte) 0x80, 1, 2, 3 });
		assertTrue(TextureTemplate.get(6).hasAlpha);
		assertEquals(0x80010203, TextureTemplate.get(6).getPixel(0));
		assertFalse(TextureTemplate.isLoaded(7));
	}

	@Test
	void unknownTypeIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> TextureTemplate.load(8, new byte[] { 9, 0, 1, 0, 1 }));
		assertNull(TextureTemplate.get(8));
	}
}
