/*
 * Checks that FileGrabber.data returns an entry's bytes and leaves no open descriptor on the zip
 * once it returns.
 */
package com.taldafen.client.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileGrabberTest {

	@TempDir
	Path dir;

	/** Open files show under /proc/self/fd (Linux). */
	@Test
	void readingAnEntryLeavesTheArchiveClosed() throws Exception {
		Path zip = dir.resolve("a.zip");
		// Closing the stream finishes the zip's central directory before it is read.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write(new byte[] { 1, 2, 3 });
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, FileGrabber.data(zip.toString(), "a.txt"));
		// Each entry under /proc/self/fd is a link; its canonical path is the open file, so no
		// match with the zip means the archive was closed.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(zip.toFile().getCanonicalPath(), fd.getCanonicalPath());
	}
}
