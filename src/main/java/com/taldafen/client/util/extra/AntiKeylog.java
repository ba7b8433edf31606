package com.taldafen.client.util.extra;

/**
 * Gate RSApplet asks before handling a key. Every key code is accepted, 0 included (typed
 * characters arrive with key 0).
 */
public final class AntiKeylog {

	private AntiKeylog() {
	}

	/**
	 * Only negative codes are refused; 0 and every positive code pass.
	 */
	public static boolean keyValid(int key) {
		return key >= 0;
	}

	/** Called for each accepted key; nothing is kept. */
	public static void keyPressed() {
	}
}
