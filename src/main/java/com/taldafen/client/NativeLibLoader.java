package com.taldafen.client;

import java.io.IOException;
import java.net.URISyntaxException;

import com.badlogic.gdx.utils.GdxNativesLoader;

/**
 * Loads the libGDX natives from the desktop natives jar on the class path before the window opens;
 * LWJGL3 extracts its own when the application starts.
 */
public final class NativeLibLoader {

	private NativeLibLoader() {
	}

	/**
	 * This must run before the first libGDX native call. The declared exceptions cannot come from
	 * this body.
	 */
	public static void loadNativeLibs() throws URISyntaxException, IOException {
		GdxNativesLoader.load();
	}
}
