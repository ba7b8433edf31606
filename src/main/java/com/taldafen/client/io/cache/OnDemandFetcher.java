package com.taldafen.client.io.cache;

import com.taldafen.client.signlink;
import com.taldafen.client.io.FileLoader;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.model.texture.TextureTemplate;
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
		return ((long) dataType << 32) | (id & 0xffffffffL);
	}

	/**
	 * The prior requests still waiting for their file.
	 */
	public int getNodeCount() {
		return pending.size();
	}

	/**
	 * prior: the file is handed to its consumer through dataArrival, also when the store already
	 * has it. Otherwise the file is only fetched into the store, if absent.
	 */
	public void addRequest(int dataType, int id, boolean prior) {
		if (prior && !pending.add(key(dataType, id))) {
			return;
		}
		OnDemandData data = new OnDemandData(dataType, id);
		FileLoader.SERVICE.submit(() -> {
			byte[] stored = Client.instance.decompressors[dataType + 1].get(id);
			if (stored == null) {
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
	 * Map files are keyed by 64x64-tile square, key = regionX << 8 | regionY: the terrain file
	 * (kind 0) is key * 2 and the object file (kind 1) key * 2 + 1, in store 4. Squares outside
	 * 0..255 have none.
	 */
	public int getOtherMapIndexes(int kind, int regionY, int regionX) {
		if (regionX < 0 || regionX > 255 || regionY < 0 || regionY > 255) {
			return -1;
		}
		return ((regionX << 8 | regionY) << 1) + kind;
	}

	/**
	 * Called from the pool and socket threads, and FileLoader.SERVICE for stored files, maybe twice
	 * for one file. A null or empty buffer is a missing file: it only ends the request, except for
	 * maps, whose world-map tiles count every answer (a missing one as null).
	 */
	public void dataArrival(OnDemandData data) {
		pending.remove(key(data.dataType, data.ID));
		byte[] buffer = data.buffer;
		if (buffer != null && buffer.length == 0) {
			data.buffer = buffer = null;
		}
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
