package com.taldafen.client.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the cache's disk jobs one after another on a daemon thread: CacheRequest's file writes and
 * OnDemandFetcher's reads from the client's stores.
 */
public class FileLoader {

	/**
	 * A single thread runs the jobs in the order they were submitted. It is a daemon, so queued
	 * jobs never keep the JVM alive at exit.
	 */
	public static final ExecutorService SERVICE = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "FileLoader");
		thread.setDaemon(true);
		return thread;
	});
}
