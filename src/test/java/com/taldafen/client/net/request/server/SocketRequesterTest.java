package com.taldafen.client.net.request.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.taldafen.client.io.Decompressor;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;
import com.taldafen.client.net.request.CacheRequestPool;

/**
 * Sound 7 fetched over the socket path (request "cache/3/8") reaches the store and the fetcher; asked
 * again while its reply is outstanding, it is not sent twice. Sound 9, which the server lacks, ends too.
 * A request the socket holds when the pool cancels its requests is sent again and arrives. Taken back
 * from a socket that cannot connect, a prior request keeps its priority on the way to HTTP; one whose
 * write fails is counted off once and goes to HTTP too.
 */
class SocketRequesterTest {

	/**
	 * Each test gets a fresh directory, so a file stored by one test can never answer another.
	 */
	@TempDir
	File dir;

	/**
	 * A copy-on-write list, because answer() adds to it on the server thread while the test thread
	 * reads it.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();

	/**
	 * answer() holds every reply until this opens, so a request stays outstanding on the socket.
	 * With a count of one, every later reply goes out at once.
	 */
	private final CountDownLatch reply = new CountDownLatch(1);

	@Test
	void fetchesAFileOverTheSocketIntoTheStore() throws Exception {
		// Port 0 takes any free port on loopback.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> answer(server)).start();
			// Nothing listens on port 9 in this test, so sound 7 can only arrive over the socket.
			Client client = start(server.getLocalPort(), "http://127.0.0.1:9/");
			try {
				client.onDemandFetcher.addRequest(2, 7, true);
				waitFor(() -> !requests.isEmpty());
				// Asked again while its reply is held. The single "cache/3/8 1" below shows it was
				// not sent twice, and that it kept the importance byte 1 of the urgent first call.
				client.onDemandFetcher.addRequest(2, 7, false);
				// Gives a second send time to reach the server before the reply is released.
				Thread.sleep(300);
				reply.countDown();
				// waitFor returns quietly after five seconds, so the assertions that follow are
				// what fail.
				waitFor(() -> client.onDemandFetcher.getPendingCount() == 0);
				assertArrayEquals(new byte[] { 4, 3, 2 }, client.decompressors[3].get(7));
				assertEquals(0, client.onDemandFetcher.getPendingCount());
				assertEquals(List.of("cache/3/8 1"), requests);
				// Sound 9, which the server lacks (an empty reply), ends its request all the same.
				client.onDemandFetcher.addRequest(2, 9, true);
				// Waits for both the second request and the pending count, since the count is
				// already 0 before sound 9 is sent.
				waitFor(() -> requests.size() >= 2 && client.onDemandFetcher.getPendingCount() == 0);
				assertEquals(List.of("cache/3/8 1", "cache/3/10 1"), requests);
				assertEquals(0, client.onDemandFetcher.getPendingCount());
				assertNull(client.decompressors[3].get(9));
			} finally {
				// In finally, so a failed assertion still resets the static pool and client flags.
				stop();
			}
		}
	}

	@Test
	void cancelRequestsSendsWhatTheSocketHeldAgain() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// the first connection holds the request until the pool cancels; the second answers it
			new Thread(() -> {
				answer(server);
				answer(server);
			}).start();
			Client client = start(server.getLocalPort(), "http://127.0.0.1:9/");
			try {
				client.onDemandFetcher.addRequest(2, 7, true);
				waitFor(() -> !requests.isEmpty());
				CacheRequestPool.getInstance().cancelRequests();
				// Released only after the cancel, so the first connection cannot deliver before
				// the pool drops it.
				reply.countDown();
				waitFor(() -> client.onDemandFetcher.getPendingCount() == 0);
				assertArrayEquals(new byte[] { 4, 3, 2 }, client.decompressors[3].get(7));
				// Two identical lines: the held request went out again on the new connection.
				assertEquals(List.of("cache/3/8 1", "cache/3/8 1"), requests);
			} finally {
				stop();
			}
		}
	}

	@Test
	void aPriorRequestTakenBackFromAFailedSocketStillArrives() throws Exception {
		HttpServer http = http();
		int closedPort;
		// The port is bound and then closed, so connecting to it is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		Client client = start(closedPort, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
		try {
			// background sound 9 is taken first; its refused connection sends both to HTTP
			client.onDemandFetcher.addRequest(2, 9, false);
			// Urgent sound 7 comes after the background request. Both must end over HTTP.
			client.onDemandFetcher.addRequest(2, 7, true);
			waitFor(() -> client.onDemandFetcher.getPendingCount() == 0);
			// Repeated after waitFor, which does not fail on timeout.
			assertEquals(0, client.onDemandFetcher.getPendingCount());
		} finally {
			stop();
			http.stop(0);
		}
	}

	@Test
	void aRequestWhoseWriteFailsIsCountedOnceAndStillArrives() throws Exception {
		HttpServer http = http();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// takes sound 7's whole request ("cache/3/8\n" and its importance byte), then resets the
			// connection, so writing sound 9's fails
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					// 11 bytes is "cache/3/8\n" (10 bytes) plus its importance byte. No reply is
					// ever written.
					requests.add("read " + socket.getInputStream().readNBytes(11).length);
					// SO_LINGER with a zero timeout makes close send a reset instead of a normal
					// close, so the client's next write fails.
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					// the test fails on its own
				}
			}).start();
			Client client = start(server.getLocalPort(), "http://127.0.0.1:" + http.getAddress().getPort() + "/");
			try {
				client.onDemandFetcher.addRequest(2, 7, true);
				waitFor(() -> !requests.isEmpty());
				// Lets the reset arrive before sound 9 is written on the same connection.
				Thread.sleep(300);
				client.onDemandFetcher.addRequest(2, 9, true);
				// A count of 0 shows the failed write was counted off exactly once.
				waitFor(() -> client.onDemandFetcher.getPendingCount() == 0 && CacheRequestPool.getInstance().getActiveNormalRequests() == 0);
				assertEquals(0, client.onDemandFetcher.getPendingCount());
				assertEquals(0, CacheRequestPool.getInstance().getActiveNormalRequests());
			} finally {
				stop();
				http.stop(0);
			}
		}
	}

	/** Answers every path with the bytes 4, 3, 2. */
	private static HttpServer http() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// The length of 3 matches the three bytes written below.
			ex.sendResponseHeaders(200, 3);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[] { 4, 3, 2 });
			}
		});
		http.start();
		return http;
	}

	/** A client with its stores on dir, the pool's socket path pointed at socketPort. */
	private Client start(int socketPort, String updateDir) {
		// Set before CacheRequestPool.init runs at the end of this method.
		System.setProperty("xyren.socketFetchPort", Integer.toString(socketPort));
		System.setProperty("xyren.socketFetchHost", "127.0.0.1");
		Client client = new Client();
		for (int i = 0; i < client.decompressors.length; i++) {
			client.decompressors[i] = new Decompressor(new File(dir, "store/" + i));
		}
		client.onDemandFetcher = new OnDemandFetcher();
		Client.useLocalUpdateServer = true;
		// stop() turns socket fetch off, so every test turns it back on.
		CacheRequestPool.disableSocketFetch = false;
		CacheRequestPool.init(updateDir, updateDir);
		return client;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 5 s. It returns quietly on timeout, and the caller's
		// assertions report the failure.
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	private static void stop() {
		// Puts back the static flags start() changed and cancels what the pool still holds, so the
		// next test starts from the same state.
		CacheRequestPool.disableSocketFetch = true;
		Client.useLocalUpdateServer = false;
		CacheRequestPool.getInstance().cancelRequests();
	}

	/** The server side of SocketReader's framing: path + '\n' + u8 importance in, path + '\n' + int length + bytes out. */
	private void answer(ServerSocket server) {
		try (Socket socket = server.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				ByteArrayOutputStream path = new ByteArrayOutputStream();
				// Reads the path one byte at a time up to '\n'. A -1 means the client closed,
				// which ends this connection.
				for (int b; (b = in.read()) != '\n'; path.write(b)) {
					if (b < 0) {
						return;
					}
				}
				requests.add(path + " " + in.readUnsignedByte());
				reply.await();
				// Only cache/3/8 has content. Any other path gets length 0, which the client takes
				// as a file the server lacks.
				byte[] body = path.toString().equals("cache/3/8") ? new byte[] { 4, 3, 2 } : new byte[0];
				// The path is echoed ahead of the length and body.
				out.write((path + "\n").getBytes());
				out.writeInt(body.length);
				out.write(body);
			}
		} catch (Exception e) {
			// the client closed the connection
		}
	}
}
