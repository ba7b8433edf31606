package com.taldafen.client.io;

import com.taldafen.client.net.Stream;

import java.util.HashMap;
import java.util.Map;

/**
 * A named-file archive (store 0: 1 title, 2 config). Layout, big-endian, uncompressed: entries one
 * after another to the end of the archive, each
 *   name      bytes ended by byte 10 (as Stream strings)
 *   int       length
 *   length    bytes of the file
 */
public class StreamLoader {

	private final Map<String, byte[]> files = new HashMap<>();

	public StreamLoader(byte[] archive) {
		Stream stream = new Stream(archive);
		// This reads until the offset reaches the archive's end. A length running past the end
		// makes arraycopy throw.
		while (stream.currentOffset < archive.length) {
			String name = stream.readString();
			byte[] data = new byte[stream.getInt()];
			System.arraycopy(archive, stream.currentOffset, data, 0, data.length);
			stream.currentOffset += data.length;
			// A repeated name keeps the later file.
			files.put(name, data);
		}
	}

	/**
	 * Returns null when the archive has no file of that name.
	 */
	public byte[] getDataForName(String name) {
		return files.get(name);
	}
}
