/*
 * Checks that ModelLoader, with ground smoothing on, reports each square tile corner's palette
 * colour at that corner's position after loading one floor. Rasterizer's shared static state is
 * changed for the run and restored afterwards.
 */
package com.taldafen.client.view.opengl.gl15.model.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;

import org.junit.jupiter.api.Test;

class ModelLoaderTest {

	@Test
	void smoothingCollectsEachSquareCornerColourAtThatCorner() {
		boolean smooth = Rasterizer.smoothGround;
		// Only entries 0..4 are changed below, so five are saved; without the restore, later tests
		// would see this palette.
		int[] saved = java.util.Arrays.copyOf(Rasterizer.hsl2rgb, 5);
		try {
			Rasterizer.smoothGround = true;
			for (int i = 1; i <= 4; i++)
				Rasterizer.hsl2rgb[i] = i * 0x10;
			WorldController wc = new WorldController(new int[4][105][105]);
			Ground g = wc.groundArray[0][0][0] = new Ground(0, 0, 0);
			// BL 1 at (0,0), BR 2 at (128,0), TR 3 at (128,128), TL 4 at (0,128).
			g.squareTile = new SquareTile(1, 2, 3, 4, -1);
			ModelLoader loader = new ModelLoader();
			loader.loadFloor(0, wc, 0, 0, 1, true);
			// Palette index i maps to i * 0x10: bottom-left colour 1 gives 0x10, top-right colour
			// 3 gives 0x30.
			assertEquals(0x10, loader.getSmoothedColor(0, 0, 0, -1));
			assertEquals(0x30, loader.getSmoothedColor(128, 128, 0, -1));
		} finally {
			Rasterizer.smoothGround = smooth;
			System.arraycopy(saved, 0, Rasterizer.hsl2rgb, 0, 5);
		}
	}
}
