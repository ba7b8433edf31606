/*
 * Describes one cache file request to the socket server: its type, id, path key, priority flag and
 * the OnDemandData that receives the bytes. Equality and hash use only dir, so two requests for
 * the same file match in the requester's queue and map whatever their other fields. The counter
 * and the object-model flag are filled in later, when SocketRequester.addRequest queues the
 * request, and read again when it completes or is cancelled.
 */
package com.taldafen.client.net.request.server;

import com.taldafen.client.io.cache.OnDemandData;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestData {
    /**
     * Type and id are both 0 here; the dir set by the chained constructor is replaced, so "x/y"
     * becomes "cache/x/y".
     */
    public RequestData(String dir, OnDemandData data, boolean important) {
        this(0,0, important, false, data);
        this.dir = "cache/"+dir;
    }
    private final int dataType;
    private final int dataId;
    private final boolean important;
    private String dir = null;
    /**
     * Shared counter incremented when queued and decremented when the request ends; null until
     * addRequest sets it.
     */
    private AtomicInteger counter;
    private boolean isObjectModel = false;
    private final OnDemandData data;
    /**
     * When set, the object-model counter is neither raised nor lowered for this request.
     */
    private final boolean ignoreCounters;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dir == null) ? 0 : dir.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RequestData other = (RequestData) obj;
        if (dir == null) {
            if (other.dir != null)
                return false;
        } else if (!dir.equals(other.dir))
            return false;
        return true;
    }

    public boolean isObjectModel() { return isObjectModel; }

    public void setIsObjectModel() { isObjectModel = true; }

    public void setCounter(AtomicInteger counter) { this.counter = counter; }
    public AtomicInteger getCounter() {
        return counter;
    }
    public RequestData(int dataType, int dataId, boolean important, boolean ignoreCounters, OnDemandData data) {
        this.ignoreCounters = ignoreCounters;
        this.dataType = dataType;
        this.dataId = dataId;
        // Example: type 2, id 15 gives "cache/2/15". It is the key that a reply's file name must
        // match in SocketRequester.
        this.dir = "cache/"+dataType+"/"+dataId;
        this.important = important;
        this.data = data;
    }
    public String getDir() {
        return dir;
    }
    public int getDataType() {
        return dataType;
    }
    public int getDataId() {
        return dataId;
    }
    public boolean isImportant() {
        return important;
    }
    public OnDemandData getData() {
        return data;
    }

    public boolean isIgnoreCounters() {
        return ignoreCounters;
    }
}
