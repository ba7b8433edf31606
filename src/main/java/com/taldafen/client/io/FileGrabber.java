/*
 * Pulls files out of zip archives in one of two ways: it extracts every entry under a cache
 * subdirectory while drawing progress on the client, or it loads a single named entry into memory.
 * unzip walks the entries, checks each target with isInside, streams it out through
 * copyInputStream and then deletes the archive. data looks for one entry and reads it into the
 * static imageBuffer, which ensureCapacityOfImageBuffer grows as needed, then returns a trimmed
 * copy or null.
 */
package com.taldafen.client.io;

import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileGrabber {

	private static byte[] imageBuffer;
	
	/**
	 * Copies in 8 KB chunks until read returns -1, and closes both streams even when a write
	 * fails.
	 */
	public static final void copyInputStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		int length;
		try {
			while((length = input.read(buffer)) >= 0) {
				output.write(buffer, 0, length);
			}
		} finally {
			input.close();
			output.close();
		}
	}

	public static byte[] copyInputStream(final InputStream input) throws IOException {
		// Sizes the array from available() and fills it with a single read call.
		byte[] buffer = new byte[input.available()];
		input.read(buffer, 0, buffer.length);
		return buffer;
	}
	
	public static void unzip(String filePath, Client client, String prompt, String dir) {
		try (ZipFile zip = new ZipFile(filePath)) {
			Enumeration<? extends ZipEntry> e = zip.entries();
			double iteration = 0;
			double totalFileCount = zip.size();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				// Uses the count from before the increment, so four entries show 0, 25, 50 and 75
				// percent.
				int progress = (int)(iteration++ / totalFileCount * 100D);
				client.drawDownloadText(progress, "Unzipping " + prompt + " - " + progress + "%");
				File base = new File(signlink.findrawcachedir() + dir);
				File target = new File(signlink.findrawcachedir() + dir + entry.getName());
				// Canonical paths resolve .. segments, so an entry that resolves outside the base
				// directory is skipped.
				if (!isInside(base, target)) {
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					if(target.exists()) {
						target.delete();
					}
					// Creates the parent folders first, since FileOutputStream fails when they are
					// missing.
					target.getParentFile().mkdirs();
					copyInputStream(zip.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(target)));
				}
			}
			// Closing first releases the archive before its file is deleted, and the delete
			// happens only when no IOException was thrown.
			zip.close();
			File zipFile = new File(filePath);
			if(zipFile.exists()) {
				zipFile.delete();
			}
		} catch (IOException err) {
			err.printStackTrace();
		}
	}
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as cache2 from matching a base of cache.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/** Doubles the shared buffer until it can hold {@code length} more bytes past {@code size}. */
	private static void ensureCapacityOfImageBuffer(int length, int size) {
		// Doubles until size + length + 1 fits. Buffer length 100, size 90, length 20 grows to
		// 200.
		if(size + length + 1 >= FileGrabber.imageBuffer.length) {
			byte[] buffer = FileGrabber.imageBuffer;
			FileGrabber.imageBuffer = new byte[FileGrabber.imageBuffer.length * 2];
			System.arraycopy(buffer, 0, FileGrabber.imageBuffer, 0, buffer.length);
			ensureCapacityOfImageBuffer(length, size);
		}
	}
	
	public static byte[] data(String filePath, String dirFile) {
    	int size = 0;
    	ZipFile zip = null;
    	InputStream is = null;
    	// Collapses doubled slashes, so sprites//a.png matches the entry sprites/a.png.
    	String toFind = dirFile.replaceAll("//", "/");
    	FileGrabber.imageBuffer = null;
    	try {
    		zip = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
            	 ZipEntry entry = e.nextElement();
            	 if(entry.getName().equals(toFind)) {
            		 is = zip.getInputStream(entry);
            		 imageBuffer = new byte[is.available()];
                     while (is.available() > 0) {
                    	 ensureCapacityOfImageBuffer(is.available(), size);
 						 // Reads into the free space past size; read may return fewer bytes than
 						 // asked, so size advances by the count actually read.
 						 int read = is.read(FileGrabber.imageBuffer, size, FileGrabber.imageBuffer.length - size);
 						 if (read < 0) {
 							 break;
 						 }
 						 size += read;
                      }
 					 is.close();
 					 zip.close();
 					 // Trims the result to the bytes actually read.
 					 return java.util.Arrays.copyOf(FileGrabber.imageBuffer, size);
            	 }
            }
            zip.close();
    	} catch(IOException ex) {
    		ex.printStackTrace();
    	}
    	// Reached only when no entry matched or an IOException was thrown, so the handles are
    	// closed here before null is returned.
    	try {
        	if (is != null) {
        		is.close();
        	}
        	if (zip != null) {
        		zip.close();
        	}
        } catch (Exception sp) {
        }
    	System.out.println("nulling " + filePath + ", " + toFind);
    	return null;
	}
	
}
