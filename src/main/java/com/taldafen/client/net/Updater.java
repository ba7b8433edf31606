/*
 * Downloads a URL into a file while drawing progress text on the client. download resumes from the
 * file's current size with an HTTP Range request, calls itself again after failures until the
 * shared error count reaches 60, and unzips finished .zip files. downloadFile starts over each
 * time and reports whether the body was saved in full. Both methods share the static connection,
 * stream and error counter, so they expect one call at a time.
 */
package com.taldafen.client.net;

import com.taldafen.client.io.FileGrabber;
import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Updater
{
  /**
   * For example 512 of 2048 at scale 100 rounds to 25.
   */
  private static int getPercentage(int value, int max, int scale)
  {
    return (int)Math.round((double)value / max * scale);
  }

  /**
   * Kept across calls, so the error message after the last retry still shows the last progress.
   */
  private static int percentage = 0;

  private static void showErrorMessage(Client client) {
    client.drawDownloadText(percentage, "Error downloading - Try restarting the client");
  }

  public static void download(URL url, String saveFile, Client client, String name, String filesDir)
  {
    File file = new File(signlink.findrawcachedir() + filesDir);
    if (!file.exists()) {
      file.mkdirs();
    }
    client.drawDownloadText(percentage, "Preparing " + name + " download...");

    long bytesUpdate = 0L;
    boolean errorDuringDownload = false;

    RandomAccessFile save = null;

    int len = 0;
    long total = 0L;
    long totalKb = 0L;
    long currentKb = 0L;
    try
    {
      save = new RandomAccessFile(saveFile, "rw");
      // Bytes already on disk; a nonzero value makes this call resume instead of starting over.
      long length = save.length();

      conn = url.openConnection();
      conn.setRequestProperty("User-Agent", "Xyren-Client");

      URLConnection con = url.openConnection();
      con.setRequestProperty("User-Agent", "Xyren-Client");
      total = con.getContentLength();
      ((HttpURLConnection)con).disconnect();

      boolean progress = true;
      // The Range header must be set before getResponseCode below opens the connection, and seek
      // makes new bytes land after those already saved.
      if (length > 0L) {
        conn.addRequestProperty("Range", "bytes=" + length + "-" + total);
        save.seek(length);
      }

      // 416: requested range not satisfiable, nothing left to fetch
      if (((HttpURLConnection)conn).getResponseCode() == 416)
        progress = false;
      else {
        in = conn.getInputStream();
      }

      // Ends on end of stream, a failed read, or the client quitting.
      while ((progress) && (!client.cleanedforQuit)) {
        try
        {
          if (System.currentTimeMillis() - bytesUpdate > 100L) {
            percentage = getPercentage((int)length, (int)total, 100);
            bytesUpdate = System.currentTimeMillis();
            currentKb = length / 1024L;
            totalKb = total / 1024L;

            if (GraphicsDisplay.enabled)
              client.drawDownloadText(percentage, "Downloading " + name + "   " + currentKb + "KB  of  " + totalKb + "KB ");
            else {
              client.drawDownloadText(percentage, "Downloading " + name + "  -   " + currentKb + " / " + totalKb + " KB  [" + percentage + "%]");
            }
          }

          byte[] temp = new byte[chunkSize];
          len = in.read(temp, 0, temp.length);
          if (len != -1) {
            if (len > 0) {
              length += len;
              // Any received data resets the count, so only consecutive failed attempts reach the
              // limit.
              totalErrors = 0;
              save.write(temp, 0, len);
            }
          } else {
            // a connection dropped early also ends the stream, short of the length: resume the rest
            if (total > 0L && length < total) {
              errorDuringDownload = true;
              totalErrors += 1;
            }
            break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          // The pause spaces out attempts, since the method calls itself again after a failure.
          try { Thread.sleep(1000L); } catch (Exception exc) {
          }
          errorDuringDownload = true;
          totalErrors += 1;
          break;
        }
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      try { Thread.sleep(1000L); } catch (Exception exc) {
      }
      errorDuringDownload = true;
      totalErrors += 1;
    }
    finally
    {
      // Each close is tried on its own, so a null field left by a failed open does not skip the
      // rest.
      try {
        save.close();
      }
      catch (Exception ignored) {
      }
      try {
        in.close();
      }
      catch (Exception ignored) {
      }
      try {
        conn.getInputStream().close();
      }
      catch (Exception ignored) {
      }
      in = null;
      conn = null;
    }

    // On success only .zip files are unpacked; otherwise the method gives up after 60 straight
    // failures or calls itself, re-reading the saved length to continue where this call stopped.
    if (!errorDuringDownload) {
      if (saveFile.endsWith(".zip"))
        FileGrabber.unzip(saveFile, client, name, filesDir);
    } else if (totalErrors >= 60) {
      // A download that never got a byte leaves no empty file behind to be resumed at the next start.
      if (new File(saveFile).length() == 0L)
        new File(saveFile).delete();
      showErrorMessage(client);
    } else {
      download(url, saveFile, client, name, filesDir);
    }
  }

  /**
   * Returns true only when the whole body was saved; otherwise the partial file is deleted.
   */
  public static boolean downloadFile(URL url, String saveFile, Client client)
  {
    RandomAccessFile save = null;
    boolean complete = false;
    try
    {
      File oldFile = new File(saveFile);
      if (oldFile.exists()) {
        oldFile.delete();
      }
      save = new RandomAccessFile(saveFile, "rw");

      conn = url.openConnection();
      conn.setRequestProperty("User-Agent", "Xyren-Client");
      in = conn.getInputStream();

      // There is no resume or retry here: a failed read just ends the loop with complete still
      // false.
      while (!client.cleanedforQuit) {
        try
        {
          byte[] temp = new byte[chunkSize];
          int len = in.read(temp, 0, temp.length);
          if (len == -1) {
            // a connection dropped early also ends the stream, short of the announced length
            complete = conn.getContentLengthLong() < 0L || save.length() == conn.getContentLengthLong();
            break;
          }
          if (len > 0) {
            totalErrors = 0;
            save.write(temp, 0, len);
          }
        } catch (Exception e) {
          break;
        }
      }
    } catch (Exception e) {
    }
    finally {
      try {
        save.close();
      }
      catch (Exception ignored) {
      }
      try {
        in.close();
      }
      catch (Exception ignored) {
      }
      try {
        conn.getInputStream().close();
      }
      catch (Exception ignored) {
      }
      in = null;
      conn = null;
    }
    if (!complete)
      new File(saveFile).delete();
    return complete;
  }

  /**
   * Shared by both methods; download stops retrying once it reaches 60.
   */
  private static int totalErrors = 0;
  private static final int errorTimeoutSeconds = 60;
  private static final int chunkSize = 16384;
  private static URLConnection conn = null;
  private static InputStream in = null;
}
