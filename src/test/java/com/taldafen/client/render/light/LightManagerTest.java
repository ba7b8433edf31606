/*
 * Exercises the shared light manager through its public calls. A light added with addOrUpdate
 * fades in over updateScene steps and is copied into a LightSet from sun(), snapshotEnabled() and
 * capacity(). After remove it fades out and is pruned one walk later. Further cases cover
 * re-adding during fade-out, quality changes and the nearest-first slot budget.
 */
package com.taldafen.client.render.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LightManagerTest {

	/**
	 * instance() hands back one shared manager, so each test sees the lights and settings left by
	 * the one before.
	 */
	private final LightManager m = LightManager.instance();

	/**
	 * Puts capacity back to 16 and quality index back to 2 after each test, so every test starts
	 * from the same budget.
	 */
	@AfterEach
	void reset() {
		m.setCapacity(16);
		m.setQualityIndex(2);
	}

	@Test
	void addedLightFadesInReachesTheGpuListAndFadesOutOnRemoval() {
		m.setQualityIndex(2);
		// The colour 0x00FF0000 comes out as red 1 in the GPU data checked below.
		LightSource ls = m.addOrUpdate(7L, 0, 0, 0, 0x00FF0000);
		ls.setDiffuse(2f, 500f);
		// Ten steps of 0.1 add up to 1.0, enough for the light to reach full fade.
		for (int i = 0; i < 10; i++) m.updateScene(0, 0, 0, 0.1f);
		LightSet set = new LightSet();
		set.rebuildFromManager(m.sun(), m.snapshotEnabled(), m.capacity());
		// Two entries: the sun in slot 0 and the added light in slot 1.
		assertEquals(2, set.count());
		assertEquals(1f, set.data()[16], 1e-6f);          // red, slot 1 (slot 0 = sun)
		// Slot 1 starts at float 16 and its diffuse sits 10 floats in, so index 26 reads 2 once
		// the fade factor is 1.
		assertEquals(2f, set.data()[16 + 10], 1e-4f);     // diffuse at full fade

		m.remove(7L);
		for (int i = 0; i < 10; i++) m.updateScene(0, 0, 0, 0.1f);
		assertEquals(1, m.dynamicCount()); // faded to 0, pruned on the next walk
		m.updateScene(0, 0, 0, 0.1f);
		assertEquals(0, m.dynamicCount());
	}

	@Test
	void lightAddedAgainWhileFadingOutStays() {
		m.setQualityIndex(2);
		m.addOrUpdate(8L, 0, 0, 0, 0);
		for (int i = 0; i < 10; i++) m.updateScene(0, 0, 0, 0.1f);
		m.remove(8L);
		m.updateScene(0, 0, 0, 0.1f);
		m.addOrUpdate(8L, 0, 0, 0, 0);
		// Twenty steps would finish any fade-out, so a count of 1 shows the second addOrUpdate
		// cancelled the removal.
		for (int i = 0; i < 20; i++) m.updateScene(0, 0, 0, 0.1f);
		assertEquals(1, m.dynamicCount());
	}

	@Test
	void qualityChangeDropsEveryLightAndOffAddsNone() {
		m.setQualityIndex(2);
		m.addOrUpdate(1L, 0, 0, 0, 0);
		// Setting the same index again still clears the light added just before.
		m.setQualityIndex(2);
		assertEquals(0, m.dynamicCount());
		m.setQualityIndex(0);
		// At index 0 addOrUpdate returns null instead of a light.
		assertNull(m.addOrUpdate(2L, 0, 0, 0, 0));
	}

	@Test
	void onlyTheNearestLightsWithinTheSlotBudgetAreSnapshotted() {
		m.setQualityIndex(1); // 10 slots: three lights of 4 slots each
		// The five lights sit on the x axis at 500, 400, 300, 200 and 100, so uid 14 is nearest
		// and uids 10 and 11 fall outside the budget.
		for (int i = 0; i < 5; i++) m.addOrUpdate(10L + i, (5 - i) * 100f, 0, 0, 0);
		m.updateScene(0, 0, 0, 0.1f);
		assertEquals(3, m.snapshotEnabled().size());
		// snapshotEnabled() is ordered nearest first.
		assertTrue(m.snapshotEnabled().get(0).distanceSquaredTo(0, 0, 0) < m.snapshotEnabled().get(2).distanceSquaredTo(0, 0, 0));
		assertEquals(14L, m.snapshotEnabled().get(0).uid);
	}
}
