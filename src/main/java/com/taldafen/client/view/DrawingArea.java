package com.taldafen.client.view;

import com.taldafen.client.XyrenGdxBridge;
import com.taldafen.client.model.Client;
import com.taldafen.client.view.graphics.GraphicsBuffer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

/**
 * The current 2-D target: one int[] surface of 0xRRGGBB pixels, row-major, and a clip rectangle
 * inside it. GraphicsBuffer and RSImageProducer hand their arrays over through initDrawingArea.
 *
 * When libGDX draws the world itself (see {@link #offersGl()}) the surface is not shown, so every
 * call drawn into the bridge's surface is also offered to XyrenGdxBridge.LibgdxDrawQueue.
 */
public class DrawingArea {

	public static int[] pixels;
	public static int width;
	public static int height;
	/** Clip rectangle: columns leftX..rightX-1, rows topY..bottomY-1. */
	public static int leftX;
	public static int topY;
	public static int rightX;
	public static int bottomY;

	/**
	 * The caller keeps the pixels array; it must hold at least width * height entries, row-major.
	 */
	public static void initDrawingArea(int height, int width, int[] pixels) {
		DrawingArea.pixels = pixels;
		DrawingArea.width = width;
		DrawingArea.height = height;
		defaultDrawingAreaSize();
	}

	/** Clips later drawing to columns leftX..rightX-1 and rows topY..bottomY-1 (kept inside the surface). */
	public static void setDrawingArea(int bottomY, int leftX, int rightX, int topY) {
		// Only the surface edges are clamped. A rectangle with leftX >= rightX or topY >= bottomY
		// is kept, and every fill then draws nothing.
		DrawingArea.leftX = Math.max(leftX, 0);
		DrawingArea.topY = Math.max(topY, 0);
		DrawingArea.rightX = Math.min(rightX, width);
		DrawingArea.bottomY = Math.min(bottomY, height);
		if (offersGl()) {
			// The GL clip is sent after clamping, as origin and size: setDrawingArea(300, -5, 600,
			// 10) on a 512 by 334 surface sends 0, 10, 512, 290.
			XyrenGdxBridge.LibgdxDrawQueue.offer(new XyrenGdxBridge.LibgdxClipCmd(DrawingArea.leftX, DrawingArea.topY,
					DrawingArea.rightX - DrawingArea.leftX, DrawingArea.bottomY - DrawingArea.topY));
		}
	}

	/** Clips to the whole surface again. */
	public static void defaultDrawingAreaSize() {
		leftX = 0;
		topY = 0;
		rightX = width;
		bottomY = height;
		if (offersGl()) {
			XyrenGdxBridge.LibgdxDrawQueue.offer(new XyrenGdxBridge.LibgdxClipResetCmd());
		}
	}

	/** Filled rectangle. */
	public static void fillRectangle(int h, int y, int x, int rgb, int w) {
		// The far edges are taken before the near ones move, so a rectangle that starts left of
		// the clip keeps its right end.
		int x2 = Math.min(x + w, rightX);
		int y2 = Math.min(y + h, bottomY);
		if (x < leftX) {
			x = leftX;
		}
		if (y < topY) {
			y = topY;
		}
		if (x >= x2 || y >= y2) {
			return;
		}
		for (int row = y; row < y2; row++) {
			int i = row * width;
			java.util.Arrays.fill(pixels, i + x, i + x2, rgb);
		}
		if (offersGl()) {
			// The queue takes ARGB, so the software colour is sent fully opaque.
			XyrenGdxBridge.LibgdxDrawQueue.fillRect(x, y, x2 - x, y2 - y, 0xFF000000 | rgb);
		}
	}

	/** Filled rectangle blended over the surface: alpha 0 leaves it, 255 covers it. */
	public static void drawAlphaBox(int x, int y, int w, int h, int rgb, int alpha) {
		int x2 = Math.min(x + w, rightX);
		int y2 = Math.min(y + h, bottomY);
		x = Math.max(x, leftX);
		y = Math.max(y, topY);
		if (x >= x2 || y >= y2) {
			return;
		}
		// a = alpha + 1 makes the two weights add up to 256, so >>> 8 divides exactly; alpha 255
		// gives weights 256 and 0 and copies rgb.
		int a = alpha + 1;
		// Red and blue share one multiply, since the 8 spare bits between them hold each product.
		// Example: rgb 0xFF0000, alpha 127, black below: 0xFF0000 * 128 >>> 8 = 0x7F0000.
		int rb = (rgb & 0xff00ff) * a;
		int g = (rgb & 0xff00) * a;
		for (int row = y; row < y2; row++) {
			for (int i = row * width + x, end = row * width + x2; i < end; i++) {
				int d = pixels[i];
				// The shift is >>> rather than >> because a sum can reach 0xFF00FF00, which is
				// negative as an int.
				pixels[i] = ((rb + (d & 0xff00ff) * (256 - a)) >>> 8 & 0xff00ff) | ((g + (d & 0xff00) * (256 - a)) >>> 8 & 0xff00);
			}
		}
		if (offersGl()) {
			// alpha, 0..255, becomes the top byte of the GL colour.
			XyrenGdxBridge.LibgdxDrawQueue.fillRect(x, y, x2 - x, y2 - y, alpha << 24 | rgb);
		}
	}

	/** Filled rectangle, same as fillRectangle. */
	public static void drawPixels(int h, int y, int x, int rgb, int w) {
		fillRectangle(h, y, x, rgb, w);
	}

	/** One-pixel outline of the w by h rectangle at x, y. */
	public static void fillPixels(int x, int w, int h, int rgb, int y) {
		// The sides span only rows y+1..y+h-2, so each corner is filled once; with h of 1 or 2 the
		// sides draw nothing.
		fillRectangle(1, y, x, rgb, w);
		fillRectangle(1, y + h - 1, x, rgb, w);
		fillRectangle(h - 2, y + 1, x, rgb, 1);
		fillRectangle(h - 2, y + 1, x + w - 1, rgb, 1);
	}

	/**
	 * True while drawing into the surface XyrenGdxBridge would show, during a frame, at a time the
	 * bridge draws the world with GL and leaves that surface out (its gpuTerrain test). Before
	 * that the bridge shows the surface itself, so offering too would draw the HUD twice and
	 * cover software-drawn models.
	 */
	public static boolean offersGl() {
		if (!GraphicsDisplay.libgdxOwned || !Client.frameInProgress) {
			return false;
		}
		if (!GraphicsDisplay.glTerrain || !Client.loggedIn || Client.worldController == null) {
			return false;
		}
		Client c = Client.instance;
		GraphicsBuffer surface = c == null ? null : c.getActiveBridgeSurface();
		// This compares array identity, not contents: drawing into any other pixel array is never
		// mirrored.
		return surface != null && surface.pixels() == pixels;
	}
}
