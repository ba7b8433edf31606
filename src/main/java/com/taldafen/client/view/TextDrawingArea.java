package com.taldafen.client.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.taldafen.client.XyrenGdxBridge;
import com.taldafen.client.io.StreamLoader;

/**
 * A bitmap font drawn into the current DrawingArea surface and, while DrawingArea.offersGl(), also
 * queued for XyrenGdxBridge from a glyph texture. Text positions are the left end (or centre) of
 * the baseline. "@xxx@" in a string is a colour tag: the known ones change the colour, the others
 * are skipped.
 */
public class TextDrawingArea {

	/** Rows of every glyph. */
	private final int cellHeight;
	/** Rows from the top of a glyph to the baseline. */
	private final int baseline;
	/** Width of glyph c; it is also how far the pen moves. */
	private final int[] glyphWidth = new int[256];
	/** Glyph c row-major, cellHeight rows of glyphWidth[c]; nonzero = ink. */
	private final byte[][] glyphMask = new byte[256][];
	/** GL thread: white glyphs on a 16 x 16 grid of cellWidth x cellHeight cells. */
	private Texture glyphTex;
	private final int cellWidth;

	/** Loads the font file {@code name} of the archive. */
	public TextDrawingArea(StreamLoader archive, String name) {
		this(archive.getDataForName(name));
	}

	/**
	 * Font file: u8 cellHeight, u8 baseline (rows from the glyph top to the baseline), then for
	 * each char code 0..255 in order: u8 width, then width * cellHeight mask bytes row by row from
	 * the top left, 0 = background, anything else = ink. Chars above 255 draw as '?'.
	 */
	public TextDrawingArea(byte[] data) {
		// Header bytes are read unsigned (& 0xff), so heights up to 255 work.
		cellHeight = data[0] & 0xff;
		baseline = data[1] & 0xff;
		int p = 2;
		// This starts at 1 so the glyph texture is never zero wide, even if every width is 0.
		int widest = 1;
		for (int c = 0; c < 256; c++) {
			int w = data[p++] & 0xff;
			glyphWidth[c] = w;
			// If a file is cut short inside a mask, copyOfRange pads it with zeros (background); a
			// file cut short before a width byte throws.
			glyphMask[c] = java.util.Arrays.copyOfRange(data, p, p + w * cellHeight);
			p += w * cellHeight;
			widest = Math.max(widest, w);
		}
		// Every texture cell is as wide as the widest glyph, so any glyph fits its cell.
		cellWidth = widest;
	}

	public int getTextWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			if (tagColour(s, i) != NO_TAG) {
				// Together with the loop's i++, this skips all five characters of a tag like
				// "@red@", which have no width.
				i += 4;
				continue;
			}
			width += glyphWidth[glyph(s.charAt(i))];
		}
		return width;
	}

	public void drawCenteredText(int rgb, int x, String s, int y, boolean shadow) {
		// The offset is half the width, rounded down: a 7-pixel string drawn at x 100 starts at
		// 97.
		drawLeftAlignedText(shadow, x - getTextWidth(s) / 2, rgb, s, y);
	}

	public void drawTextShadowCenter(String s, int x, int rgb, int y) {
		drawCenteredText(rgb, x, s, y, true);
	}

	/** Left-aligned text; the shadow is black, one pixel right and down. */
	public void drawLeftAlignedText(boolean shadow, int x, int rgb, String s, int y) {
		if (shadow) {
			// The shadow goes first so the text covers it. It ignores tags so it stays black
			// throughout.
			drawString(s, x + 1, y + 1, 0, true);
		}
		drawString(s, x, y, rgb, false);
		if (DrawingArea.offersGl()) {
			// One command carries both the shadow and the text; TextCmd draws them in the same
			// order.
			XyrenGdxBridge.LibgdxDrawQueue.offer(new TextCmd(this, s, x, y, rgb, shadow));
		}
	}

	private void drawString(String s, int x, int y, int rgb, boolean ignoreTags) {
		// Glyphs hang from the baseline: with baseline 10, y 50 puts the top row at 40.
		int top = y - baseline;
		for (int i = 0; i < s.length(); i++) {
			int tag = tagColour(s, i);
			if (tag != NO_TAG) {
				// An unknown tag (-1) is skipped without changing the colour.
				if (tag >= 0 && !ignoreTags) {
					rgb = tag;
				}
				i += 4;
				continue;
			}
			int c = glyph(s.charAt(i));
			drawGlyph(c, x, top, rgb);
			x += glyphWidth[c];
		}
	}

	private void drawGlyph(int c, int x, int y, int rgb) {
		int w = glyphWidth[c];
		byte[] mask = glyphMask[c];
		// The glyph is cut to the clip rectangle; mask offsets stay relative to the unclipped
		// glyph origin.
		int x1 = Math.max(x, DrawingArea.leftX);
		int y1 = Math.max(y, DrawingArea.topY);
		int x2 = Math.min(x + w, DrawingArea.rightX);
		int y2 = Math.min(y + cellHeight, DrawingArea.bottomY);
		for (int row = y1; row < y2; row++) {
			for (int col = x1; col < x2; col++) {
				if (mask[(row - y) * w + col - x] != 0) {
					DrawingArea.pixels[row * DrawingArea.width + col] = rgb;
				}
			}
		}
	}

	private static int glyph(char ch) {
		// Only 256 glyphs exist, so any char code above 255 draws as '?'.
		return ch > 255 ? '?' : ch;
	}

	private static final int NO_TAG = -2;
	private static final String[] TAGS = { "red", "gre", "blu", "yel", "cya", "mag", "whi", "bla", "lre", "dre" };
	private static final int[] TAG_RGB = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff, 0xffffff,
			0x000000, 0xff8060, 0x900000 };

	/** NO_TAG, -1 for an unknown "@xxx@" tag at i, or the colour of a known one. */
	private static int tagColour(String s, int i) {
		// The closing '@' must lie inside the string, so a trailing "@red" is drawn as text.
		if (s.charAt(i) != '@' || i + 4 >= s.length() || s.charAt(i + 4) != '@') {
			return NO_TAG;
		}
		String code = s.substring(i + 1, i + 4);
		for (int t = 0; t < TAGS.length; t++) {
			if (TAGS[t].equals(code)) {
				return TAG_RGB[t];
			}
		}
		// Three lowercase letters or digits make an unknown tag, which is hidden; anything else,
		// such as "@A b@", is drawn as text.
		return code.matches("[a-z0-9]{3}") ? -1 : NO_TAG;
	}

	/** GL thread: builds the glyph texture once. */
	public void prewarmGlyphs() {
		if (glyphTex != null) {
			return;
		}
		// Char c sits in column c & 15 and row c >> 4 of the grid: 'A' (65) is column 1, row 4.
		Pixmap pm = new Pixmap(cellWidth * 16, cellHeight * 16, Pixmap.Format.RGBA8888);
		// The background is transparent, so the batch tint colours only the ink.
		pm.setColor(0, 0, 0, 0);
		pm.fill();
		for (int c = 0; c < 256; c++) {
			int w = glyphWidth[c];
			for (int i = 0; i < w * cellHeight; i++) {
				if (glyphMask[c][i] != 0) {
					// i % w and i / w turn the row-major mask index into the glyph's column and
					// row.
					pm.drawPixel((c & 15) * cellWidth + i % w, (c >> 4) * cellHeight + i / w, 0xFFFFFFFF);
				}
			}
		}
		glyphTex = new Texture(pm);
		// Nearest filtering keeps the glyph pixels sharp.
		glyphTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		pm.dispose();
	}

	/** One line of text drawn glyph by glyph from the font's texture, tinted. */
	private static final class TextCmd extends XyrenGdxBridge.LibgdxDrawCmd {
		private final TextDrawingArea font;
		private final String s;
		private final int x, y, rgb;
		private final boolean shadow;

		TextCmd(TextDrawingArea font, String s, int x, int y, int rgb, boolean shadow) {
			this.font = font;
			this.s = s;
			this.x = x;
			this.y = y;
			this.rgb = rgb;
			this.shadow = shadow;
		}

		@Override
		public void render(SpriteBatch batch, int surfaceHeightPx) {
			// The texture is built here on first draw, on the GL thread; the font's constructor
			// does no GL work.
			font.prewarmGlyphs();
			if (shadow) {
				draw(batch, surfaceHeightPx, x + 1, y + 1, 0, true);
			}
			draw(batch, surfaceHeightPx, x, y, rgb, false);
			// The batch colour is reset so that later draws are not tinted.
			batch.setColor(Color.WHITE);
		}

		private void draw(SpriteBatch batch, int surfaceHeightPx, int x, int y, int rgb, boolean ignoreTags) {
			// libGDX counts y up from the bottom: on a 334-high surface, y 50 with baseline 10 and
			// cellHeight 12 puts the glyph's lower edge at 334 - 40 - 12 = 282.
			int gdxY = surfaceHeightPx - (y - font.baseline) - font.cellHeight;
			batch.setColor(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1f);
			for (int i = 0; i < s.length(); i++) {
				int tag = tagColour(s, i);
				if (tag != NO_TAG) {
					if (tag >= 0 && !ignoreTags) {
						batch.setColor(((tag >> 16) & 0xff) / 255f, ((tag >> 8) & 0xff) / 255f, (tag & 0xff) / 255f, 1f);
					}
					i += 4;
					continue;
				}
				int c = glyph(s.charAt(i));
				int w = font.glyphWidth[c];
				// The source is the glyph's cell, laid out as in prewarmGlyphs; only w of its
				// cellWidth columns are taken.
				batch.draw(font.glyphTex, x, gdxY, w, font.cellHeight, (c & 15) * font.cellWidth,
						(c >> 4) * font.cellHeight, w, font.cellHeight, false, false);
				x += w;
			}
		}
	}
}
