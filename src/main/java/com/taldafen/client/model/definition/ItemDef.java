package com.taldafen.client.model.definition;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.model.Model;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

/** An item: its ground/inventory model, the models worn per gender, recolours and stack variants. */
public final class ItemDef {

	private static ItemDef[] cache = new ItemDef[0];
	/**
	 * Returned for out-of-range ids so callers need no null check; it has no models, colours or
	 * stacks.
	 */
	private static final ItemDef NONE = new ItemDef();

	private int modelId = -1;
	/** [gender][0..1] worn model ids, -1 none. */
	private final int[][] wornModels = { { -1, -1 }, { -1, -1 } };
	private int[] originalColors = new int[0];
	private int[] modifiedColors = new int[0];
	private int[] stackIds = new int[0];
	private int[] stackAmounts = new int[0];

	public static void unpackConfig(StreamLoader archive) {
		load(archive.getDataForName("obj.dat"));
	}

	/**
	 * obj.dat, big-endian: u16 count, then per item (65535 = no model):
	 * u16 model, u16 male worn 1, u16 male worn 2, u16 female worn 1, u16 female worn 2,
	 * u8 r, r × (u16 original colour, u16 replacement colour),
	 * u8 s, s × (u16 item id, u16 amount): from that amount up, piles look like that item.
	 */
	public static void load(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data);
		ItemDef[] items = new ItemDef[in.getShort() & 0xffff];
		for (int i = 0; i < items.length; i++) {
			ItemDef item = new ItemDef();
			// 65535 reads as -1, meaning no model.
			item.modelId = id(in);
			for (int g = 0; g < 2; g++) {
				item.wornModels[g][0] = id(in);
				item.wornModels[g][1] = id(in);
			}
			int r = in.get() & 0xff;
			item.originalColors = new int[r];
			item.modifiedColors = new int[r];
			for (int c = 0; c < r; c++) {
				item.originalColors[c] = in.getShort() & 0xffff;
				item.modifiedColors[c] = in.getShort() & 0xffff;
			}
			int s = in.get() & 0xff;
			item.stackIds = new int[s];
			item.stackAmounts = new int[s];
			for (int k = 0; k < s; k++) {
				item.stackIds[k] = in.getShort() & 0xffff;
				item.stackAmounts[k] = in.getShort() & 0xffff;
			}
			items[i] = item;
		}
		// Published only after every item parses. Truncated data throws and keeps the previous
		// table.
		cache = items;
	}

	private static int id(ByteBuffer in) {
		int id = in.getShort() & 0xffff;
		return id == 65535 ? -1 : id;
	}

	/** The item, or an item with no models for an unknown id. */
	public static ItemDef forID(int id) {
		ItemDef[] items = cache;
		// Reads cache once, so a concurrent load cannot swap the array between the bounds check
		// and the index.
		return id >= 0 && id < items.length ? items[id] : NONE;
	}

	/** Every model id items use, to fetch ahead of the rest. */
	public static int[] getPriorityModelWarmupIds() {
		Set<Integer> ids = new LinkedHashSet<>();
		for (ItemDef item : cache) {
			ids.add(item.modelId);
			for (int[] worn : item.wornModels) {
				ids.add(worn[0]);
				ids.add(worn[1]);
			}
		}
		// -1 marks an absent model and is dropped. LinkedHashSet keeps first-seen order without
		// duplicates.
		ids.remove(-1);
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** True when the worn models for the gender are loaded; missing ones are asked for. */
	public boolean modelsLoaded(int gender) {
		boolean loaded = true;
		for (int id : wornModels[gender]) {
			if (id != -1) {
				// Uses &= so that every worn model is requested, not only the first that is
				// missing.
				loaded &= Model.isModelLoaded(id);
			}
		}
		return loaded;
	}

	/** The worn models for the gender merged and recoloured, unlit; null if none or not loaded. */
	public Model getWornModel(int gender, int itemId) {
		int[] ids = wornModels[gender];
		// With no first worn model the item draws nothing, even when the second slot is set.
		if (ids[0] == -1) {
			return null;
		}
		Model[] parts = new Model[2];
		int count = 0;
		for (int id : ids) {
			if (id != -1) {
				parts[count] = Model.grabModel(id, true, true);
				// Incrementing only on filled slots keeps parts packed with no gap.
				if (parts[count++] == null) {
					return null;
				}
			}
		}
		// One part is used as it is, with no merge.
		Model model = count == 1 ? parts[0] : new Model(count, parts);
		recolour(model);
		return model;
	}

	/** A fresh lit copy of the model for a pile of this size; null while it is not loaded. */
	public Model getModelForAmount(int amount, boolean request) {
		// Scans from the last entry, so with ascending amounts the largest threshold not above
		// amount wins. For example, thresholds 2, 3 and 5 with amount 4 pick 3.
		for (int k = stackIds.length - 1; k >= 0; k--) {
			if (amount >= stackAmounts[k]) {
				// Draws the variant item's own model and colours, not this item's.
				return forID(stackIds[k]).getModelForAmount(1, request);
			}
		}
		if (modelId == -1) {
			return null;
		}
		Model model = Model.grabModel(modelId, false, request);
		if (model == null) {
			return null;
		}
		recolour(model);
		model.applyLightening(64, 768, -50, -10, -50, true);
		return model;
	}

	private void recolour(Model model) {
		for (int c = 0; c < originalColors.length; c++) {
			model.reColor(originalColors[c], modifiedColors[c]);
		}
	}
}
