package com.taldafen.client.view;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.texture.TextureTemplate;

/**
 * Shared 3-D tables and switches: fixed-point trigonometry, the 16-bit HSL palette and texture
 * pixels in the 128×128 form the renderers upload.
 *
 * <p>A 16-bit HSL colour is {@code hue << 10 | saturation << 7 | lightness}: hue 0..63 (one turn),
 * saturation 0..7 (7 = full), lightness 0..127 (0 black, 127 white). Model lighting changes only
 * the lightness bits.
 */
public final class Rasterizer {

	public static boolean firstPerson;
	/** sin/cos of i·2π/2048 in 16.16 fixed point. */
	public static final int[] SINE = new int[2048];
	public static final int[] COSINE = new int[2048];
	/** 0xRRGGBB for each 16-bit HSL colour. */
	public static final int[] hsl2rgb = new int[65536];
	/** Half the 3-D viewport; the client sets them when it sizes the viewport. */
	public static int centerX = 256;
	public static int centerY = 167;
	/** Number of texture ids; the client sets it from the texture data. */
	public static int textureCount;
	private static final Set<Integer> requested = ConcurrentHashMap.newKeySet();
	public static boolean groundTextured = true;
	public static boolean modelsTextured = true;
	public static boolean smoothGround;
	public static int DEFAULT_GROUND_TEXTURE = 1;

	private static final int TEXTURE_SIZE = 128;
	private static double brightness = 0.8;

	static {
		// Example: SINE[512] = 65536 is a quarter turn, and COSINE[1024] = -65536 is a half turn.
		for (int i = 0; i < 2048; i++) {
			double a = i * Math.PI * 2 / 2048;
			SINE[i] = (int) (65536 * Math.sin(a));
			COSINE[i] = (int) (65536 * Math.cos(a));
		}
		// The palette is built at class load with the default brightness of 0.8.
		buildPalette(brightness);
	}

	private Rasterizer() {
	}

	/** Brightness is a gamma exponent applied to each channel: 0.8 is the default, higher is darker. */
	public static double getBrightness() {
		return brightness;
	}

	private static void buildPalette(double gamma) {
		for (int hsl = 0; hsl < 65536; hsl++) {
			// Each hue and saturation step is read at its midpoint: hue 0 gives h = 1/128, and
			// saturation 7 gives s = 15/16.
			double h = (hsl >> 10 & 63) / 64.0 + 1 / 128.0;
			double s = (hsl >> 7 & 7) / 8.0 + 1 / 16.0;
			double l = (hsl & 127) / 128.0;
			double r = l, g = l, b = l;
			if (s != 0) {
				// This is standard HSL to RGB: q and p are the highest and lowest channel values
				// for this lightness and saturation.
				double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
				double p = 2 * l - q;
				r = hue(p, q, h + 1 / 3.0);
				g = hue(p, q, h);
				b = hue(p, q, h - 1 / 3.0);
			}
			// Each channel (0..1) is raised to the gamma, then scaled by 256: 0.5 at gamma 0.8
			// gives 0.574 * 256 = 147. The min stops a 256 from carrying into the next channel.
			int ri = (int) (Math.pow(r, gamma) * 256);
			int gi = (int) (Math.pow(g, gamma) * 256);
			int bi = (int) (Math.pow(b, gamma) * 256);
			hsl2rgb[hsl] = Math.min(255, ri) << 16 | Math.min(255, gi) << 8 | Math.min(255, bi);
		}
	}

	private static double hue(double p, double q, double t) {
		// t is wrapped into 0..1 first; the ±1/3 offsets put it at most one turn out.
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1 / 6.0) return p + (q - p) * 6 * t;
		if (t < 1 / 2.0) return q;
		if (t < 2 / 3.0) return p + (q - p) * (2 / 3.0 - t) * 6;
		return p;
	}

	/** A texture id as the atlases key it: the id itself when positive, -1 for none. */
	public static int textureWrapper(int id) {
		// 0 counts as none, like the negative ids.
		return id > 0 ? id : -1;
	}

	public static int[] getTexturePixels(int id) {
		return getTexturePixels(id, false);
	}

	/**
	 * The texture's pixels resampled to 128×128, as its decoder gives them (0xAARRGGBB or
	 * 0xRRGGBB); null while the texture is not decoded. The boolean is the callers' "canonical
	 * id" marker and changes nothing here.
	 */
	public static int[] getTexturePixels(int id, boolean canonical) {
		TextureTemplate t = TextureTemplate.get(id);
		if (t == null || t.width <= 0 || t.height <= 0) {
			// Asked for once; the fetcher hands the file to TextureTemplate.load when it arrives.
			if (id >= 0 && id < textureCount && requested.add(id) && Client.instance != null
					&& Client.instance.onDemandFetcher != null)
				Client.instance.onDemandFetcher.addRequest(4, id, true);
			return null;
		}
		// Each call returns a new array, so the caller may keep or change it.
		int[] pixels = new int[TEXTURE_SIZE * TEXTURE_SIZE];
		for (int y = 0; y < TEXTURE_SIZE; y++) {
			// Sampling is nearest-neighbour: a 64-wide texture maps x 127 to column 127 * 64 / 128
			// = 63, and a 256-tall one takes every second row.
			int sy = y * t.height / TEXTURE_SIZE;
			for (int x = 0; x < TEXTURE_SIZE; x++) {
				pixels[y * TEXTURE_SIZE + x] = t.getPixel(sy * t.width + x * t.width / TEXTURE_SIZE);
			}
		}
		return pixels;
	}
}
