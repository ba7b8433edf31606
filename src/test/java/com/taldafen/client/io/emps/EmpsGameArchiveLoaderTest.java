/*
 * Points EmpsGameArchiveLoader at a local server whose update-config lists archives 1 and 2 with
 * the same CRC, that of the gzip of {1, 2, 3}. Only /10/1 serves those bytes; archive 2 gets the
 * gzip of {9}. Archive 1 must load decompressed, while archive 2 must throw IOException and leave
 * no file under empsarchives.
 */
package com.taldafen.client.io.emps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.taldafen.client.signlink;

/** Archive 1 matches its listed CRC; archive 2 arrives with other bytes than listed. */
class EmpsGameArchiveLoaderTest {

	@TempDir
	File home;

	@Test
	void keepsAnArchiveMatchingItsCrcAndRefusesACorruptedOne() throws Exception {
		byte[] good = gzip(new byte[] { 1, 2, 3 });
		CRC32 crc = new CRC32();
		crc.update(good);
		// Each line is a quoted id and a quoted hex CRC; both use the good archive's CRC, so
		// archive 2 mismatches.
		String config = "\"1\" \"" + Long.toHexString(crc.getValue()) + "\"\n\"2\" \"" + Long.toHexString(crc.getValue()) + "\"\n";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Any path other than the config and /10/1, archive 2's included, gets the gzip of
			// {9}.
			byte[] body = path.equals("/update-config.php") ? config.getBytes() : path.equals("/10/1") ? good : gzip(new byte[] { 9 });
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// The loader finds the server through this property.
			System.setProperty("xyren.empsServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			// The archives are saved under the cache directory in the temporary home.
			signlink.setUserHome(home.getPath());

			assertArrayEquals(new byte[] { 1, 2, 3 }, EmpsGameArchiveLoader.loadArchive(1));
			assertThrows(IOException.class, () -> EmpsGameArchiveLoader.loadArchive(2));
			// A download that fails its CRC check is not kept as 2.gz.
			assertFalse(new File(signlink.findcachedir(), "empsarchives/2.gz").exists());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * GZIPOutputStream writes its trailer on close, so the bytes are read only after the try
	 * block.
	 */
	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
