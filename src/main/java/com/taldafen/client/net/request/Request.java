/*
 * Contract for fetching a named remote file as bytes, either outright or only after an update
 * check.
 */
package com.taldafen.client.net.request;

import java.io.FileNotFoundException;

public interface  Request {
    byte[] requestDataFileOnUpdate(String file, int requestsLimit, String remoteFileServer, int chunkSize) throws FileNotFoundException ;
    byte[] requestDataFile(String file, int requestsLimit, String baseUrl, int chunkSize) throws FileNotFoundException;

}
