/*
 * Per-texture-id flag tables, sized by Rasterizer.textureCount and filled once by a static
 * initializer from fixed id ranges. The two direct writes need textureCount above 40, or class
 * initialization fails. Range checks inside the loop only run for ids below the array length.
 */
package com.taldafen.client.view.opengl.gl15.model;

import com.taldafen.client.view.Rasterizer;

public class ModelConfig {

	public static boolean[] oldTexture = new boolean[Rasterizer.textureCount];
	public static boolean[] basicTexture = new boolean[Rasterizer.textureCount];
	public static boolean[] flipUVTexture = new boolean[Rasterizer.textureCount];
	public static boolean[] animatedTexture = new boolean[Rasterizer.textureCount];
	static {
		animatedTexture[40] = true;
		animatedTexture[34] = true;
		for (int i = 0; i < oldTexture.length; i++) {
			// Every oldTexture id also falls in a basic range, for example 940 and 45.
			if ((i >= 1321 && i <= 1326) || (i >= 937 && i <= 945) || i == 50
					|| i == 45) {
				oldTexture[i] = true;
			}
			boolean basic = false, flip = false;
			// The first matching branch wins. Only ids 1321 to 1326 set flip, so id 1323 is basic,
			// flipped and old.
			if (i <= 50) {
				basic = true;
			} else if (i >= 962 && i <= 964) {
				basic = true;
			} else if (i >= 937 && i <= 945) {
				basic = true;
			} else if (i >= 933 && i <= 935) {
				basic = true;
			} else if (i >= 1348 && i <= 1351) {
				basic = true;
			} else if (i >= 1314 && i <= 1316) {
				basic = true;
			} else if (i >= 1321 && i <= 1326) {
				basic = true;
				flip = true;
			} else if (i == 922) {
				basic = true;
			}
			basicTexture[i] = basic;
			flipUVTexture[i] = flip;
		}
	}
}
