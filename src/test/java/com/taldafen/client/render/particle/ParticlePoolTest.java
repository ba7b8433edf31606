/*
 * Checks that the particle pool hands out slots 0 and 1 in spawn order and ages particles by the
 * ticks passed to tick(). Each particle is dropped once its age reaches its config's lifetime. A
 * full pool or an unknown id rejects the spawn with -1.
 */
package com.taldafen.client.render.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.math.Vector3;

import org.junit.jupiter.api.Test;

class ParticlePoolTest {

	@Test
	void spawnedParticlesTickAndExpireAtTheirLifetime() {
		// Config lookups by name need init() first.
		ParticleConfig.init();
		ParticlePool pool = new ParticlePool(4);
		int sparkle = ParticleConfig.idOf("sparkle"); // 33 ticks
		int smoke = ParticleConfig.idOf("smoke");     // 30 ticks
		// spawnById returns the slot it used, and the particle keeps the given position.
		assertEquals(0, pool.spawnById(sparkle, new Vector3(100, -50, 200)));
		assertEquals(1, pool.spawnById(smoke, new Vector3(0, 0, 0)));
		assertEquals(new Vector3(100, -50, 200), pool.at(0).position);

		// tick returns how many particles are still active; at 29 both are below their lifetimes.
		assertEquals(2, pool.tick(29));
		assertEquals(1, pool.tick(2)); // smoke reaches 31 >= 30, sparkle lives on
		assertEquals(ParticleConfig.byId(sparkle), pool.at(0).config);
		// 31 + 2 = 33 ticks reaches sparkle's lifetime, leaving none.
		assertEquals(0, pool.tick(2)); // sparkle reaches 33
	}

	@Test
	void fullPoolAndUnknownIdRejectTheSpawn() {
		ParticleConfig.init();
		ParticlePool pool = new ParticlePool(1);
		// -1 is not a known config id, so nothing is spawned.
		assertEquals(-1, pool.spawnById(-1, new Vector3()));
		assertEquals(0, pool.spawnById(ParticleConfig.idOf("sparks"), new Vector3()));
		// The single slot is taken, so the second spawn is refused.
		assertEquals(-1, pool.spawnById(ParticleConfig.idOf("sparks"), new Vector3()));
		assertEquals(1, pool.activeCount());
	}
}
