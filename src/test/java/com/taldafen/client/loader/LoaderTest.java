/*
 * Runs Loader.main against an in-process HTTP server that serves whatever "served" holds at
 * /667.zip, counting each request. The cases cover a fresh download and unpack that skips an entry
 * escaping the folder, an existing bundle used without a download, a corrupt bundle whose
 * ZipException ends main, an error status, and a disposition without a file name. All cases share
 * the temporary home, its .nova folder and the request counter, so each one sets "served" or the
 * local bundle itself before running.
 */
package com.taldafen.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Runs Loader.main against an in-process server; its Frame needs a display (DISPLAY=:99 under .ci/run). */
class LoaderTest {

	@TempDir
	static Path home;
	static Path nova;
	static HttpServer server;
	static final AtomicInteger requests = new AtomicInteger();
	static byte[] served;

	@BeforeAll
	static void start() throws IOException {
		String realHome = System.getProperty("user.home");
		// user.home points at the temporary directory only while Loader's class initialises; the
		// real value is restored right after.
		System.setProperty("user.home", home.toString());
		nova = home.resolve(".nova");
		Loader.frame.getClass(); // fixes Loader's folder under the temp home
		System.setProperty("user.home", realHome);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Content-Disposition carries no file name, so the saved name must come from the URL.
		server.createContext("/667.zip", ex -> {
			requests.incrementAndGet();
			ex.getResponseHeaders().add("Content-Disposition", "attachment");
			ex.sendResponseHeaders(200, served.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(served);
			}
		});
		server.start();
		// Loader and HttpDownloadUtility reach the server through this property.
		System.setProperty("xyren.loaderUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/667.zip");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		System.clearProperty("xyren.loaderUrl");
	}

	@Test
	void downloadsAndUnpacksSkippingEntriesOutsideTheFolder() throws Exception {
		// With no local bundle, main has to download one.
		Files.deleteIfExists(nova.resolve("667.zip"));
		// Pairs of name and content; "../escape.txt" would land beside .nova if it were not
		// skipped.
		served = zip("data/a.txt", "a", "../escape.txt", "out");
		int before = requests.get();
		Loader.main();
		// Exactly one request means that exactly one download took place.
		assertEquals(before + 1, requests.get());
		assertEquals("a", Files.readString(nova.resolve("data/a.txt")));
		assertFalse(Files.exists(home.resolve("escape.txt")));
	}

	@Test
	void presentBundleIsNotDownloadedAgain() throws Exception {
		Files.createDirectories(nova);
		// The local bundle holds "b" and the server "served", so reading "b" proves the local copy
		// was used.
		Files.write(nova.resolve("667.zip"), zip("b.txt", "b"));
		served = zip("b.txt", "served");
		int before = requests.get();
		Loader.main();
		assertEquals(before, requests.get());
		assertEquals("b", Files.readString(nova.resolve("b.txt")));
	}

	@Test
	void corruptBundleEndsTheLoaderWithItsError() throws Exception {
		Files.createDirectories(nova);
		// Three bytes are not a zip, and the ZipException from unpacking reaches the caller of
		// main.
		Files.write(nova.resolve("667.zip"), new byte[] { 1, 2, 3 });
		assertThrows(ZipException.class, () -> Loader.main());
	}

	@Test
	void errorStatusFailsTheDownload() {
		// Only /667.zip has a context, so the server answers this path with 404.
		String url = System.getProperty("xyren.loaderUrl").replace("667.zip", "missing.zip");
		assertThrows(IOException.class, () -> HttpDownloadUtility.downloadFile(url, home.toString(), "missing.zip"));
	}

	@Test
	void dispositionWithoutANameSavesUnderTheUrlsName() throws Exception {
		Path dir = Files.createDirectories(home.resolve("named"));
		served = zip("c.txt", "c");
		// A null name with a disposition that has no file name saves under the URL's last segment.
		HttpDownloadUtility.downloadFile(System.getProperty("xyren.loaderUrl"), dir.toString(), null);
		assertTrue(Files.exists(dir.resolve("667.zip")));
	}

	/** A zip of name/content pairs. */
	private static byte[] zip(String... entries) throws IOException {
		// Arguments come in name and content pairs, so the count must be even.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}
}
