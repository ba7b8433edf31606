package com.taldafen.client.util.minimap;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.net.Stream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The world-map labels, read once from the config archive's "map_areas.dat" and drawn by
 * MinimapLoader.
 */
public class MinimapAreas {

	/**
	 * Copy-on-write: an iterator works on a snapshot, so drawing the labels never throws while
	 * load clears or adds, though it may see a partial list.
	 */
	public static final List<MinimapArea> areas = new CopyOnWriteArrayList<>();

	/**
	 * Layout, big-endian: u16 count, then per label its name (string ending in byte 10), u8 type,
	 * u16 world x, u16 world y. A missing file leaves no labels.
	 */
	public static void load(StreamLoader archive) {
		// Cleared first, so a second load replaces the labels instead of adding to them.
		areas.clear();
		byte[] data = archive.getDataForName("map_areas.dat");
		if (data == null) {
			return;
		}
		Stream stream = new Stream(data);
		int count = stream.readWord();
		for (int i = 0; i < count; i++) {
			String name = stream.readString();
			int type = stream.readByte();
			int x = stream.readWord();
			int y = stream.readWord();
			areas.add(new MinimapArea(name, type, x, y));
		}
	}
}
