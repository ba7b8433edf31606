package com.taldafen.client.model.entity;

import com.taldafen.client.model.animation.Animable;

public class Player extends Animable {

	/**
	 * Appearance slot values: 256..IDK_SIZE-1 are kit id + 256, IDK_SIZE and above item id +
	 * IDK_SIZE.
	 */
	public static final int IDK_SIZE = 512;

	/** Scene position in 1/128 tile units; the tile is (x - 6) >> 7. */
	public int x;
	/**
	 * Same units as x. For example, 646 gives (646 - 6) >> 7 = tile 5.
	 */
	public int y;
	/** Ground height under the player, in the same units as model Y. */
	public int planeHeight;
}
