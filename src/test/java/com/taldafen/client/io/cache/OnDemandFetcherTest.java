/*
 * A local HttpServer answers /3/8 with three bytes and 404s every other path, counting requests
 * per path. Two fetches are made, one found and one missing, and both must be answered and the
 * found file written to store 3. A second client on the same store directory then fetches the
 * found file again. Because the server count for /3/8 stays at 1, that second answer must come
 * from disk. The start helper rebuilds Client.instance, its stores and a recording fetcher each
 * time.
 */
package com.taldafen.client.io.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.taldafen.client.io.Decompressor;
import com.taldafen.client.model.Client;
import com.taldafen.client.net.request.CacheRequestPool;

/**
 * Joins Client's stores, OnDemandFetcher and CacheRequestPool as the client does, against a local
 * HTTP server that has sound 7 (served as /3/8) and nothing else.
 */
class OnDemandFetcherTest {

	@TempDir
	File dir;

	/**
	 * Requests per URL path; merge adds 1 for each hit.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();

	/**
	 * Every answer handed to dataArrival, recorded before the normal handling runs.
	 */
	private final List<OnDemandData> arrived = new CopyOnWriteArrayList<>();

	private HttpServer server;

	@AfterEach
	void stopServer() {
		// The server is created inside the test, so it is set by the time this runs.
		server.stop(0);
	}

	@Test
	void fetchesStoresAndFindsAgainAfterRestartWhileAMissingFileEnds() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = path.equals("/3/8") ? new byte[] { 9, 8, 7 } : null;
			// A length of -1 means the response has no body, which is what the 404 case needs.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		String updateDir = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		OnDemandFetcher fetcher = start(updateDir);
		// Type 2 files go to store 3, as the store assertions below show.
		fetcher.addRequest(2, 7, true);
		fetcher.addRequest(2, 9, true);
		awaitAnswers(fetcher);
		assertArrayEquals(new byte[] { 9, 8, 7 }, Client.instance.decompressors[3].get(7));
		assertNull(Client.instance.decompressors[3].get(9));
		assertEquals(2, arrived.size());
		for (OnDemandData d : arrived) {
			// A missing file is still answered, with a null buffer, counted as -1 here; id 7
			// carries 3 bytes.
			assertEquals(d.ID == 7 ? 3 : -1, d.buffer == null ? -1 : d.buffer.length);
		}

		arrived.clear();
		// A new client on the same store directory, as after a restart.
		fetcher = start(updateDir);
		fetcher.addRequest(2, 7, true);
		awaitAnswers(fetcher);
		assertArrayEquals(new byte[] { 9, 8, 7 }, arrived.get(0).buffer);
		// Still one hit in total: the second answer for id 7 was read from disk.
		assertEquals(1, hits.get("/3/8"));
	}

	/** A fresh client with its stores on dir, as after a restart. */
	private OnDemandFetcher start(String updateDir) {
		Client client = new Client();
		// The assertions read the stores through Client.instance.
		Client.instance = client;
		for (int i = 0; i < client.decompressors.length; i++) {
			// Stores under dir/store/i outlive each client, which the restart relies on.
			client.decompressors[i] = new Decompressor(new File(dir, "store/" + i));
		}
		client.onDemandFetcher = new OnDemandFetcher() {
			@Override
			public void dataArrival(OnDemandData data) {
				arrived.add(data);
				// Recording first, then the normal handling, so stores are filled as usual.
				super.dataArrival(data);
			}
		};
		CacheRequestPool.init(updateDir, updateDir);
		return client.onDemandFetcher;
	}

	/**
	 * Polls every 20 ms for up to 10 s; the final check fails if anything is still pending.
	 */
	private static void awaitAnswers(OnDemandFetcher fetcher) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (fetcher.getPendingCount() > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(0, fetcher.getPendingCount());
	}
}
