/*
 * Points the cache directory at a temporary home, puts one texture file in it and runs
 * packTextures. The existing texture must reach store 5 byte for byte. Ids with no file must get
 * neither a store entry nor a file on disk.
 */
package com.taldafen.client.util.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldafen.client.io.Decompressor;
import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

class CachePackingTest {

	@TempDir
	File home;

	@Test
	void missingTexturesAreNeitherCreatedNorStored() throws Exception {
		// findcachedir resolves under this home, so the textures folder lands in the temp dir.
		signlink.setUserHome(home.getPath());
		Client client = new Client();
		// Store 5 is backed by a file in the same temporary dir.
		client.decompressors[5] = new Decompressor(new File(home, "store5"));
		File textures = new File(signlink.findcachedir(), "textures");
		textures.mkdirs();
		Files.write(new File(textures, "1").toPath(), new byte[] { 7 });
		PrintStream err = System.err;
		System.setErr(new PrintStream(OutputStream.nullOutputStream())); // a trace for each missing id
		try {
			new CachePacking().packTextures(client);
		} finally {
			// Restored in finally so that a failure in packTextures still leaves later tests their
			// error stream.
			System.setErr(err);
		}
		assertArrayEquals(new byte[] { 7 }, client.decompressors[5].get(1));
		assertNull(client.decompressors[5].get(2));
		// The missing id must not be written back as a file.
		assertFalse(new File(textures, "2").exists());
	}
}
