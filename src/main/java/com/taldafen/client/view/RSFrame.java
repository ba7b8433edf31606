/*
 * Builds the client window titled with Client.clientName at 60% of screen width and 60% of height
 * plus 50 px, centred. For example, 1920x1080 gives 1152x698, while 1280x720 falls under the floor
 * and gets 900x550. A visible frame gets a two-buffer strategy made on the event thread;
 * hiddenMode only creates the native peer.
 */
package com.taldafen.client.view;

import com.taldafen.client.model.Client;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;

/**
 * Swing frame hosting the client, sized relative to the screen and centred.
 */
public class RSFrame extends JFrame {

	private static final long serialVersionUID = 1564775154510333439L;

	/**
	 * When set, the frame is realised without being shown.
	 */
	public static boolean hiddenMode = false;

	public RSFrame(Client game, RSApplet cont) {
		super(Client.clientName);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		if (Client.extraWidth != 0 || Client.extraHeight != 0) {

		}
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		double defaultWidth = d.width * 0.6;
		double defaultHeight = d.height * 0.6 + 50;
		// If either side is too small, both are reset to 900x550.
		if (defaultWidth < 900 || defaultHeight < 550) {
			defaultWidth = 900;
			defaultHeight = 550;
		}
		this.setSize((int) defaultWidth, (int) defaultHeight);
		this.setLocation(d.width / 2 - this.getSize().width / 2, d.height / 2 - this.getSize().height / 2);
		this.setUndecorated(false);
		if (!hiddenMode) {
			this.setVisible(true);
			try {
				EventQueue.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						createBufferStrategy(2);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
			}
		} else {
			this.addNotify();
		}
	}

	@Override
	public Graphics getGraphics() {
		Graphics g = super.getGraphics();
		if (g == null) {
			// fallback to prevent NullPointerExceptions on Graphics operations
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
		}
		// Every returned Graphics is shifted down 20 px.
		g.translate(0, 20);
		return g;
	}
}
