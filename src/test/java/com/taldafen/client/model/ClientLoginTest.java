/*
 * Starts stubs/GameServer.java on a free port with the account tester/secret, waits until it
 * accepts connections, and logs in by feeding key presses into a fresh Client before running one
 * game loop pass. A wrong password must leave the client logged out with the login screen's
 * message, and the right one must enter the world and save a remembered login. loggedIn is static,
 * so client() resets it for each case.
 */
package com.taldafen.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldafen.client.signlink;
import com.taldafen.client.io.Decompressor;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.login.RememberedLogins;
import com.taldafen.client.net.request.CacheRequestPool;

/**
 * Logs in through the login screen's own input handling against the game-server stand-in
 * (stubs/GameServer.java), started as its README command does.
 */
class ClientLoginTest {

	private static Process server;

	@TempDir
	static File dir;

	@BeforeAll
	static void startServer() throws Exception {
		// The probe socket finds a free port and closes at once so that the server can bind it.
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		System.setProperty("xyren.serverPort", Integer.toString(port));
		String java = System.getProperty("java.home") + "/bin/java";
		// The port and the account's name and password are passed to the server as arguments; its
		// output goes to server.log in the temporary directory.
		server = new ProcessBuilder(java, "stubs/GameServer.java", Integer.toString(port), "tester", "secret")
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		// Tries up to 200 times, 100 ms apart (about 20 s), until a connection succeeds and one
		// read returns.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				InputStream in = s.getInputStream();
				in.read();
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// Connections go to the local server.
		signlink.startpriv(InetAddress.getByName("127.0.0.1"));
	}

	@AfterAll
	static void stopServer() {
		// Stops the server process.
		server.destroy();
	}

	private static Client client() {
		// A new client with stores in the temporary directory for each case.
		Client c = new Client();
		for (int i = 0; i < c.decompressors.length; i++)
			c.decompressors[i] = new Decompressor(new File(dir, "store" + i));
		c.onDemandFetcher = new OnDemandFetcher();
		// No map index is loaded, so the scene around the spawn has no map files to request.
		CacheRequestPool.init("http://127.0.0.1:9/", "http://127.0.0.1:9/");
		// Static, so a login from another case would otherwise carry over.
		Client.loggedIn = false;
		return c;
	}

	/**
	 * Each character is sent as a key press with key code 0.
	 */
	private static void type(Client c, String text) {
		for (char ch : text.toCharArray())
			c.keyPressed(0, ch);
	}

	@Test
	void mistakesGiveTheLoginScreenMessage() {
		Client c = client();
		// 9 and 10 are the tab and enter characters; enter with no username typed gives the
		// message once the loop runs.
		c.keyPressed(9, 9);
		c.keyPressed(10, 10);
		c.processGameLoop();
		assertEquals("Please enter your username.", c.loginMessage2);

		c.keyPressed(9, 9);
		type(c, "tester");
		c.keyPressed(9, 9);
		// The right username with a wrong password.
		type(c, "wrong");
		c.keyPressed(10, 10);
		c.processGameLoop();
		assertFalse(Client.loggedIn);
		// A server refusal shows in the first message line, unlike the missing username, which
		// shows in the second.
		assertEquals("Invalid username or password.", c.loginMessage1);
	}

	@Test
	void rightPasswordEntersTheWorldAndIsRemembered() {
		Client c = client();
		type(c, "tester");
		c.keyPressed(9, 9);
		type(c, "secret");
		c.keyPressed(10, 10);
		c.processGameLoop();
		assertTrue(Client.loggedIn);
		// 3232 >> 3 is 404, times 8 is 3232, minus 48 gives 3184.
		assertEquals((3232 >> 3) * 8 - 48, Client.baseX);
		assertEquals(1, Client.loadingStage);
		// The login just made is the first remembered record, with its encrypted login and
		// appearance kept.
		RememberedLogins.Record r = RememberedLogins.records().get(0);
		assertEquals("tester", r.username);
		assertTrue(r.hasEncryptedLogin());
		assertTrue(r.hasAppearance());
	}
}
