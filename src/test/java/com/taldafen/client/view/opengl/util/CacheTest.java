/*
 * Checks Cache.texels on a two-pixel texture: nearest scaling, and how each texel's alpha is
 * chosen.
 */
package com.taldafen.client.view.opengl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.taldafen.client.model.texture.TextureTemplate;

import org.junit.jupiter.api.Test;

class CacheTest {

	private static TextureTemplate texture(boolean opaque, boolean hasAlpha, int... pixels) {
		TextureTemplate t = new TextureTemplate(2, 1) {
			public int getPixel(int i) {
				return pixels[i];
			}

			public void reset() {
			}
		};
		t.opaque = opaque;
		t.hasAlpha = hasAlpha;
		return t;
	}

	@Test
	void texelsScaleNearestAndTakeAlphaByKind() {
		int[] px = { 0x123456, 0 };
		// Stretched to 4 wide, each texel fills two. Pixel 0 turns transparent, but with the last
		// argument true it becomes opaque black.
		assertArrayEquals(new int[] { 0xff123456, 0xff123456, 0, 0 },
				Cache.texels(texture(false, false, px), 4, 1, false));
		assertArrayEquals(new int[] { 0xff123456, 0xff000000 }, Cache.texels(texture(false, false, px), 2, 1, true));
		// With hasAlpha set, each pixel keeps its own top byte.
		assertArrayEquals(new int[] { 0x80123456, 0x00ffffff },
				Cache.texels(texture(false, true, 0x80123456, 0x00ffffff), 2, 1, false));
	}
}
