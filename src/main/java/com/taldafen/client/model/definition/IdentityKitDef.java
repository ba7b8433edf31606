package com.taldafen.client.model.definition;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.model.Model;

import java.nio.ByteBuffer;

/** A body part (kit) a character is built from: its models and recolours. */
public final class IdentityKitDef {

	/**
	 * Empty until load runs; load replaces the whole array.
	 */
	public static IdentityKitDef[] cache = new IdentityKitDef[0];

	private int[] modelIds = new int[0];
	private int[] originalColors = new int[0];
	private int[] modifiedColors = new int[0];

	public static void unpackConfig(StreamLoader archive) {
		load(archive.getDataForName("idk.dat"));
	}

	/**
	 * idk.dat, big-endian: u16 count, then per kit u8 n, n × u16 model id, u8 r,
	 * r × (u16 original colour, u16 replacement colour).
	 */
	public static void load(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data);
		IdentityKitDef[] kits = new IdentityKitDef[in.getShort() & 0xffff];
		for (int i = 0; i < kits.length; i++) {
			IdentityKitDef kit = new IdentityKitDef();
			kit.modelIds = new int[in.get() & 0xff];
			for (int m = 0; m < kit.modelIds.length; m++) {
				kit.modelIds[m] = in.getShort() & 0xffff;
			}
			int r = in.get() & 0xff;
			kit.originalColors = new int[r];
			kit.modifiedColors = new int[r];
			for (int c = 0; c < r; c++) {
				kit.originalColors[c] = in.getShort() & 0xffff;
				kit.modifiedColors[c] = in.getShort() & 0xffff;
			}
			kits[i] = kit;
		}
		// Published only after every kit parses. Truncated data throws BufferUnderflowException
		// and leaves the previous table in place.
		cache = kits;
	}

	/** True when every model is loaded; missing ones are asked for. */
	public boolean modelsLoaded() {
		boolean loaded = true;
		for (int id : modelIds) {
			// Uses &= rather than short-circuiting, so every model is checked and requested even
			// after one is missing.
			loaded &= Model.isModelLoaded(id);
		}
		return loaded;
	}

	/** The kit's models merged and recoloured, unlit, with their skin labels; null until all are loaded. */
	public Model getCharacterModel() {
		Model[] parts = new Model[modelIds.length];
		for (int i = 0; i < parts.length; i++) {
			// Any part not yet loaded makes the whole kit null for now, and recolouring is
			// skipped.
			parts[i] = Model.grabModel(modelIds[i], false, true);
			if (parts[i] == null) {
				return null;
			}
		}
		// A single part is used as it is, with no merge.
		Model model = parts.length == 1 ? parts[0] : new Model(parts.length, parts);
		for (int c = 0; c < originalColors.length; c++) {
			model.reColor(originalColors[c], modifiedColors[c]);
		}
		return model;
	}
}
