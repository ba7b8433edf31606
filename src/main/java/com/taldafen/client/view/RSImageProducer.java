/*
 * Wraps an int pixel array as an RGB BufferedImage that shares the array and registers it as the
 * DrawingArea target, so drawing into DrawingArea changes the image and draw copies it to the
 * screen. The scale factors and the applied flag are static, shared by every instance, and applied
 * once to the next Graphics drawn to.
 */
package com.taldafen.client.view;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.util.Hashtable;

public class RSImageProducer {

	private static double scaleX = 1, scaleY = 1;
	private static boolean scaled = false;

	private final int pixelData[];
	public final int width;
	public final int height;

	private final BufferedImage image;
	private final Component component;

	private final Rectangle clip = new Rectangle();

	private static final ColorModel COLOR_MODEL = new DirectColorModel(32, 0xff0000, 0x00ff00, 0x0000ff);

	public RSImageProducer(int width, int height, Component component) {

		this.width = width;
		this.height = height;
		this.component = component;
		int size = this.width * this.height;
		pixelData = new int[size];
		// With a zero or negative size there is no image, though the pixel array is still handed
		// to DrawingArea.
		if (width > 0 && height > 0) {
			this.image = new BufferedImage(COLOR_MODEL,
					Raster.createWritableRaster(COLOR_MODEL.createCompatibleSampleModel(this.width, this.height),
							new DataBufferInt(pixelData, size), null),
					false, new Hashtable<>());

		} else {
			this.image = null;
		}

		initDrawingArea();
	}

	public void drawGraphics(int y, Graphics graphics, int x) {
		draw(graphics, x, y);
	}

	public void draw(Graphics gfx, int x, int y) {
		// Scales the Graphics only once per scale() or resetScale() call, as scaling compounds on
		// the same Graphics.
		if (!scaled) {
			((Graphics2D) gfx).scale(scaleX, scaleY);
			scaled = true;
		}

		gfx.drawImage(image, x, y, component);
	}

	public void scale(double x, double y) {
		scaleX = x;
		scaleY = y;
		scaled = false;
	}

	/**
	 * Inverts the factors so the next draw undoes the earlier scale, e.g. 2.0 becomes 0.5.
	 */
	public void resetScale() {
		double x = 1 / scaleX;
		double y = 1 / scaleY;
		scaleX = x;
		scaleY = y;
		scaled = false;
	}

	public void draw(Graphics gfx, int x, int y, int startX, int startY, int width, int height) {
		Shape shape = gfx.getClip();
		try {
			clip.x = startX;
			clip.y = startY;
			clip.width = width;
			clip.height = height;

			gfx.setClip(clip);
			gfx.drawImage(image, x, y, component);
		} finally {
			// Restores the caller's clip even if drawing throws.
			gfx.setClip(shape);
		}
	}

	public void blankImage() {
	}

	public void initDrawingArea() {
		DrawingArea.initDrawingArea(height, width, pixelData);
	}
}
