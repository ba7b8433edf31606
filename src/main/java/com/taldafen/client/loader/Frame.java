/*
 * A fixed-size loading dialog that holds one progress bar and shows a percentage as text. The
 * constructor only queues the window's set-up on the Swing event thread, so the fields exist at
 * once but the dialog appears later. Because the bar is created with the object, setProgress can
 * update its value and label even before that set-up has run.
 */
package com.taldafen.client.loader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

final class Frame extends JDialog {

	private static final long serialVersionUID = -536221388061040020L;
	private final JPanel panel = new JPanel();
	final JProgressBar progress = new JProgressBar();
	/**
	 * Held by setProgress so the value and the label of one call are both set before another
	 * caller's.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Creates a new frame.
	 * @param title The title of the frame.
	 */
	Frame(final String title) {
		// Runs on the event thread after the constructor returns.
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				/**
				 * Frame settings.
				 */
				setTitle(title);
				// Must come before the bar's sizing, which reads the dialog size: 320 - 16 and 100
				// - 64 give a bar of 304 by 36.
				setSize(320, 100);
				setResizable(false);
				setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				// Null centres the dialog on the screen, using the size just set.
				setLocationRelativeTo(null);
				final Color colour = new Color(0x1e90ff);
				/**
				 * Progress bar.
				 */
				progress.setPreferredSize(new Dimension(getWidth() - 16, getHeight() - 64));
				progress.setBackground(Color.BLACK);
				progress.setForeground(colour);
				// Accent-coloured outer line with a black inner line, so a black gap separates the
				// fill from the edge.
				progress.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(colour),
						BorderFactory.createLineBorder(Color.BLACK)));
				progress.setBorderPainted(true);
				progress.setFont(new Font("Helvetica", Font.BOLD, 13));
				// Both text colours are white, so the percentage reads the same over the blue fill
				// and the black background.
				progress.setUI(new BasicProgressBarUI() {

					@Override
					protected Color getSelectionBackground() {
						return Color.WHITE;
					}

					@Override
					protected Color getSelectionForeground() {
						return Color.WHITE;
					}
				});
				// Without this the string set by setProgress is not drawn.
				progress.setStringPainted(true);
				/**
				 * Main panel.
				 */
				panel.setLayout(new GridBagLayout());
				panel.setBackground(Color.BLACK);
				panel.add(progress);
				/**
				 * Graphics initialization.
				 */
				add(panel);
				setVisible(true);
			}
		});
	}

	/**
	 * Updates the progress.
	 * @param percentage The percentage of the progress (0-100).
	 */
	public void setProgress(final int percentage) {
		// The bar's default range is 0 to 100, so 42 fills 42% and shows "Loading initial files -
		// 42%".
		lock.lock();
		try {
			progress.setValue(percentage);
			progress.setString("Loading initial files - " + percentage + "%");
		} finally {
			lock.unlock();
		}
	}

}
