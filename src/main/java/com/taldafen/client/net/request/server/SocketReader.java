package com.taldafen.client.net.request.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One socket connection to the update server. Framing, big-endian, strings as bytes ended by 10:
 *   request (client to server): path "cache/<archive>/<remoteId>", then u8 1 = important, 0 = not
 *   reply   (server to client): the same path, int length, length bytes (0 = the server lacks it)
 * Replies may come in any order; each is passed to SocketRequester.fileArrives under its path.
 */
public class SocketReader implements Runnable {

	private final DataInputStream in;

	private final DataOutputStream out;

	private final SocketRequester requester;

	private volatile boolean running = true;

	public SocketReader(InputStream in, OutputStream out, SocketRequester requester) {
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(out);
		this.requester = requester;
	}

	public void writeRequest(RequestData request) throws IOException {
		// Locking on out keeps one request's path, flag and flush together when several threads
		// write at once.
		synchronized (out) {
			out.write((request.getDir() + "\n").getBytes(StandardCharsets.ISO_8859_1));
			// The flag byte ends the request frame, and the flush sends it at once rather than
			// leaving it buffered.
			out.writeByte(request.isImportant() ? 1 : 0);
			out.flush();
		}
	}

	/**
	 * Ends run: closing the stream breaks the blocked read.
	 */
	public void stop() {
		// Cleared before the close, so the IOException the close causes in run is not printed.
		running = false;
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			while (running) {
				String path = readString();
				// A length of 0 gives an empty array, which is still passed on as the reply for
				// that path.
				byte[] data = new byte[in.readInt()];
				// Blocks until all length bytes have arrived; a stream that ends first throws
				// EOFException and ends the loop.
				in.readFully(data);
				requester.fileArrives(path, data, data.length);
			}
		} catch (IOException e) {
			// A closed or broken connection ends the reader; SocketRequester reconnects after its
			// silence limit.
			if (running) {
				e.printStackTrace();
			}
		}
	}

	private String readString() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != 10) {
			// read returns -1 at end of stream; without this check the loop would never see a 10
			// and would spin forever.
			if (b < 0) {
				throw new EOFException();
			}
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
