package com.taldafen.client.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloadUtility {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Downloads a file from a URL
     * @param url HTTP URL of the file to be downloaded
     * @param destination path of the directory to save the file
     * @param saveName name to save the file under, or null to derive it from the response or the URL
     * @throws IOException
     */
    public static void downloadFile(String url, String destination, String saveName) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection httpConn = (HttpURLConnection) urlObj.openConnection();
        httpConn.setRequestProperty("User-Agent", "Vesper-Client");
        int responseCode = httpConn.getResponseCode();

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName = null;
            String disposition = httpConn.getHeaderField("Content-Disposition");
            // This is -1 when the server sends no length, or when the length exceeds the int
            // range.
            final int contentLength = httpConn.getContentLength();

            if (disposition != null && saveName == null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                if (index >= 0) {
                    // Nine is the length of "filename=". getName keeps only the last path element,
                    // so the header cannot name another directory.
                    fileName = new File(disposition.substring(index + 9).replace("\"", "")).getName();
                }
            }
            // A URL ending in a slash gives an empty name here.
            if (fileName == null) {
                // extracts file name from URL unless one was given
                fileName = saveName == null ? url.substring(url.lastIndexOf("/") + 1,
                        url.length()) : saveName;
            }

            String saveFilePath = destination + File.separator + fileName;

            // The catch also covers a failure to create the output file.
            try (InputStream inputStream = httpConn.getInputStream();
                    FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
                int bytesRead = -1;
                int progress = 0;
                int lastProgress = -1;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    progress += bytesRead;
                    // For example, 250000 of 1000000 bytes gives 0.25, which is shown as 25%.
                    final double percentage = ((double) progress / contentLength);
                    // the length is -1 when the server sends none
                    if (contentLength > 0)
                        Loader.frame.setProgress((int) (percentage * 100));
                }
                // the connection's stream ends quietly when the server stops short of the length
                if (contentLength > 0 && progress < contentLength)
                    throw new IOException("Download cut off after " + progress + " of " + contentLength + " bytes");
            } catch (IOException e) {
                // a cut-off file would be taken for the whole archive at the next start
                new File(saveFilePath).delete();
                throw e;
            }
        } else {
            // Released here as well, since the throw skips the disconnect at the end.
            httpConn.disconnect();
            throw new IOException("No file to download. Server replied HTTP code: " + responseCode);
        }
        httpConn.disconnect();
    }

}
