package com.taldafen.client.view.opengl.util;

import com.taldafen.client.model.texture.TextureTemplate;
import com.taldafen.client.view.opengl.gl15.model.ModelVBO;
import com.taldafen.client.view.opengl.gl15.model.TextureAtlas;
import com.taldafen.client.view.opengl.gl15.model.TextureAtlasList;
import com.taldafen.client.view.opengl.gl15.model.atlas.AtlasTexture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The legacy GL path's uploaded data: floor blocks and models by key (the loaders' hashes) and
 * the texture atlases they map UVs into. Anything freeing GL objects runs on the GL thread.
 */
public class Cache {

	/** 1024 px atlases, 16 units a side: 64 game textures of 128 px each, white where empty. */
	public static TextureAtlasList groundTextureAtlas128 = new TextureAtlasList(1024, 16, 0, false, true);
	public static TextureAtlasList modelTextureAtlas128 = new TextureAtlasList(1024, 16, 0, false, true);

	/**
	 * Keyed by the loaders' hashes. A put under a hash already present replaces the mapping and
	 * leaves the earlier VBO's buffers as they are.
	 */
	private static final Map<Long, ModelVBO> floorVBOs = new ConcurrentHashMap<Long, ModelVBO>();
	private static final Map<Long, ModelVBO> modelVBOs = new ConcurrentHashMap<Long, ModelVBO>();

	public static Map<Long, ModelVBO> getFloorVBOs() {
		return floorVBOs;
	}

	public static Map<Long, ModelVBO> getModelVBOs() {
		return modelVBOs;
	}

	public static void addFloorVBO(long hash, ModelVBO vbo) {
		floorVBOs.put(hash, vbo);
	}

	public static void addModelVBO(long hash, ModelVBO vbo) {
		modelVBOs.put(hash, vbo);
	}

	/** Frees one model's buffers and forgets it. */
	public static void clearModel(long hash) {
		ModelVBO vbo = modelVBOs.remove(hash);
		if (vbo != null)
			vbo.delete();
	}

	public static void clearModels() {
		// The concurrent map's key set may be walked while entries are removed; keys added during
		// the walk may or may not be cleared.
		for (Long hash : modelVBOs.keySet())
			clearModel(hash);
	}

	public static void clearFloors() {
		for (Long hash : floorVBOs.keySet()) {
			// remove gives null when another thread took the key first, so each VBO is deleted
			// once.
			ModelVBO vbo = floorVBOs.remove(hash);
			if (vbo != null)
				vbo.delete();
		}
	}

	/** Places the textures together in one atlas of the floor or model list (null if none fits). */
	public static TextureAtlas loadAtlasTextures(boolean floor, List<Integer> ids) {
		// Every texture gets a 128 x 128 cell in the chosen list.
		return floor ? groundTextureAtlas128.addTextures(128, 128, false, ids)
				: modelTextureAtlas128.addTextures(128, 128, true, ids);
	}

	/**
	 * Uploads the texture's pixels into its atlas cell, scaled to the requested size (clipped to
	 * the cell). False while the texture is not decoded yet. GL thread.
	 */
	public static boolean textureForAtlas(AtlasTexture texture) {
		TextureTemplate template = TextureTemplate.get(texture.getTextureID());
		// Missing or empty templates return before any GL call, so nothing is uploaded for them.
		if (template == null || template.width <= 0 || template.height <= 0)
			return false;
		TextureAtlas atlas = texture.getAtlas();
		int[] cell = atlas.getOffsets(texture.getTextureID());
		int w = texture.getWidth(), h = texture.getHeight();
		// Indices 2 and 3 of the cell bound the size, so a texture larger than its cell never
		// writes past it. Without a cell the requested size is used.
		if (cell != null) {
			w = Math.min(w, cell[2]);
			h = Math.min(h, cell[3]);
		}
		atlas.upload(texture.getX(), texture.getY(), w, h, texels(template, w, h, texture.isOpaque()));
		return true;
	}

	/**
	 * Nearest-sampled ARGB texels of a texture at w x h. Textures without alpha are transparent
	 * where the pixel is 0; opaque cells and opaque textures are fully opaque.
	 */
	static int[] texels(TextureTemplate template, int w, int h, boolean opaque) {
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Nearest source pixel. For a 64 px template drawn at w = 128, x = 5 reads column
				// 5 * 64 / 128 = 2.
				int p = template.getPixel((y * template.height / h) * template.width + x * template.width / w);
				int a;
				if (opaque || template.opaque)
					a = 0xff;
				else if (template.hasAlpha)
					a = p >>> 24;
				else
					a = p == 0 ? 0 : 0xff;
				// a is in 0..255 in every branch, so shifted back it fills exactly the top byte.
				// The RGB bits are kept even when a is 0.
				argb[y * w + x] = (a << 24) | (p & 0xffffff);
			}
		}
		return argb;
	}
}
