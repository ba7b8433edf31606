/*
 * Runs the applet loop on the software path for 30 empty frames and checks that they take at least
 * 400 ms. That holds only if idle frames are paced at about 20 ms each.
 */
package com.taldafen.client.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldafen.client.view.opengl.GraphicsDisplay;

import org.junit.jupiter.api.Test;

class RSAppletTest {

	@Test
	void softwareLoopRunningAheadSleepsBackToTwentyMillisecondFrames() {
		// A one-element array lets the anonymous subclass count frames.
		int[] frames = new int[1];
		RSApplet applet = new RSApplet() {
			@Override
			public boolean loadGameData() {
				return true;
			}

			@Override
			public void processDrawing() {
				// keepGoing is static, so it is set back to true in finally for any later run.
				if (++frames[0] == 30)
					keepGoing = false;
			}
		};
		boolean gl = GraphicsDisplay.enabled;
		// Forces the software loop; the previous value is restored afterwards.
		GraphicsDisplay.enabled = false;
		long start = System.nanoTime();
		try {
			applet.run();
		} finally {
			RSApplet.keepGoing = true;
			GraphicsDisplay.enabled = gl;
		}
		// Frames that take no work are paced at 20 ms; the 5 ms floor alone would finish in 150 ms.
		long ms = (System.nanoTime() - start) / 1_000_000L;
		// 30 × 20 ms is 600 ms; the 400 ms bound leaves room for timer jitter.
		assertTrue(ms >= 400, "30 frames took " + ms + " ms");
	}
}
