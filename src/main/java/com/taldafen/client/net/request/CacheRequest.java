/*
 * Downloads files from a remote update directory and saves them into the local cache directory
 * under the same relative path. Each fetch picks one of three base URLs and passes it to the
 * shared HttpRequest. requestFile and requestFileOnUpdate hand the disk write to
 * FileLoader.SERVICE, so they return before the file exists. requestFileSecure writes on the
 * calling thread. getCRC reports the content length of an index entry rather than downloading it.
 */
package com.taldafen.client.net.request;

import com.taldafen.client.io.FileLoader;
import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds three base URLs once: the update dir, the direct dir with every "data/" removed, and a
 * secure dir. Every fetch goes through the single HttpRequest with request limit 0 and chunk size
 * CHUNK_SIZE.
 */
public class CacheRequest {

	private final String updateDir;
	private final String updateDirDirect;
	private final String updateDirSecure;

	public static final int CHUNK_SIZE = 32768;

	private static final int REFRESH_TIME = 100;

	/**
	 * The total times an attempt for successfully receiving a file is
	 * performed.
	 */
	private static final int TRIES = 10;

	private long lastRefresh = 0;

	private List<Request> requesters = new LinkedList<>();

	private final HttpRequest request;

	private String cachedURL = null;

	public CacheRequest(String updateDir, String directDir) {
		this.request = new HttpRequest();
		this.updateDir = updateDir;
		this.updateDirDirect = directDir.replace("data/", "");
		this.updateDirSecure = Client.useLocalUpdateServer ? updateDir : updateDir.replace("http://", "https://");
		requesters.add(new HttpRequest());
	}

	private void failureSleep(int attempts) {
		try {
			// The wait grows by one second per attempt: attempts 0 waits 500 ms, attempts 3 waits
			// 3500 ms; an interrupt is printed and not re-raised.
			Thread.sleep(500 + attempts * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void requestFileOnUpdate(final String fileDir) {
		try {
			final byte[] fileBuffer = requestDataFileOnUpdate(fileDir);
			if(fileBuffer != null) {
				FileLoader.SERVICE.submit(new Runnable() {
					@Override
					public void run() {
						// Mode "rw" overwrites an existing file in place, and setLength after the
						// write cuts off old trailing bytes when the new buffer is shorter than
						// the file on disk.
						try (RandomAccessFile file = new RandomAccessFile(signlink.findcachedir() + "/" + fileDir, "rw")) {
							file.write(fileBuffer);
							file.setLength(fileBuffer.length);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void requestFile(final String fileDir) {
		try {
			// Every request is logged before the fetch, whether or not it returns data.
			System.out.println("Image request: "+fileDir);
			final byte[] imageBuffer = requestDataFile(fileDir);
			if(imageBuffer != null) {
				FileLoader.SERVICE.submit(new Runnable() {
					@Override
					public void run() {
						// Same write as requestFileOnUpdate: overwrite, then truncate to the
						// buffer length, on a FileLoader thread.
						try (RandomAccessFile file = new RandomAccessFile(signlink.findcachedir() + "/" + fileDir, "rw")) {
							file.write(imageBuffer);
							file.setLength(imageBuffer.length);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other two, this writes the file on the calling thread. A null result writes
	 * nothing.
	 */
	public void requestFileSecure(String fileDir) {
		try {
			final byte[] imageBuffer = requestDataFileSecure(fileDir);
			if (imageBuffer == null)
				return;
			try (RandomAccessFile file = new RandomAccessFile(signlink.findcachedir() + "/" + fileDir, "rw")) {
				file.write(imageBuffer);
				file.setLength(imageBuffer.length);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void requestSprite(String fileName) {
		// Sprites are fetched from the "Sprites/" subpath of updateDir and written asynchronously
		// through requestFile.
		requestFile("Sprites/"+fileName);
	}

	public byte[] requestDataFile(int archive, int id) throws FileNotFoundException {
		// The path is "archive/id", e.g. archive 1, id 42 gives "1/42" under updateDir.
		return requestDataFile(archive + "/" + id);
	}

	private void loadingText(float percent, String text) {
		// Redraws at most once per REFRESH_TIME (100 ms); the percent is truncated to an int.
		if (System.currentTimeMillis() - lastRefresh > REFRESH_TIME) {
			Client.instance.drawDownloadText((int) percent, text);
			lastRefresh = System.currentTimeMillis();
		}
	}

	public int getCRC(int index) {
		URLConnection connection = null;
		URL url = null;
		try {
			// Index entries are addressed as "/0/<index>" under updateDir; both a failed
			// connection and an unknown length from URLConnection give -1.
			url = new URL(updateDir + "/0/" + index);
			connection = HttpRequest.establish(url, 1);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return connection.getContentLength();
	}



	private byte[] requestDataFileOnUpdate(String path) throws FileNotFoundException {
		// Every fetcher passes request limit 0 and CHUNK_SIZE and differs only in base URL and in
		// whether HttpRequest's OnUpdate variant is used.
		return request.requestDataFileOnUpdate(path, 0, updateDir, CHUNK_SIZE);
	}

	public byte[] requestDataFile(String path) throws FileNotFoundException {
		return request.requestDataFile(path, 0, updateDir, CHUNK_SIZE);
	}

	public byte[] requestDataFileDirect(String path) throws FileNotFoundException {
		return request.requestDataFile(path, 0, updateDirDirect, CHUNK_SIZE);
	}

	public byte[] requestDataFileSecureOnUpdate(String path) throws FileNotFoundException {
		return request.requestDataFileOnUpdate(path, 0, updateDirSecure, CHUNK_SIZE);
	}

	public byte[] requestDataFileSecure(String path) throws FileNotFoundException {
		return request.requestDataFile(path, 0, updateDirSecure, CHUNK_SIZE);
	}

}
