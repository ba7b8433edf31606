/*
 * Draws a tooltip box with one or more lines of text, optionally keeps it inside the screen edge,
 * and fades out boxes that have a duration. Lines with " exp: " are reformatted with level
 * progress and drawn in the bold font. The x and y fields are moved while drawing and put back at
 * the end. A timed box stays alive only by adding itself to the client's hoverBoxesAdd list on
 * each render.
 */
package com.taldafen.client.model.boxes;

import com.taldafen.client.model.Client;
import com.taldafen.client.view.DrawingArea;
import com.taldafen.client.view.TextDrawingArea;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class SimpleHoverBox extends HoverBox {

	public SimpleHoverBox(int x, int y, String text) {
		super(x, y, text);
	}

	public SimpleHoverBox(int x, int y, String text, long duration) {
		super(x, y, text, duration);
	}

	@Override
	public void render(boolean edge, Client c) {
		if (this.text == null)
			return;
		// The formatted lines are kept local, so a re-added timed box parses its plain text again.
		String text = this.text;
		int copyX = this.x;
		int copyY = this.y;
		TextDrawingArea font = c.p12Text;
		int alpha = 255;
		
		if(this.duration > 0L) {
			// fadeAt is the time left. Once it drops under 390 ms it is pinned there and the box
			// is not queued again, so that frame is its last.
			long deltaTime = System.currentTimeMillis() - this.start;
			long fadeAt = this.duration - deltaTime;
			if(fadeAt < 390L) {
				fadeAt = 390L;
			} else {
				c.hoverBoxesAdd.add(this);
			}
			// Alpha follows the time left in the final second: 1000 ms gives 200, and the 390 ms
			// floor gives 78.
			if(fadeAt <= 1000) {
				alpha = (int) fadeAt / 5;
			}
		}
		
		if (text.contains(" exp: ")) {
			font = c.b12Text;
			// Expects text such as "Attack exp: 1234", so split[2] holds the XP value to parse.
			String[] split = text.split(" ");
			int xp = Integer.parseInt(split[2]);
			int level = c.getLevelForXP(xp);
			if (level < 99) {
				int nextlvl = c.getXPForLevel(level + 1);
				text = split[0] + " exp: " + String.format("%,d", xp) + "\n" + "Next level at: "
						+ String.format("%,d", nextlvl) + "\n" + "Remaining: "
						+ String.format("%,d", (nextlvl - xp));
			} else {
				text = split[0] + " exp: " + String.format("%,d", xp);
			}
			
			// Cancels the 172-pixel shift added further down for this layout, so XP tooltips keep
			// their vertical position.
			if (!Client.isWideScreen && GraphicsDisplay.enabled) {
				int extraY = -172;
				this.y = this.y + extraY;
			}
		}

		String[] split = text.split("\n");
		// Each line takes 16 pixels plus 6 of padding, so three lines give 54. The width follows
		// the widest line plus 6.
		int height = split.length * 16 + 6;
		int width = (font.getTextWidth(split[0])) + 6;

		for (int i = 1; i < split.length; i++) {
			if (width <= (font.getTextWidth(split[i])) + 6) {
				width = (font.getTextWidth(split[i])) + 6;
			}
		}

		if (edge) {
			if (Client.isWideScreen && this.x + width > Client.clientWidth) {
				this.x = Client.clientWidth - width - 15;
			} else if (!Client.isWideScreen && this.x + width > 220) {
				this.x = 220 - width;
			}
		}

		if (!Client.isWideScreen && GraphicsDisplay.enabled) {
			int extraX = 522;
			int extraY = 172;
			this.x = this.x + extraX;
			this.y = this.y + extraY;
		}

		if (GraphicsDisplay.enabled) {
			// The first box is one pixel larger on every side and sits behind the second, which
			// gives the box an outline.
			GraphicsDisplay.getInstance().addBox(this.x - 1, this.y - 1, width + 2, height + 2, 0, alpha, c);
			GraphicsDisplay.getInstance().addBox(this.x, this.y, width, height, 16777120, alpha, c);
		} else {
			DrawingArea.drawPixels(height, this.y, this.x, 16777120, width);
			DrawingArea.fillPixels(this.x, width, height, 0, this.y);
		}

		this.y = this.y + 14;

		for (int index = 0; index < split.length; index++) {
			font.drawLeftAlignedText(false, this.x + 3, 0, split[index], this.y);
			this.y = this.y + 16;
		}

		// Restores the fields changed above, so the next frame starts from the same position.
		this.x = copyX;
		this.y = copyY;
	}

}
