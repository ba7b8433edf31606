/*
 * Runs a local com.sun.net.httpserver server on a free port and points Updater at it. The bundle
 * tests build a one-entry zip, set the user home to a temporary folder so the raw cache and the
 * unpack target lie there, call Updater.download, and check what reached home/.trinity/667 and
 * which Range requests were made. The last test calls Updater.downloadFile against a server that
 * answers 404.
 */
package com.taldafen.client.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

/**
 * A bundle half downloaded by an earlier run: only the rest is fetched, then it is unpacked. A single
 * file the server lacks is reported as failed and leaves no file behind.
 */
class UpdaterTest {

	@TempDir
	File home;

	@Test
	void resumesAPartialBundleWithRangeAndUnpacksIt() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("store/1/5"));
			zip.write(new byte[] { 5, 6, 7 });
		}
		byte[] bundle = bytes.toByteArray();
		List<String> ranges = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/667.zip", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Takes the start offset from "bytes=N-..."; with no Range header the whole bundle is
			// sent with 200, otherwise the rest from N with 206.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (range != null) {
				ranges.add(range);
			}
			ex.sendResponseHeaders(range == null ? 200 : 206, bundle.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bundle, from, bundle.length - from);
			}
		});
		server.start();
		try {
			signlink.setUserHome(home.getPath());
			File saved = new File(signlink.findrawcachedir() + "667.zip");
			saved.getParentFile().mkdirs();
			// The first 20 bytes of the bundle stand as the earlier run's partial download.
			Files.write(saved.toPath(), java.util.Arrays.copyOf(bundle, 20));

			Updater.download(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/667.zip"), saved.getPath(),
					new Client(), "cache", "667/");

			// Exactly one ranged request, from the 20 saved bytes to the bundle length.
			assertEquals(List.of("bytes=20-" + bundle.length), ranges);
			assertArrayEquals(new byte[] { 5, 6, 7 }, Files.readAllBytes(new File(home, ".trinity/667/store/1/5").toPath()));
			// The bundle file is removed once its entry is unpacked.
			assertFalse(saved.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aBundleCutShortIsResumedBeforeItIsUnpacked() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("store/2/9"));
			zip.write(new byte[] { 9 });
		}
		byte[] bundle = bytes.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/667.zip", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			// the whole length is announced, but a fresh request gets only its first 20 bytes
			ex.sendResponseHeaders(range == null ? 200 : 206, bundle.length - from);
			OutputStream out = ex.getResponseBody();
			// A fresh request gets 20 bytes against the announced full length, so the client sees
			// the body end early.
			out.write(bundle, from, range == null ? 20 : bundle.length - from);
			out.flush();
			// Closing the exchange ends the response short of its announced length.
			ex.close();
		});
		server.start();
		try {
			signlink.setUserHome(home.getPath());
			String saved = signlink.findrawcachedir() + "667.zip";
			// The entry is only readable afterwards if the remainder was fetched by range before
			// unpacking.
			Updater.download(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/667.zip"), saved,
					new Client(), "cache", "667/");

			assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(new File(home, ".trinity/667/store/2/9").toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void downloadFileReportsAMissingFileAndLeavesNothing() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// -1 announces no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		try {
			File saved = new File(home, "news.txt");
			assertFalse(Updater.downloadFile(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/news.txt"),
					saved.getPath(), new Client()));
			// A failed download leaves no partial news.txt.
			assertFalse(saved.exists());
		} finally {
			server.stop(0);
		}
	}
}
