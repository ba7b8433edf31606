/*
 * Generates the sample data set, serves it over a local HTTP server that maps request paths to
 * files under the temporary root, and runs Client.loadGameData. It then checks the loading phase
 * flag, the 100% mark and a sample from each kind of loaded data: a font, a sprite, an object
 * definition, the animation table, the minimap areas, map file ids and the bridge surface.
 */
package com.taldafen.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.taldafen.client.model.animation.Animation;
import com.taldafen.client.model.definition.ObjectDef;
import com.taldafen.client.util.minimap.MinimapAreas;

/**
 * Client.loadGameData on the generated data set (stubs/DataSet.java), served over HTTP as the
 * update-server stand-in serves it.
 */
class ClientLoadTest {

	@TempDir
	File root;

	@Test
	void loadsFontsSpritesAndDefinitionsFromTheUpdateServer() throws Exception {
		// The generator runs in source-file mode with the test's JDK and must exit with status 0.
		Process generator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DataSet.java",
				root.getPath()).inheritIO().start();
		assertEquals(0, generator.waitFor());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A request path maps directly onto a file under the root; anything that is not a file
			// gets 404 with no body.
			File f = new File(root, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			// Closing the exchange also ends the 404 responses, which never open a body stream.
			ex.close();
		});
		server.start();
		try {
			// The client reads the update server's address from this property.
			System.setProperty("xyren.updateServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			Client client = new Client();
			// The flag is set on a new client and cleared once loading completes.
			assertTrue(client.isEarlyLoadingPhase());
			assertTrue(client.loadGameData());
			assertFalse(client.isEarlyLoadingPhase());
			assertEquals(100, Client.latestLoadingPercent);
			// A positive width shows the 12-point font was unpacked.
			assertTrue(client.p12Text.getTextWidth("Welcome") > 0);
			assertNotNull(client.headIconsHint[0].myPixels);
			assertEquals("Tree", ObjectDef.forID(0).name);
			// The animation table is larger than 9840 entries.
			assertTrue(Animation.anims.length > 9840);
			assertEquals(2, MinimapAreas.areas.size());
			// The map index gives the spawn square's files ids inside the background downloader's
			// range, and a square without files none.
			assertEquals(0, client.onDemandFetcher.getMapFileId(0, 50, 50));
			assertEquals(3, client.onDemandFetcher.getMapFileId(1, 50, 51));
			assertEquals(-1, client.onDemandFetcher.getMapFileId(0, 51, 50));
			// The bridge surface is ready after loading.
			assertNotNull(client.getActiveBridgeSurface());
		} finally {
			server.stop(0);
		}
	}
}
