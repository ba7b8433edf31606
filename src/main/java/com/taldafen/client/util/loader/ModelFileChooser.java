/*
 * Shows a multi-select file dialog and remembers the last directory used between runs in
 * mLoader.dat under the cache directory. The constructor reads that file before building the
 * chooser, so the saved directory becomes its starting point. An approved selection writes the
 * current directory back.
 */
package com.taldafen.client.util.loader;

import com.taldafen.client.signlink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class ModelFileChooser extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	private static final String newline = "\n";
	private final JFileChooser fc;
	/**
	 * Static, so every instance shares the last directory.
	 */
	private static File path = null;

	public void isClosing() {
		path = fc.getCurrentDirectory();
	}

	private String getConfigPath() {
		return signlink.findcachedir() + "mLoader.dat";
	}

	/**
	 * The file holds a four-byte length, then the path bytes; a missing or empty file makes
	 * readInt throw, leaving path unchanged.
	 */
	private void loadConfig() {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(getConfigPath(), "rw");
			byte buffer[] = new byte[raf.readInt()];
			raf.read(buffer);
			path = new File(new String(buffer));
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveConfig() {
		path = fc.getCurrentDirectory();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(getConfigPath(), "rw");
			if (path != null) {
				// Uses the platform default charset, which loadConfig also uses to decode.
				byte[] bytes = path.getAbsolutePath().getBytes();
				raf.writeInt(bytes.length);
				raf.write(bytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ModelFileChooser() {
		loadConfig();
		fc = new JFileChooser();
		fc.setDialogTitle("Pick .dat model file(s)");
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (path != null)
			fc.setCurrentDirectory(path);
	}

	/**
	 * Returns the absolute paths of the chosen files, or null if the dialog was cancelled or
	 * closed.
	 */
	public String[] openDialog() {
		int returnVal = fc.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File[] files = fc.getSelectedFiles();
			String[] paths = new String[files.length];
			int i = 0;
			for (File file : files)
				paths[i++] = file.getAbsolutePath();
			saveConfig();
			return paths;
		} else {
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		System.out.println("action");
	}
}
