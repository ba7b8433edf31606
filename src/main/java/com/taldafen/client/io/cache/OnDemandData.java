package com.taldafen.client.io.cache;

/**
 * One cache file asked for: dataType is the store minus one (0 models, 1 anims, 2 sounds, 3 maps,
 * 4 textures), ID the entry id as stored. buffer holds the bytes once they arrive; null = failed or
 * missing.
 */
public class OnDemandData {

	public int dataType;

	public int ID;

	/**
	 * The thread that answers fills this in, and dataArrival turns an empty buffer into null.
	 */
	public byte[] buffer;

	public OnDemandData(int dataType, int id) {
		this.dataType = dataType;
		this.ID = id;
	}
}
