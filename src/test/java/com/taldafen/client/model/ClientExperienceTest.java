/*
 * Checks the experience table at its ends and its inverse, including the cap at level 99.
 */
package com.taldafen.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClientExperienceTest {

	@Test
	void levelTableAndItsInverse() {
		Client client = new Client();
		assertEquals(0, client.getXPForLevel(1));
		assertEquals(83, client.getXPForLevel(2));
		assertEquals(13034431, client.getXPForLevel(99));
		// 82 is one point below level 2's 83, so it is still level 1.
		assertEquals(1, client.getLevelForXP(82));
		assertEquals(2, client.getLevelForXP(83));
		assertEquals(98, client.getLevelForXP(13034430));
		// Experience far above level 99's 13,034,431 still gives 99.
		assertEquals(99, client.getLevelForXP(200000000));
	}
}
