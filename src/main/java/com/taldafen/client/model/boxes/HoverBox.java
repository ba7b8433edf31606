package com.taldafen.client.model.boxes;

import com.taldafen.client.model.Client;

/**
 * A box of text drawn over the game for one frame, or for {@code duration} ms from {@code start}
 * when the subclass re-adds itself to Client.hoverBoxesAdd.
 */
public abstract class HoverBox {

	/**
	 * May be null. SimpleHoverBox then draws nothing.
	 */
	protected String text;
	protected int x;
	protected int y;
	/** Milliseconds; 0 = one frame. */
	protected long duration;
	protected long start;

	public HoverBox(int x, int y, String text) {
		this(x, y, text, 0L);
	}

	public HoverBox(int x, int y, String text, long duration) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.duration = duration;
		// A timed box fades by the time since construction, not since its first render.
		this.start = System.currentTimeMillis();
	}

	/** Draws the box; with {@code edge} it is kept inside the client area. */
	public abstract void render(boolean edge, Client c);
}
