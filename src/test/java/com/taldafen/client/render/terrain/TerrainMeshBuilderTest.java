/*
 * Builds the private water colour blend map from a 4 x 4 ground grid holding one water tile.
 * Sampling the map must return that tile's floor colour unchanged. The nested class and its
 * methods are private, so the test reaches them through reflection.
 */
package com.taldafen.client.render.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.ground.Ground;

class TerrainMeshBuilderTest {

	@Test
	void waterFloorColourReachesTheFullDefaultRange() throws Exception {
		Client.waterReflectionQuality = 2;
		Ground[][] grounds = new Ground[4][4];
		Ground pond = new Ground(0, 1, 1);
		pond.waterOverlayTexture = 826;
		pond.waterProfileFloorColor = 0x204060;
		// Only cell (1, 1) is filled; every other cell of the grid stays null.
		grounds[1][1] = pond;
		Class<?> map = Class.forName(TerrainMeshBuilder.class.getName() + "$WaterColorBlendMap");
		Method build = map.getDeclaredMethod("build", Ground[][].class, int.class, int.class, int.class, int.class);
		Method rgbAt = map.getDeclaredMethod("rgbAt", int.class, int.class);
		build.setAccessible(true);
		rgbAt.setAccessible(true);
		// build is static, so invoke takes null as its target; the returned object is the map that
		// rgbAt reads.
		Object blend = build.invoke(null, grounds, 0, 4, 0, Integer.MAX_VALUE);
		// An exact match shows the floor colour comes through at full value, not darkened or
		// scaled.
		assertEquals(0x204060, rgbAt.invoke(blend, 128, 128));
	}
}
