// Stand-in for the game's server, which cannot be had.
// Answers the client's login on 127.0.0.1:<port> for one username/password pair, one client after another.
// Run: java [-Dspawn=x,y,plane] stubs/GameServer.java <port> <username> <password> [keyFile]
//
// Exchange (big-endian):
//   server: u16 keyLength, X.509 DER of its RSA public key (1024-bit)
//   client: u8 16, u16 clientVersion, u8 world, u16 blockLength, block
//           (block = RSA/ECB/PKCS1Padding of UTF-8 "username\nhash", hash = hex SHA-1 of password + username)
//   server: u8 code: 6 version is not 317, 4 block does not decrypt, 3 wrong or empty username/hash, 2 success;
//           after 2: u16 x, u16 y, u8 plane, u8 gender, s16 npcDescId, u8 n, n x u16 appearance slot, u8 m, m x u8 colour
// After 2 the server reads until the client closes; after any other code it closes.
// The key pair is kept in keyFile (u16 length + PKCS#8 private, u16 length + X.509 public) so remembered
// login tokens still decrypt after a restart.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;

public class GameServer {

	private static final int VERSION = 317;

	/**
	 * Slots 3 weapon, 4 torso, 6 arms, 7 legs, 8 head: 256 + kit id, 512 + item id, as the data set
	 * (stubs/DataSet.java) writes them: kits 0 head, 1 torso, 2 arms, 3 legs; item 0 a sword.
	 */
	private static final int[] APPEARANCE = { 0, 0, 0, 512 + 0, 256 + 1, 0, 256 + 2, 256 + 3, 256 + 0, 0, 0, 0 };

	private static String username;
	private static String password;
	private static int[] spawn = { 3232, 3232, 0 };

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		username = args[1];
		password = args[2];
		if (System.getProperty("spawn") != null) {
			String[] s = System.getProperty("spawn").split(",");
			spawn = new int[] { Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()), Integer.parseInt(s[2].trim()) };
		}
		KeyPair keys = keys(args.length > 3 ? Paths.get(args[3]) : null);
		byte[] publicKey = keys.getPublic().getEncoded();
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("GameServer on 127.0.0.1:" + port + " for '" + username + "', spawn "
					+ spawn[0] + "," + spawn[1] + "," + spawn[2]);
			while (true) {
				try (Socket socket = server.accept()) {
					serve(socket, publicKey, keys.getPrivate());
				} catch (IOException e) {
					System.out.println("connection ended: " + e);
				}
			}
		}
	}

	private static void serve(Socket socket, byte[] publicKey, PrivateKey privateKey) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeShort(publicKey.length);
		out.write(publicKey);
		out.flush();

		int opcode = in.readUnsignedByte();
		int version = in.readUnsignedShort();
		int world = in.readUnsignedByte();
		byte[] block = new byte[in.readUnsignedShort()];
		in.readFully(block);

		String name = "?";
		int code;
		if (version != VERSION) {
			code = 6;
		} else {
			String text = decrypt(block, privateKey);
			if (text == null) {
				code = 4;
			} else {
				int nl = text.indexOf('\n');
				name = nl < 0 ? text : text.substring(0, nl);
				String hash = nl < 0 ? "" : text.substring(nl + 1);
				// The client hashes the name as typed, so the expected hash uses the name it sent.
				boolean ok = !name.isEmpty() && !hash.isEmpty() && normal(name).equals(normal(username))
						&& hash.equals(sha1(password + name));
				code = ok ? 2 : 3;
			}
		}
		System.out.println("login opcode " + opcode + " version " + version + " world " + world
				+ " user '" + name + "' from " + socket.getRemoteSocketAddress() + " -> " + code);
		out.writeByte(code);
		if (code != 2) {
			out.flush();
			return;
		}
		out.writeShort(spawn[0]);
		out.writeShort(spawn[1]);
		out.writeByte(spawn[2]);
		out.writeByte(0); // gender
		out.writeShort(-1); // npcDescId
		out.writeByte(APPEARANCE.length);
		for (int slot : APPEARANCE) {
			out.writeShort(slot);
		}
		out.writeByte(5);
		for (int i = 0; i < 5; i++) {
			out.writeByte(0);
		}
		out.flush();
		while (in.read() != -1) {
			// The client sends nothing the stand-in reads; hold the connection until it closes.
		}
		System.out.println("'" + name + "' logged out");
	}

	private static String normal(String name) {
		return name.toLowerCase().replace('_', ' ');
	}

	/** The decrypted block as UTF-8 text, or null when it does not decrypt under this key. */
	private static String decrypt(byte[] block, PrivateKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(block), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Lower-case hex SHA-1 of the UTF-8 bytes, 40 digits. */
	private static String sha1(String s) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Loads the key pair from file when it exists, else generates one and saves it there when a file is given. */
	private static KeyPair keys(Path file) throws Exception {
		KeyFactory factory = KeyFactory.getInstance("RSA");
		if (file != null && Files.exists(file)) {
			DataInputStream in = new DataInputStream(Files.newInputStream(file));
			byte[] priv = new byte[in.readUnsignedShort()];
			in.readFully(priv);
			byte[] pub = new byte[in.readUnsignedShort()];
			in.readFully(pub);
			in.close();
			System.out.println("key pair from " + file);
			return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(pub)),
					factory.generatePrivate(new PKCS8EncodedKeySpec(priv)));
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		if (file != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			byte[] priv = keys.getPrivate().getEncoded();
			byte[] pub = keys.getPublic().getEncoded();
			out.writeShort(priv.length);
			out.write(priv);
			out.writeShort(pub.length);
			out.write(pub);
			Files.write(file, bytes.toByteArray());
			System.out.println("key pair saved to " + file);
		}
		return keys;
	}
}
