/*
 * Fetches cache files over a TCP connection. Callers queue RequestData with addRequest, and the
 * run loop, on its own thread, takes each one, readies connection 0, records it in a map keyed by
 * dir and writes it through a SocketReader. Replies reach fileArrives, which stores the bytes,
 * hands important ones to the fetcher and releases counters. Three shared counters set by
 * setCounters track in-flight priority, normal and object-model requests; fileArrives and
 * cancelRequest lower what addRequest raised. On a send or connect failure, or 60s without a
 * reply, an error flag stops new requests, pending ones are cancelled and the connection is
 * rebuilt with stepped delays.
 */
package com.taldafen.client.net.request.server;

import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.net.request.CacheRequestPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketRequester implements Runnable {

    /**
     * While set, addRequest refuses work and run calls reconnect instead of sending.
     */
    private boolean hasError = false;

    private final Client client;
    private final int port;
    private final String ip;
    /**
     * Sized by the constructor, but run only prepares and writes on index 0.
     */
    private Socket[] connections = null;
    private SocketReader[] readers = null;
    private boolean[] hasErrors = null;

    /**
     * Queued but not yet written; a concurrent queue, so callers add and run polls without the
     * lock.
     */
    private Queue<RequestData> activeRequests = new LinkedBlockingQueue<>();
    /**
     * Written and awaiting a reply, keyed by dir; guarded by synchronizing on this map.
     */
    private Map<String, RequestData> pendingRequests = new HashMap<>();

    private boolean isActive = true;

    /**
     * Failed connects in a row, reset by a success; getSleep reads it.
     */
    private final AtomicInteger connectAttempts = new AtomicInteger();

    private AtomicInteger activePriorityRequests;
    private AtomicInteger activeNormalRequests;
    private AtomicInteger activeObjectModelRequests;

    /**
     * Time of the last reply or reconnect; volatile so a write by one thread is seen by the
     * others.
     */
    private volatile long lastPacket = System.currentTimeMillis();

    /**
     * Returns null if already shut down; otherwise it returns the data of every queued or written
     * request so the caller can fetch it another way.
     */
    public List<OnDemandData> shutdown() {
        if (!isActive)
            return null;

        isActive = false;
        // Snapshot taken before the clears below, which would otherwise leave it empty.
        List<OnDemandData> pending = getPendingRequests();
        activeRequests.clear();
        pendingRequests.clear();
        this.hasErrors = null;

        // Every socket and reader is closed, not only index 0.
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] != null) {
                try {
                    connections[i].close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                connections[i] = null;
            }

            if (readers[i] != null) {
                readers[i].stop();
                readers[i] = null;
            }
        }

        return pending;
    }

    /**
     * The snapshot is taken before clearing, so the caller gets back every dropped request with
     * its own flags to resubmit. Each is cancelled, so its counters are freed first.
     */
    public List<RequestData> cancelAllRequests() {
        List<RequestData> pending = new LinkedList<RequestData>();
        synchronized (pendingRequests) {
            pending.addAll(pendingRequests.values());
            pending.addAll(activeRequests);
            activeRequests.clear();
            pendingRequests.clear();
        }
        for (RequestData requestData : pending) {
            cancelRequest(requestData);
        }
        return pending;
    }

    public SocketRequester(Client client, String ip, int port, int connections) {
        this.client = client;
        this.ip = ip;
        this.port = port;
        this.connections = new Socket[connections];
        this.hasErrors = new boolean[connections];
        this.readers = new SocketReader[connections];
    }

    public void setCounters(AtomicInteger activePriorityRequests, AtomicInteger activeNormalRequests, AtomicInteger activeObjectModelRequests) {
        this.activePriorityRequests = activePriorityRequests;
        this.activeNormalRequests = activeNormalRequests;
        this.activeObjectModelRequests = activeObjectModelRequests;
    }

    /**
     * 60s connect timeout; TCP_NODELAY sends each small request without waiting to coalesce.
     */
    private Socket establishConnection() throws UnknownHostException, IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(false);
        socket.connect(new InetSocketAddress(ip, port), 60000);
        return socket;
    }

    public List<OnDemandData> getPendingRequests() {
        List<OnDemandData> pendingRequests = new LinkedList<OnDemandData>();

        synchronized (this.pendingRequests) {
            for (RequestData request : this.pendingRequests.values()) {
                pendingRequests.add(request.getData());
            }

            for (RequestData request : activeRequests) {
                pendingRequests.add(request.getData());
            }
        }

        return pendingRequests;
    }

    /**
     * False means the socket path is unusable and the caller must route the request elsewhere;
     * true means it was queued or is already in flight.
     */
    public boolean addRequest(RequestData requestData) {
        if (hasError) {
            return false;
        }

        // More than 60s since the last reply or reconnect sets the error flag, so run reconnects
        // on its next pass.
        if (System.currentTimeMillis() - lastPacket > 60000) {
            hasError = true;
            return false;
        }

        hasError = false;

        for (boolean b : hasErrors) {
            hasError |= b;
        }

        if (hasError) {
            return false;
        }

        synchronized (pendingRequests) {
            // Same-dir duplicates are accepted without a second queue entry or counter increment;
            // the contains check below also uses dir equality.
            if (pendingRequests.containsKey(requestData.getDir())) {
                return true;
            }
        }

        if (activeRequests.contains(requestData)) {
            return true;
        }

        int dataType = requestData.getDataType();
        // Ids are stored one higher than the entry; example: id 5 checks model entry 4, as
        // fileArrives also subtracts 1.
        int dataEntry = requestData.getDataId() - 1;
        boolean important = requestData.isImportant();
        AtomicInteger counter = null;

        // Only important type-4 requests use the priority counter; every other request uses the
        // normal one.
        if (dataType == 4 && important) {
            counter = activePriorityRequests;
        } else {
            counter = activeNormalRequests;
        }

        if (dataType == 1 && Model.isObjectModel(dataEntry) && important && !requestData.isIgnoreCounters()) {
            requestData.setIsObjectModel();
            activeObjectModelRequests.incrementAndGet();
        }

        counter.incrementAndGet();
        // Kept so the decrement in fileArrives or cancelRequest hits the same counter.
        requestData.setCounter(counter);
        activeRequests.add(requestData);

        return true;
    }

    private void closeConnection(int index) {
        Socket conn = connections[index];
        if (conn != null && !conn.isClosed()) {
            try {
                conn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SocketReader reader = readers[index];
        if (reader != null) {
            reader.stop();
        }
    }

    /**
     * Stepped backoff with a cap at 5min
     */
    public long getSleep() {
        // Example: connectAttempts is raised before each try, so the first failure sleeps 1s and
        // the seventh in a row sleeps 5s.
        int attempts = connectAttempts.get();
        if (attempts < 5) {
            return 1000; // 1s
        } else if (attempts < 10) {
            return 5000; // 5s
        } else if (attempts < 30) {
            return 10000; // 10s
        } else {
            return 300000; // 5min
        }
    }

    /**
     * Returns true when the socket is usable. It rebuilds when the socket is null, flagged,
     * closed, or is index 0 while the global flag is set; on failure it sleeps on the run thread
     * before returning false.
     */
    private boolean prepareConnection(int index) {
        Socket conn = connections[index];
        if (conn == null || hasErrors[index] || conn.isClosed() || (index == 0 && hasError)) {
            connectAttempts.incrementAndGet();
            closeConnection(index);
            try {
                conn = establishConnection();
                connections[index] = conn;
                readers[index] = new SocketReader(conn.getInputStream(), conn.getOutputStream(), this);
                // Only the per-connection flag is cleared here; reconnect clears the global one.
                hasErrors[index] = false;
                new Thread(readers[index]).start();
                connectAttempts.set(0);
            } catch (IOException e) {
                try {
                    Thread.sleep(getSleep());
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Needs the counter set by addRequest. Each call lowers it once, so a request must be
     * cancelled at most once.
     */
    public void cancelRequest(RequestData requestData) {
        requestData.getCounter().decrementAndGet();
        if (requestData.isObjectModel() && !requestData.isIgnoreCounters()) {
            activeObjectModelRequests.decrementAndGet();
        }
        System.out.println("[SocketRequester] cancelling: " + requestData.getDataId() + ", " + requestData.getDataType());
    }

    /**
     * file is the reply's dir key; length is the number of valid bytes in data.
     */
    public void fileArrives(String file, byte[] data, int length) {
        RequestData requestData;
        // Taken out under the lock of the run thread's put and reconnect's cancel, so a reply and
        // a reconnect never both end one request.
        synchronized (pendingRequests) {
            requestData = length != 1 ? pendingRequests.remove(file) : null;
        }
        // Only replies that match a pending dir and carry more than one byte are stored; an
        // empty reply (the server lacks the file) ends the request with a null buffer.
        if (requestData != null && length != 1) {
            boolean missing = data.length <= 1;

            lastPacket = System.currentTimeMillis();

            // Stored for the request's type at entry id - 1, whether or not it is important.
            if (!missing)
                client.decompressors[requestData.getDataType()].put(length, data, requestData.getDataId() - 1);

            if (requestData.isImportant()) {
                // Important requests get a copy trimmed to length and are passed to the fetcher;
                // other requests only have their buffer cleared, since the store already holds the
                // bytes.
                byte[] tmp = missing ? null : new byte[length];
                if (!missing)
                    System.arraycopy(data, 0, tmp, 0, length);
                requestData.getData().buffer = tmp;
                client.onDemandFetcher.dataArrival(requestData.getData());
            } else {
                requestData.getData().buffer = null;
            }

            if (requestData.getCounter() != null)
                requestData.getCounter().decrementAndGet();

            if (requestData.isObjectModel()) {
                if (!requestData.isIgnoreCounters())
                    activeObjectModelRequests.decrementAndGet();
            }
            return;
        }

        String[] split = file.split("/");

        int type = Integer.parseInt(split[1]);
        int id = Integer.parseInt(split[2]);
    }

    /**
     * Acts only when flagged. It cancels written but unanswered requests; queued ones stay in
     * activeRequests to be sent after the rebuild.
     */
    private void reconnect() {
        if (hasError) {
            synchronized (pendingRequests) {
                for (RequestData requestData : pendingRequests.values()) {
                    cancelRequest(requestData);
                }

                pendingRequests.clear();
            }

            prepareConnection(0);
            // Cleared even if the rebuild failed; hasErrors[0] stays set then, so addRequest still
            // refuses and the next send retries the connection.
            hasError = false;
            // Reset so the 60s silence check in addRequest does not trip at once after a
            // reconnect.
            lastPacket = System.currentTimeMillis();
        }
    }

    @Override
    public void run() {

        while (isActive) {
            try {
                // Each pass waits 100ms, then drains the whole queue.
                Thread.sleep(100);
                if (hasError) {
                    reconnect();
                    continue;
                }
                RequestData requestData = null;
                while ((requestData = activeRequests.poll()) != null) {
                    try {
                        if (prepareConnection(0)) {
                            synchronized (pendingRequests) {
                                // Put before the write so a fast reply already finds its entry.
                                pendingRequests.put(requestData.getDir(), requestData);
                            }

                            readers[0].writeRequest(requestData);
                        } else {
                            // Counters are released before the pool takes the data, so the request
                            // is not counted twice.
                            cancelRequest(requestData);
                            hasError = true;
                            hasErrors[0] = true;
                            // Refused by the socket in its error state, the pool sends it over HTTP.
                            CacheRequestPool.getInstance().addRequest(requestData.getData(), requestData.isImportant());
                        }
                    } catch (Exception e) {
                        // reconnect cancels what is still pending, so this one leaves the map first
                        synchronized (pendingRequests) {
                            pendingRequests.remove(requestData.getDir());
                        }
                        cancelRequest(requestData);
                        hasError = true;
                        hasErrors[0] = true;
                        e.printStackTrace();
                        // Not sent, it goes over HTTP like one refused above.
                        CacheRequestPool.getInstance().addRequest(requestData.getData(), requestData.isImportant());
                        reconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
