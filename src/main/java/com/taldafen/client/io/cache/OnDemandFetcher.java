package com.taldafen.client.io.cache;

import com.taldafen.client.signlink;
import com.taldafen.client.io.FileLoader;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.model.texture.TextureTemplate;
import com.taldafen.client.net.Stream;
import com.taldafen.client.net.request.CacheRequestPool;
import com.taldafen.client.util.minimap.MinimapLoader;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands cache files to the code that asked for them. A request is answered from the client's store
 * when the entry is there (read on FileLoader.SERVICE); otherwise it goes to CacheRequestPool,
 * which stores what arrives and, for prior requests, calls dataArrival.
 */
public class OnDemandFetcher {

	/**
	 * dataType << 32 | id of each prior request not answered yet. A second request for one of them
	 * is dropped: the one answer serves both.
	 */
	private final Set<Long> pending = ConcurrentHashMap.newKeySet();

	private static long key(int dataType, int id) {
		// The mask stops a negative id from sign-extending over the type bits. Type 3 with id -1
		// gives 0x3FFFFFFFF, not -1.
		return ((long) dataType << 32) | (id & 0xffffffffL);
	}

	/**
	 * The prior requests still waiting for their file.
	 */
	public int getPendingCount() {
		return pending.size();
	}

	/**
	 * prior: the file is handed to its consumer through dataArrival, also when the store already
	 * has it. Otherwise the file is only fetched into the store, if absent.
	 */
	public void addRequest(int dataType, int id, boolean prior) {
		// add() fails when the key is already pending, so the duplicate is dropped. Requests that
		// are not prior are never deduplicated.
		if (prior && !pending.add(key(dataType, id))) {
			return;
		}
		OnDemandData data = new OnDemandData(dataType, id);
		FileLoader.SERVICE.submit(() -> {
			// The store index is dataType + 1 because store 0 holds the named-file archives.
			byte[] stored = Client.instance.decompressors[dataType + 1].get(id);
			if (stored == null) {
				// Only absent entries go to the pool. A stored entry that is not prior needs
				// nothing more.
				CacheRequestPool.getInstance().addRequest(data, prior);
			} else if (prior) {
				data.buffer = stored;
				dataArrival(data);
			}
		});
	}

	/**
	 * ObjectDef passes (model id, 0): the file is fetched and handed over like a prior request.
	 */
	public void requestFile(int id, int dataType) {
		addRequest(dataType, id, true);
	}

	/**
	 * The map index (config archive "map_index"): the 64x64-tile squares that have map files, by key =
	 * regionX << 8 | regionY, with the ids of their terrain and object files in store 4.
	 */
	private int[] mapKeys = {}, terrainFiles = {}, objectFiles = {};

	/**
	 * map_index: u16 count, then per square u16 key, u16 terrain file id, u16 object file id.
	 */
	public void loadMapIndex(byte[] data) {
		Stream stream = new Stream(data);
		// Only words are read, so the count, keys and file ids are all 0..65535. A new index
		// replaces the old arrays whole.
		int count = stream.readWord();
		mapKeys = new int[count];
		terrainFiles = new int[count];
		objectFiles = new int[count];
		for (int i = 0; i < count; i++) {
			mapKeys[i] = stream.readWord();
			terrainFiles[i] = stream.readWord();
			objectFiles[i] = stream.readWord();
		}
	}

	/**
	 * The terrain (kind 0) or object (kind 1) file of a square, from the map index; -1 for a square
	 * the index does not list.
	 */
	public int getMapFileId(int kind, int regionY, int regionX) {
		// Regions 50, 53 give 50 << 8 | 53 = 0x3235, packed the same way as the index keys.
		int key = regionX << 8 | regionY;
		for (int i = 0; i < mapKeys.length; i++) {
			if (mapKeys[i] == key) {
				return kind == 0 ? terrainFiles[i] : objectFiles[i];
			}
		}
		return -1;
	}

	/**
	 * Called from the pool and socket threads, and FileLoader.SERVICE for stored files, maybe twice
	 * for one file. A null or empty buffer is a missing file: it only ends the request, except for
	 * maps, whose world-map tiles count every answer (a missing one as null).
	 */
	public void dataArrival(OnDemandData data) {
		// The key is removed first, so a second call for the same file finds nothing left and a
		// new request for it is accepted.
		pending.remove(key(data.dataType, data.ID));
		byte[] buffer = data.buffer;
		// An empty stored entry counts as missing from here on.
		if (buffer != null && buffer.length == 0) {
			data.buffer = buffer = null;
		}
		// Map files reach only the world map through this path; the region loader reads them
		// straight from store 4.
		if (data.dataType == 3) {
			MinimapLoader minimapLoader = Client.instance.minimapLoader;
			if (minimapLoader != null) {
				minimapLoader.dataArrival(data);
			}
			return;
		}
		if (buffer == null) {
			return;
		}
		switch (data.dataType) {
			case 0:
				Model.loadModelData(data.ID, buffer);
				break;
			case 1:
				SkinList.load(data.ID, buffer);
				break;
			case 2:
				// A RIFF header marks a wave file. Anything else is played as MIDI, with the entry
				// id as the track.
				if (buffer.length >= 4 && buffer[0] == 'R' && buffer[1] == 'I' && buffer[2] == 'F' && buffer[3] == 'F')
					signlink.playWave(buffer, 100);
				else
					signlink.playMidi(buffer, data.ID);
				break;
			case 4:
				TextureTemplate.load(data.ID, buffer);
				break;
		}
	}
}
