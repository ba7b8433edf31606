package com.taldafen.client.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;

/**
 * One store of the client's cache (Client.decompressors[archive]). On disk it is a folder with one
 * plain file per entry, named by the entry id in decimal, holding the raw entry bytes as received
 * (no header, still compressed if they came so): no file = absent, an empty file = empty entry.
 * A write goes to a temporary file that is then moved over the entry, so a reader on another
 * thread sees the old entry or the new one, never half of one.
 */
public class Decompressor {

	private final File dir;

	public Decompressor(File dir) {
		this.dir = dir;
		// This creates the folder and its parents when missing. The result is not checked, so a
		// failure shows only at the first get or put.
		dir.mkdirs();
	}

	/**
	 * Returns null when the entry is absent.
	 */
	public byte[] get(int id) {
		try {
			// The entry file is the id in decimal inside the store folder, e.g. store/4/1234.
			return Files.readAllBytes(new File(dir, Integer.toString(id)).toPath());
		} catch (NoSuchFileException e) {
			// No file means an absent entry. Any other read error is logged and also returns null,
			// so callers see both cases the same way.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores the first length bytes of data as entry id, replacing any older entry.
	 */
	public void put(int length, byte[] data, int id) {
		// The thread id keeps two writers of the same entry off each other's temporary file.
		File tmp = new File(dir, id + "." + Thread.currentThread().getId() + ".tmp");
		try {
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				// Only data[0..length) is written, so data may be a larger buffer.
				out.write(data, 0, length);
			}
			// ATOMIC_MOVE makes the replace all-or-nothing. Where the file system cannot move
			// atomically the move throws, is logged, and the old entry stays.
			Files.move(tmp.toPath(), new File(dir, Integer.toString(id)).toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write leaves the entry as it was and removes the partial temporary file.
			tmp.delete();
		}
	}
}
