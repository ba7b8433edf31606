/*
 * Draws a 2 x 2 sub-rectangle of a 4 x 4 producer's pixels onto an image. Pixels inside it must be
 * copied, while those outside stay black.
 */
package com.taldafen.client.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RSImageProducerTest {

	@Test
	void clippedDrawCoversOnlyTheSubRectangle() throws Exception {
		RSImageProducer producer = new RSImageProducer(4, 4, null);
		// Filled after construction, so the red lands in the buffer the producer draws from.
		Arrays.fill(DrawingArea.pixels, 0xff0000);
		BufferedImage target = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics g = target.createGraphics();
		producer.draw(g, 0, 0, 0, 0, 2, 2);
		// Waits before reading the image back.
		Thread.sleep(200);
		assertEquals(0xff0000, target.getRGB(1, 1) & 0xffffff);
		// (3, 3) lies outside the 2 x 2 area, so it keeps the image's initial 0.
		assertEquals(0, target.getRGB(3, 3) & 0xffffff);
		g.dispose();
	}
}
