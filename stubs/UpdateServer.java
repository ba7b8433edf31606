// Stand-in for the game's update/cache server, which cannot be had.
// Serves the files under <rootDir> over HTTP on 127.0.0.1: GET /<path> ("//" read as "/"; 404 when missing), honouring
// Range: bytes=a-b (206, or 416 when a is at/after the end), and GET /<name>.zip, when no such file exists
// but a folder <name> does, as a zip of that folder built on the fly.
// EMPS archives: GET /update-config.php lists "<id>" "<hex crc32>" for each file 10/<id>; 10/<id> is a plain file.
// Socket fetch: on <socketPort> each request "cache/<archive>/<remoteId>\n" + u8 importance is answered with
// the same path + "\n", int length, the bytes of <rootDir>/<archive>/<remoteId> (length 0 when missing).
// Run: java stubs/UpdateServer.java <rootDir> [port] [socketPort]      (8080 and 43592 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static Path root;

	public static void main(String[] args) throws IOException {
		root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		// replies go out at once (without it each small reply waits ~40 ms on delayed ACKs)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// routes: add further contexts here; "/" serves plain files
		server.createContext("/", UpdateServer::files);
		server.createContext("/update-config.php", UpdateServer::empsConfig);
		// a thread per exchange: Updater asks for the bundle's length on a second request it never reads
		server.setExecutor(Executors.newCachedThreadPool());
		ServerSocket socket = new ServerSocket(args.length > 2 ? Integer.parseInt(args[2]) : 43592, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> accept(socket, UpdateServer::answer), "socket-fetch");
		acceptor.start();
		server.start();
		ServerSocket http = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> accept(http, c -> forward(c, server.getAddress().getPort())), "http-front").start();
		System.out.println("UpdateServer serving " + root + " on http://127.0.0.1:" + http.getLocalPort() + "/"
				+ " and socket fetch on 127.0.0.1:" + socket.getLocalPort());
	}

	/** GET /update-config.php: "<id>" "<hex crc32>" per file under 10/, the CRC over the file's bytes. */
	private static void empsConfig(HttpExchange ex) throws IOException {
		StringBuilder text = new StringBuilder();
		Path dir = root.resolve("10");
		if (Files.isDirectory(dir)) {
			try (Stream<Path> list = Files.list(dir)) {
				for (Path file : list.sorted().collect(Collectors.toList())) {
					CRC32 crc = new CRC32();
					crc.update(Files.readAllBytes(file));
					text.append('"').append(file.getFileName()).append("\" \"").append(Long.toHexString(crc.getValue())).append("\"\n");
				}
			}
		}
		reply(ex, 200, text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Serves each connection to socket on a thread of its own. */
	private static void accept(ServerSocket socket, Consumer<Socket> connection) {
		while (true) {
			try {
				Socket s = socket.accept();
				new Thread(() -> connection.accept(s), "connection").start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Answers "cache/<archive>/<remoteId>" requests with the file under root, in the order they come. */
	private static void answer(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != '\n') {
					if (b < 0)
						return;
					line.write(b);
				}
				in.readUnsignedByte();
				String request = line.toString(StandardCharsets.ISO_8859_1);
				Path path = root.resolve(request.substring(request.indexOf('/') + 1)).normalize();
				byte[] body = path.startsWith(root) && Files.isRegularFile(path) ? Files.readAllBytes(path) : new byte[0];
				out.write((request + "\n").getBytes(StandardCharsets.ISO_8859_1));
				out.writeInt(body.length);
				out.write(body);
				out.flush();
				System.out.println("SOCKET " + request + " -> " + body.length + " bytes");
			}
		} catch (IOException e) {
			System.out.println("SOCKET connection closed: " + e.getMessage());
		}
	}

	/**
	 * The HTTP port. Web servers read "//" in a path as "/", but the JDK's server answers a request line whose
	 * path starts with "//" 400: each request is passed on to it with its leading slashes folded into one, on
	 * a connection of its own (every reply says Connection: close), and the reply is passed back.
	 */
	private static void forward(Socket c, int serverPort) {
		try (Socket client = c; Socket server = new Socket("127.0.0.1", serverPort)) {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = client.getInputStream().read();
				if (b < 0)
					return;
				head.write(b);
			}
			String request = head.toString(StandardCharsets.ISO_8859_1).replaceFirst("^(\\S+ )/+", "$1/");
			server.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			server.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			System.out.println("HTTP connection closed: " + e.getMessage());
		}
	}

	/** GET /<path>: the file under root, or the zip of folder <name> for <name>.zip. */
	private static void files(HttpExchange ex) throws IOException {
		Path path = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		byte[] body = null;
		if (path.startsWith(root) && Files.isRegularFile(path)) {
			body = Files.readAllBytes(path);
		} else if (path.startsWith(root) && path.toString().endsWith(".zip")) {
			Path dir = Paths.get(path.toString().substring(0, path.toString().length() - 4));
			if (Files.isDirectory(dir)) {
				body = zip(dir);
			}
		}
		send(ex, body);
	}

	/** Sends body (null = 404) as 200, or 206/416 when the request has a Range. */
	static void send(HttpExchange ex, byte[] body) throws IOException {
		if (body == null) {
			reply(ex, 404, new byte[0]);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m == null || !m.matches()) {
			reply(ex, 200, body);
			return;
		}
		long start = Long.parseLong(m.group(1));
		if (start >= body.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			reply(ex, 416, new byte[0]);
			return;
		}
		int end = m.group(2).isEmpty() ? body.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), body.length - 1);
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
		byte[] part = new byte[end - (int) start + 1];
		System.arraycopy(body, (int) start, part, 0, part.length);
		reply(ex, 206, part);
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " (" + body.length + " bytes)");
	}

	/** The files under dir as a zip, entry names relative to dir with '/' separators. */
	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				// the file's own time, so every request gets the same bytes (a resumed download relies on it)
				ZipEntry entry = new ZipEntry(dir.relativize(file).toString().replace('\\', '/'));
				entry.setTime(Files.getLastModifiedTime(file).toMillis());
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
