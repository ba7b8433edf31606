/*
 * Before each test, sets the user home to a temporary folder, creates the cache folder there, and
 * points a CacheRequest's two base URLs at a local HTTP server; after each test the server stops
 * and the static flag is reset. The tests then drive requestFileSecure and requestDataFile.
 */
package com.taldafen.client.net.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

/**
 * A local HTTP server with "new" (3 bytes), "broken" (500) and "short" (announces 10 bytes, sends 3);
 * the client's cache folder lies under home.
 */
class CacheRequestTest {

	@TempDir
	File home;

	private HttpServer server;

	private CacheRequest request;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Status 500 for /broken, otherwise 200; /short announces 10 bytes, but every path
			// sends only 1, 2, 3.
			ex.sendResponseHeaders(path.equals("/broken") ? 500 : 200, path.equals("/short") ? 10 : 3);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[] { 1, 2, 3 });
			}
		});
		server.start();
		signlink.setUserHome(home.getPath());
		new File(signlink.findcachedir()).mkdirs();
		// A static flag, so stop() resets it for other tests.
		Client.useLocalUpdateServer = true;
		String dir = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		request = new CacheRequest(dir, dir);
	}

	@AfterEach
	void stop() {
		Client.useLocalUpdateServer = false;
		server.stop(0);
	}

	@Test
	void aShorterFileReplacesTheWholeCachedCopy() throws Exception {
		File cached = new File(signlink.findcachedir(), "new");
		// Ten zero bytes are already cached; after the fetch only the three new bytes may remain,
		// with no tail of old zeros.
		Files.write(cached.toPath(), new byte[10]);
		request.requestFileSecure("new");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(cached.toPath()));
	}

	@Test
	void aFailedSecureFetchWritesNothing() {
		request.requestFileSecure("broken");
		assertFalse(new File(signlink.findcachedir(), "broken").exists());
	}

	@Test
	void aBodyEndingShortOfItsLengthIsNoFile() throws Exception {
		// Three bytes against an announced ten give null rather than a partial array.
		assertNull(request.requestDataFile("short"));
	}
}
