/*
 * Downloads cache files over HTTP from a base URL into byte arrays. All threads share static state
 * that counts failures in a row, keeps a backoff window open and throttles error logging. Each
 * download goes through establish, which retries the connection, waits out the window and stops
 * early when the host looks offline. requestDataFile normalizes the path, reads the body in
 * chunk-sized blocks and remembers paths that returned 404. requestDataFileOnUpdate first asks the
 * server's update endpoint whether the local copy's size is stale.
 */
package com.taldafen.client.net.request;

import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequest implements Request {

    private static final ExecutorService service = Executors.newCachedThreadPool();
    /**
     * Epoch millis before which new attempts sleep. It is shared by all threads and is reset to 0
     * by a success, which ends any wait at once.
     */
    private static volatile long networkBackoffUntil;
    /**
     * Failures in a row, capped at 10 and reset by a success; it picks the backoff step in
     * noteNetworkFailure.
     */
    private static volatile int networkFailureCount;
    /**
     * Time of the last printed failure; failures within 5s after it are only counted.
     */
    private static volatile long lastNetworkFailureLog;
    /**
     * Failures counted but not printed, shown as "suppressed=" on the next printed line.
     */
    private static volatile int suppressedNetworkFailures;

    /**
     * Throws "connect error" after the attempts run out, or sooner on an unknown host or a
     * timeout. Waits while a backoff window is open.
     */
    public static URLConnection establish(URL url, int retries) throws IOException {
        // Both timeouts are in ms; the multiplier below doubles them on the first attempt only.
        int socketTimeout = 2000;
        int connectionTimeout = 2000;
        // A retries value of 0 or less skips the loop and throws at once.
        for (int i = 0; i < retries; i++) {
            long now = System.currentTimeMillis();
            // Every failed attempt opens a window of at least 1s. An attempt that comes less than
            // 1s after a failure waits here until the window closes, then connects.
            if (now < networkBackoffUntil) {
                try {
                    Thread.sleep(networkBackoffUntil - now);
                } catch (InterruptedException e) {
                    throw new IOException("cache network backoff interrupted");
                }
            }
            try {
                // Example: attempt 0 uses 4000ms connect and read timeouts, and later attempts use
                // 2000ms.
                int multiplier = (i == 0) ? 2 : 1;
                URLConnection urlc = url.openConnection();
                urlc.setDoOutput(false);
                urlc.setAllowUserInteraction(false);
                urlc.setConnectTimeout(connectionTimeout * multiplier);
                urlc.setReadTimeout(socketTimeout * multiplier);
                urlc.setRequestProperty("User-Agent", "Xyren-Client/" + Client.CLIENT_VERSION);
                urlc.connect();
                noteNetworkSuccess();
                return urlc;
            } catch (Exception e) {
                noteNetworkFailure(url, e);
                // A failure whose cause chain holds an unknown host or a timeout is treated as
                // offline, so no further attempts are made; other errors loop again after the
                // backoff wait.
                if (isOfflineFailure(e)) {
                    break;
                }
            }
        }
        throw new IOException("connect error");
    }

    /**
     * Walks getCause links, so a wrapped UnknownHostException or SocketTimeoutException still
     * counts.
     */
    private static boolean isOfflineFailure(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof UnknownHostException || cursor instanceof SocketTimeoutException) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private static void noteNetworkSuccess() {
        networkFailureCount = 0;
        networkBackoffUntil = 0L;
    }

    public static boolean isNetworkBackoffActive() {
        return System.currentTimeMillis() < networkBackoffUntil;
    }

    public static long networkBackoffRemainingMs() {
        return Math.max(0L, networkBackoffUntil - System.currentTimeMillis());
    }

    private static void noteNetworkFailure(URL url, Throwable error) {
        long now = System.currentTimeMillis();
        // Steps: failure 1 gives 1000ms, failures 2–4 give 2000ms, 5–9 give 4000ms and 10 or more
        // give 8000ms. Example: the third failure in a row sets the count to 3, so the window is
        // now+2000.
        networkFailureCount = Math.min(networkFailureCount + 1, 10);
        long backoffMs = networkFailureCount < 2 ? 1000L
            : networkFailureCount < 5 ? 2000L
                : networkFailureCount < 10 ? 4000L
                    : 8000L;
        // Math.max keeps a longer window that is already open from being shortened by a failure
        // with a lower count.
        networkBackoffUntil = Math.max(networkBackoffUntil, now + backoffMs);

        if (now - lastNetworkFailureLog < 5000L) {
            suppressedNetworkFailures++;
            return;
        }

        // The suppressed count is read and cleared before this line is printed, so each failure is
        // reported once.
        int suppressed = suppressedNetworkFailures;
        suppressedNetworkFailures = 0;
        lastNetworkFailureLog = now;
        System.err.println("[CacheNetwork] " + url.getHost() + " unavailable: "
            + error.getClass().getSimpleName() + " (" + error.getMessage() + ")"
            + ", backoff=" + backoffMs + "ms"
            + (suppressed > 0 ? " suppressed=" + suppressed : ""));
    }

    /**
     * Up to 5 rounds, each with up to 10 connection tries. Only a first line exactly equal to
     * "update" returns true; any other reply, a null line or an IO error starts the next round,
     * and false comes after the fifth.
     */
    public static boolean updateRequired(String url) {
        int attempts = 0;
        while (attempts++ < 5) {
            try {
                URLConnection urlc = HttpRequest.establish(new URL(url), 10);
                try (BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()))) {
                    String s = br.readLine();
                    if("update".equals(s)) {
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    @Override
    public byte[] requestDataFileOnUpdate(String file, int requestsLimitPerSpecifiedTimespan,	String baseUrl, int chunkSize) throws FileNotFoundException {
        // The local copy's path under the cache directory; its length is what the server compares.
        File f = new File(signlink.findcachedir() + "/" + file);
        if(!f.exists()) {
            return requestDataFile(file, requestsLimitPerSpecifiedTimespan, baseUrl, chunkSize);
        }
        // The server gets the file name and local byte length. A null return below means no
        // download happened, because the server did not ask for one or the check failed.
        if (HttpRequest.updateRequired(baseUrl + "update.php?file="+file+"&size="+f.length())) {
            return requestDataFile(file, requestsLimitPerSpecifiedTimespan, baseUrl, chunkSize);
        }
        return null;
    }

    /**
     * Keyed on the raw file argument, not the normalized path; shared by all instances.
     */
    public static final Set<String> permanently404Paths = ConcurrentHashMap.newKeySet();

    /**
     * Set.add returns false for a path already present, so each missing path is logged once.
     */
    private static final Set<String> logged404 = ConcurrentHashMap.newKeySet();

    @Override
    public byte[] requestDataFile(String file, int requestsLimitPerSpecifiedTimespan, String baseUrl, int chunkSize) throws FileNotFoundException {
        // A limit of 2 or more returns null without any network access.
        if (requestsLimitPerSpecifiedTimespan >= 2) {
            return null;
        }
        // A path that once returned a 404 is never requested again while the process runs; like the
        // 404 itself it throws FileNotFoundException, which ends the caller's retries.
        if (permanently404Paths.contains(file)) {
            throw new FileNotFoundException(file);
        }
        byte[] data = null;
        InputStream is = null;
        // Strip leading slashes (double-slash URL when path starts with "/")
        String normalizedFile = file;
        while (normalizedFile.startsWith("/")) {
            normalizedFile = normalizedFile.substring(1);
        }
        normalizedFile = normalizedFile.replace("///", "/").replace("//", "/");
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String urlString = baseUrl+"/"+normalizedFile;
        URL url = null;
        ByteArrayOutputStream out;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        URLConnection urlc;
        try {
            // Five attempts; establish has already logged the failure and moved the backoff
            // window.
            urlc = HttpRequest.establish(url, 5);
        } catch (IOException e) {
            return null;
        }

        // The HTTP status is read here, so a 404 surfaces as FileNotFoundException from
        // URLConnection.
        try {
            is = urlc.getInputStream();
        } catch (SocketTimeoutException e) {
            noteNetworkFailure(url, e);
            return null;
        } catch (FileNotFoundException e) {
            if (logged404.add(file)) {
                System.out.println("File doesn't exist: " + file + ", " + url.getPath());
            }
            permanently404Paths.add(file);
            // Rethrown so the caller learns the file is missing rather than seeing a plain null.
            throw e;
        } catch (IOException e) {
            noteNetworkFailure(url, e);
            return null;
        }

        // -1 when the server sends no Content-Length; the body is then read into a growable buffer
        // that starts at four chunks.
        int contentLength = urlc.getContentLength();
        if (contentLength < 0) {
            out = new ByteArrayOutputStream(chunkSize * 4);
            try {
                byte[] tmp = new byte[chunkSize];
                int read;
                while ((read = is.read(tmp, 0, tmp.length)) != -1) {
                    out.write(tmp, 0, read);
                }
            } catch (Exception e) {
                System.err.println("download (unknown length) failed for " + file + ": " + e);
                e.printStackTrace();
                return null;
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            return out.toByteArray();
        }

        // An empty body gives an empty array, which callers can tell apart from null on failure.
        if (contentLength == 0) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
            return new byte[0];
        }

        // The array is sized from Content-Length. A body longer than that makes arraycopy throw,
        // and one that ends short of it is a failed download: both return null.
        int pos = 0;
        data = new byte[contentLength];
        try {
            while (true) {
                // Example: Content-Length 10 and chunkSize 4 read 4, 4 and 2 bytes, so pos reaches
                // 10, the next read returns -1 and the full array is returned.
                byte[] datablock = new byte[chunkSize];
                int length = is.read(datablock, 0, datablock.length);
                if (length == -1) {
                    break;
                }
                System.arraycopy(datablock, 0, data, pos, length);
                pos += length;
            }
            if (pos < data.length) {
                return null;
            }
        } catch (Exception e) {
            System.err.println("pos: " + pos + ", len: " + data.length);
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on every exit, including the short-body return above.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

}
