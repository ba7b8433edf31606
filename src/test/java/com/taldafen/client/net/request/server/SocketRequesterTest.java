package com.taldafen.client.net.request.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldafen.client.io.Decompressor;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;
import com.taldafen.client.net.request.CacheRequestPool;

/**
 * Sound 7 fetched over the socket path (request "cache/3/8") reaches the store and the fetcher; asked
 * again while its reply is outstanding, it is not sent twice. Sound 9, which the server lacks, ends too.
 */
class SocketRequesterTest {

	@TempDir
	File dir;

	private final List<String> requests = new CopyOnWriteArrayList<>();

	private final CountDownLatch reply = new CountDownLatch(1);

	@Test
	void fetchesAFileOverTheSocketIntoTheStore() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> answer(server)).start();
			System.setProperty("xyren.socketFetchPort", Integer.toString(server.getLocalPort()));
			System.setProperty("xyren.socketFetchHost", "127.0.0.1");
			Client client = new Client();
			for (int i = 0; i < client.decompressors.length; i++) {
				client.decompressors[i] = new Decompressor(new File(dir, "store/" + i));
			}
			client.onDemandFetcher = new OnDemandFetcher();
			Client.useLocalUpdateServer = true;
			CacheRequestPool.disableSocketFetch = false;
			CacheRequestPool.init("http://127.0.0.1:9/", "http://127.0.0.1:9/");
			try {
				client.onDemandFetcher.addRequest(2, 7, true);
				long deadline = System.currentTimeMillis() + 5000;
				while (requests.isEmpty() && System.currentTimeMillis() < deadline) {
					Thread.sleep(20);
				}
				client.onDemandFetcher.addRequest(2, 7, false);
				Thread.sleep(300);
				reply.countDown();
				while (client.onDemandFetcher.getNodeCount() > 0 && System.currentTimeMillis() < deadline) {
					Thread.sleep(20);
				}
				assertArrayEquals(new byte[] { 4, 3, 2 }, client.decompressors[3].get(7));
				assertEquals(0, client.onDemandFetcher.getNodeCount());
				assertEquals(List.of("cache/3/8 1"), requests);
				// Sound 9, which the server lacks (an empty reply), ends its request all the same.
				client.onDemandFetcher.addRequest(2, 9, true);
				deadline = System.currentTimeMillis() + 5000;
				while ((requests.size() < 2 || client.onDemandFetcher.getNodeCount() > 0) && System.currentTimeMillis() < deadline) {
					Thread.sleep(20);
				}
				assertEquals(List.of("cache/3/8 1", "cache/3/10 1"), requests);
				assertEquals(0, client.onDemandFetcher.getNodeCount());
				assertNull(client.decompressors[3].get(9));
			} finally {
				CacheRequestPool.disableSocketFetch = true;
				Client.useLocalUpdateServer = false;
				CacheRequestPool.getInstance().cancelRequests();
			}
		}
	}

	/** The server side of SocketReader's framing: path + '\n' + u8 importance in, path + '\n' + int length + bytes out. */
	private void answer(ServerSocket server) {
		try (Socket socket = server.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				ByteArrayOutputStream path = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != '\n'; path.write(b)) {
					if (b < 0) {
						return;
					}
				}
				requests.add(path + " " + in.readUnsignedByte());
				reply.await();
				byte[] body = path.toString().equals("cache/3/8") ? new byte[] { 4, 3, 2 } : new byte[0];
				out.write((path + "\n").getBytes());
				out.writeInt(body.length);
				out.write(body);
			}
		} catch (Exception e) {
			// the client closed the connection
		}
	}
}
