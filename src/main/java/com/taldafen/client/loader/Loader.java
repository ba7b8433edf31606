/*
 * Prepares the client's files in a folder under the user's home directory. It shows the loading
 * dialog, downloads the cache archive only when it is not already on disk, then writes each
 * archive entry that resolves inside that folder. The downloader reports progress through the
 * static frame field, which is created when the class loads and so before main runs. On any
 * failure the dialog is closed and the exception is rethrown; on success a finish message stays up
 * briefly before the dialog closes.
 */
package com.taldafen.client.loader;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the resources required prior to running the client.
 */
public final class Loader {
	private static final String FILES_DIRECTORY = System.getProperty("user.home") + File.separator + ".nova"
			+ File.separator;
	/**
	 * The Loading frame.
	 */
	static final Frame frame = new Frame("Nova");

	public static void main(final String... arguments) throws IOException, InterruptedException, URISyntaxException {
		frame.setProgress(0);
		frame.setAlwaysOnTop(true);

		File dir = new File(FILES_DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			//Download the cache archive when it is missing
			if (!new File(FILES_DIRECTORY, "667.zip").exists()) {
				// The file's presence is the only check. A system property can replace the URL,
				// and the file is always saved as 667.zip.
				HttpDownloadUtility.downloadFile(System.getProperty("xyren.loaderUrl", "http://dl.nova-files.example/667.zip"),
						FILES_DIRECTORY, "667.zip");
			}

			frame.progress.setStringPainted(true);
			frame.progress.setString("Extracting initial files...");

			ZipFile zipFile = new ZipFile(FILES_DIRECTORY + "667.zip");
			// Canonical form, so the prefix test in isInsideDirectory compares resolved paths; an
			// entry such as "../x" fails it and is skipped.
			File baseDir = new File(FILES_DIRECTORY).getCanonicalFile();
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName().trim();
				long size = entry.getSize();
				long compressedSize = entry.getCompressedSize();
				System.out.printf("name: %-20s | size: %6d | compressed size: %6d\n", name, size, compressedSize);

				File file = new File(FILES_DIRECTORY, name);
				if (!isInsideDirectory(baseDir, file)) {
					System.out.println("Skipping entry outside of " + baseDir + ": " + name);
					continue;
				}
				if (name.endsWith("/")) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made first because an entry can come before its directory
				// entry, or have none.
				File parent = file.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				try (InputStream is = zipFile.getInputStream(entry); FileOutputStream fos = new FileOutputStream(file)) {
					byte[] bytes = new byte[1024];

					int length;
					while ((length = is.read(bytes)) >= 0) {
						fos.write(bytes, 0, length);
					}
				}

			}
			zipFile.close();
			System.out.println("Finished unzipping!");
		} catch (Exception e) {
			// a failed download or extraction ends the loader with the error instead of launching;
			// queued behind the frame's own set-up, which would show it again after a plain dispose
			EventQueue.invokeLater(frame::dispose);
			throw e;
		}
		frame.progress.setString("Finished! Launching client...");
		Thread.sleep(600L);
		frame.dispose();
	}

	private static boolean isInsideDirectory(final File baseDir, final File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(baseDir.toPath());
	}

}
