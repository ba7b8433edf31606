package com.taldafen.cds;

import com.taldafen.client.model.Client;

/**
 * Holds the running client for code outside the client package.
 */
public final class CDS {

	private static volatile Client client;

	private CDS() {
	}

	/**
	 * Replaces any client set before; the field is volatile so a thread other than the setter sees
	 * the latest one.
	 */
	public static void setClient(Client c) {
		client = c;
	}
}
