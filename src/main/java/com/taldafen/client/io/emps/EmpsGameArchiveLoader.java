/*
 * Loads gzip-compressed game archives by numeric id and returns their decompressed bytes. On
 * desktop it reads a local cache file and checks it against a CRC from a manifest that is fetched
 * once and shared. If the file is missing or its CRC mismatches, it downloads the archive,
 * verifies it, writes it to the cache and then gunzips it. On Android it only reads the cache. A
 * miss or unreadable file queues a background download on a single daemon thread and throws, so
 * the caller must ask again later.
 */
package com.taldafen.client.io.emps;

import com.taldafen.client.signlink;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public final class EmpsGameArchiveLoader {

	/** -Dxyren.empsServer, ending in '/'. */
	private static final String CACHE_BASE = System.getProperty("xyren.empsServer", "https://cache.gamehost.example/data/game/");
	private static final String MANIFEST_URL = CACHE_BASE + "update-config.php";
	private static final int CONNECT_TIMEOUT_MS = 10_000;
	private static final int READ_TIMEOUT_MS = 10_000;
	private static final String UA = "Game-Client/1 (GameClient2 EmpsGameArchiveLoader)";

	/**
	 * Built once under manifestLock and never refetched; volatile so other threads see the
	 * finished map, and an empty map after a failed fetch turns off every CRC check until restart.
	 */
	private static volatile Map<Integer, Long> manifestCrcs;
	private static final Object manifestLock = new Object();
	/**
	 * add returns false for an id already queued or running, so one id is never downloaded twice
	 * at once; the task removes its id in finally so a later miss can schedule again.
	 */
	private static final Set<Integer> pendingPrefetches = ConcurrentHashMap.newKeySet();
	/**
	 * One daemon thread runs prefetches one at a time in submit order and does not keep the JVM
	 * alive.
	 */
	private static final ExecutorService prefetchService = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "EMPSArchive-Prefetch");
		thread.setDaemon(true);
		return thread;
	});

	private EmpsGameArchiveLoader() {
	}

	public static byte[] loadArchive(int id) throws IOException {
		long start = System.currentTimeMillis();
		if (GraphicsDisplay.isAndroidApp()) {
			return loadArchiveAndroidCacheFirst(id, start);
		}
		long expectedCrc = manifestCrcFor(id);
		byte[] payload = null;
		boolean fromLocal = false;
		File cacheFile = localCacheFile(id);
		if (cacheFile.isFile() && cacheFile.length() > 0L) {
			try {
				byte[] local = Files.readAllBytes(cacheFile.toPath());
				// A CRC of 0 means the manifest has no entry, so any non-empty local file is
				// accepted; a mismatching file falls through to the download, which overwrites it.
				if (expectedCrc == 0L || crc32(local) == expectedCrc) {
					payload = local;
					fromLocal = true;
				}
			} catch (IOException swallowed) {
			}
		}
		if (payload == null) {
			payload = downloadArchive(id);
			// The check runs before persistLocal, so a download whose CRC mismatches throws and
			// never replaces the cache file.
			if (expectedCrc != 0L) {
				long actualCrc = crc32(payload);
				if (actualCrc != expectedCrc) {
					throw new IOException("archive " + id + " CRC mismatch: expected=" + Long.toHexString(expectedCrc)
							+ " got=" + Long.toHexString(actualCrc));
				}
			}
			persistLocal(cacheFile, payload);
		}
		// The CRC covers the compressed bytes, so decompression comes only after the payload is
		// chosen.
		byte[] decompressed = gunzip(payload);
		System.out.println("[EMPSArchive] archive=" + id + " source=" + (fromLocal ? "cache" : "network")
				+ " compressed=" + payload.length + " uncompressed=" + decompressed.length + " time="
				+ formatMs(System.currentTimeMillis() - start));
		return decompressed;
	}

	private static byte[] loadArchiveAndroidCacheFirst(int id, long start) throws IOException {
		File cacheFile = localCacheFile(id);
		if (cacheFile.isFile() && cacheFile.length() > 0L) {
			try {
				byte[] compressed = Files.readAllBytes(cacheFile.toPath());
				byte[] decompressed = gunzip(compressed);
				System.out.println("[EMPSArchive] archive=" + id + " source=cache-android compressed="
						+ compressed.length + " uncompressed=" + decompressed.length + " time="
						+ formatMs(System.currentTimeMillis() - start));
				return decompressed;
			} catch (IOException e) {
				if (!cacheFile.delete()) {
					cacheFile.deleteOnExit();
				}
				schedulePrefetch(id, "corrupt-cache");
				throw e;
			}
		}
		schedulePrefetch(id, "missing-cache");
		// Once the prefetch has written the file, a later call for the same id takes the cache
		// branch above.
		throw new IOException("archive " + id + " is not cached; async prefetch scheduled");
	}

	private static void schedulePrefetch(int id, String reason) {
		if (!pendingPrefetches.add(id)) {
			return;
		}
		System.out.println("[EMPSArchive] archive=" + id + " source=async-prefetch reason=" + reason);
		prefetchService.submit(() -> {
			long start = System.currentTimeMillis();
			try {
				long expectedCrc = manifestCrcFor(id);
				byte[] payload = downloadArchive(id);
				// On a mismatch the catch below logs the failure and nothing is written, so the
				// next miss schedules another attempt.
				if (expectedCrc != 0L) {
					long actualCrc = crc32(payload);
					if (actualCrc != expectedCrc) {
						throw new IOException("archive " + id + " CRC mismatch: expected="
								+ Long.toHexString(expectedCrc) + " got=" + Long.toHexString(actualCrc));
					}
				}
				persistLocal(localCacheFile(id), payload);
				System.out.println("[EMPSArchive] archive=" + id + " source=async-prefetch-done compressed="
						+ payload.length + " time=" + formatMs(System.currentTimeMillis() - start));
			} catch (IOException e) {
				System.err.println("[EMPSArchive] archive=" + id + " async-prefetch failed after "
						+ formatMs(System.currentTimeMillis() - start) + ": " + e.getClass().getSimpleName()
						+ ": " + e.getMessage());
			} finally {
				pendingPrefetches.remove(id);
			}
		});
	}

	private static long manifestCrcFor(int id) {
		Map<Integer, Long> crcs = manifestCrcs;
		// The unlocked read skips locking after the first load; the re-read inside the lock lets
		// only the first waiting thread fetch.
		if (crcs == null) {
			synchronized (manifestLock) {
				crcs = manifestCrcs;
				if (crcs == null) {
					try {
						crcs = fetchManifest();
					} catch (IOException e) {
						crcs = new HashMap<>();
					}
					manifestCrcs = crcs;
				}
			}
		}
		Long crc = crcs.get(id);
		return crc == null ? 0L : crc;
	}

	private static Map<Integer, Long> fetchManifest() throws IOException {
		byte[] body = httpGet(MANIFEST_URL);
		String text = new String(body, "UTF-8");
		Map<Integer, Long> map = new HashMap<>();
		int length = text.length();
		// The manifest is scanned as pairs of quoted values: "id" followed by "hex crc".
		for (int cursor = 0; cursor < length;) {
			int q1 = text.indexOf('"', cursor);
			if (q1 < 0) {
				break;
			}
			int q2 = text.indexOf('"', q1 + 1);
			if (q2 < 0) {
				break;
			}
			int q3 = text.indexOf('"', q2 + 1);
			if (q3 < 0) {
				break;
			}
			int q4 = text.indexOf('"', q3 + 1);
			if (q4 < 0) {
				break;
			}
			try {
				int id = Integer.parseInt(text.substring(q1 + 1, q2));
				long crc = Long.parseLong(text.substring(q3 + 1, q4), 16);
				map.put(id, crc);
			} catch (NumberFormatException skipped) {
			}
			cursor = q4 + 1;
		}
		return map;
	}

	private static byte[] downloadArchive(int id) throws IOException {
		return httpGet(CACHE_BASE + "10/" + id);
	}

	private static byte[] httpGet(String url) throws IOException {
		long start = System.currentTimeMillis();
		URL target = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("User-Agent", UA);
		// Asks for no transfer encoding, so the body is the archive's gzip bytes as stored and its
		// CRC matches the manifest.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		InputStream in = null;
		try {
			in = conn.getInputStream();
			// getContentLength is -1 when the length is unknown, so the max keeps the starting
			// capacity at least 8192.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192, conn.getContentLength()));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			byte[] body = out.toByteArray();
			System.out.println("[EMPSArchive] GET " + target.getPath() + " bytes=" + body.length + " time="
					+ formatMs(System.currentTimeMillis() - start));
			return body;
		} catch (IOException e) {
			System.err.println("[EMPSArchive] GET " + target.getPath() + " failed after "
					+ formatMs(System.currentTimeMillis() - start) + ": " + e.getClass().getSimpleName()
					+ ": " + e.getMessage());
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException swallowed) {
				}
			}
			conn.disconnect();
		}
	}

	private static long crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	private static byte[] gunzip(byte[] gz) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(gz);
		GZIPInputStream in = null;
		try {
			in = new GZIPInputStream(bais);
			// Four times the compressed size is only a starting capacity; the stream grows as
			// needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(gz.length * 4);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException swallowed) {
				}
			}
		}
	}

	private static File localCacheFile(int id) {
		// The mkdirs result is ignored, so a directory that cannot be made shows up later as a
		// failed write or a missing file; archive 7 maps to 7.gz.
		File root = new File(signlink.findcachedir(), "empsarchives");
		if (!root.isDirectory()) {
			root.mkdirs();
		}
		return new File(root, id + ".gz");
	}

	/**
	 * Write failures are swallowed; the caller keeps using the payload in memory and only the next
	 * load is affected.
	 */
	private static void persistLocal(File target, byte[] payload) {
		OutputStream out = null;
		boolean written = false;
		try {
			out = new FileOutputStream(target);
			out.write(payload);
			written = true;
		} catch (IOException swallowed) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			// A cut-off file would pass later loads whenever the manifest lists no CRC for it.
			if (!written) {
				target.delete();
			}
		}
	}

	private static String formatMs(long ms) {
		// 1534 gives "1.5s" and 950 gives "950ms"; String.format uses the default locale, so the
		// decimal mark can vary.
		if (ms >= 1000) {
			return String.format("%.1fs", ms / 1000.0);
		}
		return ms + "ms";
	}
}
