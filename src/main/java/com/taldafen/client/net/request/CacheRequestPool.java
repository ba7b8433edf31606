/*
 * Runs cache downloads on two daemon thread pools and, when enabled, through a socket requester,
 * plus a background downloader that scans every archive to fill the local cache. addRequest routes
 * each OnDemandData either to the socket or to a pool task. The pool task fetches through a
 * round-robin CacheRequest, stores the bytes in client.decompressors and, for prior requests,
 * passes them to onDemandFetcher. Three shared atomic counters track in-flight tasks and throttle
 * the background scan. Scan progress is saved to cache.dat and reloaded at construction. init must
 * run before getInstance, and ready must run before the downloader for textures to have a bound.
 */
package com.taldafen.client.net.request;

import com.taldafen.client.io.FileLoader;
import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.net.request.server.RequestData;
import com.taldafen.client.net.request.server.SocketRequester;
import com.taldafen.client.signlink;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the purpose of requesting cache files from the webserver via a
 * thread
 *
 */
public class CacheRequestPool {

	/**
	 * Set by init; getInstance returns null until then.
	 */
	private static CacheRequestPool instance = null;

	public static void init(String updateDir, String directDir) {
		instance = new CacheRequestPool(updateDir, directDir);
	}

	public static CacheRequestPool getInstance() {
		return instance;
	}

	public FileLoader getFileLoader() {
		return loader;
	}

	private FileLoader loader = null;

	/**
	 * Static and re-read by the background loop on every step, so clearing it stops the scan and
	 * the warmup waits.
	 */
	public static boolean useBackgroundDownloader = false;

	/**
	 * While true, addRequest skips the socket block and every request goes to the HTTP pools.
	 */
	public static boolean disableSocketFetch = true;

	/**
	 * Archive numbers; an OnDemandData's dataType is the archive minus one, e.g. models are
	 * archive 1 and dataType 0.
	 */
	private static final int STORE_MODELS = 1;

	private static final int STORE_ANIMS = 2;

	private static final int STORE_SOUNDS = 3;

	private static final int STORE_MAPS = 4;

	private static final int STORE_TEXTURES = 5;

	private static final int EMPS_MODEL_HTTP_TOTAL = 65787;

	private static final int EMPS_ANIMATION_HTTP_TOTAL = 3781;

	private static final int EMPS_SOUND_HTTP_TOTAL = 994;

	private static final int EMPS_MAP_HTTP_TOTAL = 6831;

	/**
	 * Scan order is maps, anims, models, sounds, textures; the second column is the id bound, and
	 * ready fills in the texture bound.
	 */
	private static final int[][] EMPS_LEGACY_DOWNLOAD_ORDER = new int[][] {
		{ STORE_MAPS, EMPS_MAP_HTTP_TOTAL },
		{ STORE_ANIMS, EMPS_ANIMATION_HTTP_TOTAL },
		{ STORE_MODELS, EMPS_MODEL_HTTP_TOTAL },
		{ STORE_SOUNDS, EMPS_SOUND_HTTP_TOTAL },
		{ STORE_TEXTURES, 0 },
	};

	// use the static HTTP totals
	public int modelProgress = 0;

	/**
	 * Evaluated once at construction from Model.totalModels at that moment.
	 */
	public int modelTotal = Math.min(Model.totalModels, EMPS_MODEL_HTTP_TOTAL);

	public int animationProgress = 0;

	public int animationTotal = EMPS_ANIMATION_HTTP_TOTAL;

	public int musicProgress = 0;

	public int musicTotal = EMPS_SOUND_HTTP_TOTAL;

	public int mapProgress = 0;

	public int mapTotal = EMPS_MAP_HTTP_TOTAL;

	public int textureProgress = 0;

	public int textureTotal = 0;

	/**
	 * Indexed by dataType (0 models, 1 anims, 2 sounds, 3 maps, 4 textures), which differs from
	 * the scan order; holds the field values at construction, so the texture entry stays 0 until
	 * ready rebuilds the array.
	 */
	private int[] totals = { modelTotal, animationTotal, musicTotal, mapTotal, textureTotal };

	/**
	 * Holds copies of the ints, not links to them; the scan, the progress text and cache.dat all
	 * use this array.
	 */
	public int[] progress = { modelProgress, animationProgress, musicProgress, mapProgress, textureProgress };

	/**
	 * The sixth entry matches currentPart 5, the value after a full scan.
	 */
	private String[] description = {"models", "anims", "sounds", "maps", "textures", "finished"};

	private int currentPart = 0;

	private boolean initialized = false;

	public long sleepTimer = 100;

	private int backgroundRequests = 0;

	/**
	 * Volatile because cancelRequests swaps the pools while running tasks compare against them.
	 */
	private volatile ExecutorService normalPool, priorityPool;

	private final Client client;

	private AtomicInteger activePriorityRequests = new AtomicInteger(0);

	private AtomicInteger activeNormalRequests = new AtomicInteger(0);

	private AtomicInteger activeObjectModelRequests = new AtomicInteger(0);

	private boolean backgroundDownloaderRunning = false;

	private SocketRequester socketRequester = null;

	private long lastSocketRequest = 0;

	private long socketRequestPause = 0;

	private int socketRequestFailures = 0;

	private CacheRequest[] requesters;

	private int nextRequester = 0;

	/**
	 * Keys of non-prior requests that are queued or running, so the same archive and id is not
	 * queued twice; each is removed when its request is dropped or its task ends.
	 */
	private final Set<Long> pendingBackgroundRequests = ConcurrentHashMap.newKeySet();

	/**
	 * Daemon threads do not keep the JVM alive; the number suffix counts across both pools.
	 */
	private static final ThreadFactory DAEMON_FACTORY = new ThreadFactory() {

		private final AtomicInteger threadCount = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r,
					"CacheRequestPool-" + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	};

	private void initialize() {
		boolean androidApp = GraphicsDisplay.isAndroidApp();
		// Android gets 4 normal and 2 priority threads, other platforms 32 and 4.
		normalPool = Executors
				.newFixedThreadPool(androidApp ? 4 : 32, DAEMON_FACTORY);
		priorityPool = Executors
				.newFixedThreadPool(androidApp ? 2 : 4, DAEMON_FACTORY);
	}

	private CacheRequestPool(String updateDir, String directDir) {
		initialize();
		this.client = Client.instance;
		// Eight CacheRequest objects, each with its own HttpRequest, handed out in turn by
		// getRequester.
		requesters = new CacheRequest[8];
		for (int i = 0; i < requesters.length; i++) {
			requesters[i] = new CacheRequest(updateDir, directDir);
		}
		loader = new FileLoader();
		// Runs after the totals exist so clamping works; textureTotal is still 0 here, so saved
		// texture progress is clamped to 0.
		readBackgroundDownloaderProgress();
	}

	public void resetCounters() {
		activePriorityRequests.set(0);
		activeNormalRequests.set(0);
		activeObjectModelRequests.set(0);
	}

	/**
	 * shutdownNow interrupts running downloads, so the counters are forced to 0 (the interrupted
	 * tasks of the old pools leave them alone). Requests taken back from the socket requester are
	 * resubmitted as prior, to the new pools or a new socket requester, and the socket pause is
	 * set to 5 s.
	 */
	public void cancelRequests() {
		normalPool.shutdownNow();
		priorityPool.shutdownNow();
		initialize();
		activePriorityRequests.set(0);
		activeNormalRequests.set(0);
		activeObjectModelRequests.set(0);
		if(socketRequester != null) {
			List<OnDemandData> returned = socketRequester.shutdown();
			socketRequester = null;
			lastSocketRequest = System.currentTimeMillis();
			socketRequestPause = 5000;
			for (OnDemandData d : returned)
				addRequest(d, true);
			returned.clear();
			System.out.println("WHY DID WE JUST CANCEL THE SOCKET REQUESTER?!?!?");
		}
	}

	/*
	 * Marks the pool as ready once the texture count is known, optionally
	 * starting the background downloader.
	 */
	public void ready(boolean startDownloader) {
		textureTotal = Rasterizer.textureCount;
		// Writes into the static order table, so every instance sees the new texture bound.
		EMPS_LEGACY_DOWNLOAD_ORDER[4][1] = textureTotal;
		totals = new int[] { modelTotal, animationTotal, musicTotal, mapTotal, textureTotal };
		initialized = true;
		if(startDownloader) {
			startBackgroundDownloader();
		}
	}

	private static int remoteCacheId(int dataType, int id) {
		// Receives an archive number at every call site; archive 1, id 10 maps to remote id 11,
		// while archives 0 and 5 keep the id unchanged.
		if (dataType == 0 || dataType == STORE_TEXTURES) {
			return id;
		}
		return id + 1;
	}

	private static int dataTypeForArchive(int archive) {
		// Maps archive 4 (maps) to dataType 3.
		return archive - 1;
	}

	private static long requestKey(int archive, int id) {
		// The archive fills the high 32 bits and the id the low 32; masking keeps a negative id
		// from sign-extending over the archive, e.g. archive 1, id 5 gives 0x100000005.
		return ((long) archive << 32) | (id & 0xffffffffL);
	}

	private boolean isLocalCacheEntryPresent(int archive, int id) {
		// Entries are stored under the unshifted id (see addRequest's put).
		return client.decompressors[archive].get(id) != null;
	}

	private boolean queueBackgroundRequest(int archive, int id) {
		long key = requestKey(archive, id);
		// Set.add returns false for a key already present, so a duplicate is neither queued nor
		// counted.
		if (!pendingBackgroundRequests.add(key)) {
			return false;
		}
		// Queued as non-prior, so the result is only stored in the cache and never passed to
		// onDemandFetcher.
		addRequest(new OnDemandData(dataTypeForArchive(archive), id), false);
		return true;
	}

	private void waitForWarmupHeadroom(int maxInFlight) {
		// Polls every 50 ms while normal tasks plus the fetcher's pending count are at or above
		// maxInFlight; with 28 it waits at 28 or more. It returns early when the downloader is
		// stopped or the thread is interrupted, re-setting the interrupt flag.
		while (getActiveNormalRequests() + client.onDemandFetcher.getPendingCount() >= maxInFlight && useBackgroundDownloader) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void queuePriorityItemModels(int maxInFlight) {
		for (int modelId : ItemDef.getPriorityModelWarmupIds()) {
			if (!useBackgroundDownloader) {
				return;
			}
			waitForWarmupHeadroom(maxInFlight);
			if (!useBackgroundDownloader) {
				return;
			}
			// Skips id 0 and below, ids at or past modelTotal, and models already in the local
			// cache.
			if (modelId <= 0 || modelId >= modelTotal || isLocalCacheEntryPresent(STORE_MODELS, modelId)) {
				continue;
			}
			queueBackgroundRequest(STORE_MODELS, modelId);
		}
	}

	/*
	 * Describes the progress of the part currently being downloaded
	 */
	public String getBackgroundLoaderProgress() {
		if (currentPart >= progress.length) {
			return "finished";
		}
		int current = progress[currentPart];
		// The shown total is one less than the bound; the map part reports finished at 6830 of
		// 6831.
		int total = totals[currentPart] - 1;
		if (currentPart == 3 && current == total) {
			return "finished";
		}
		return description[currentPart] + ": " + (current) + "/"
				+ Client.strictIntToKOrMil(total);
	}

	public String getBackgroundLoaderProgressInPerc() {
		if (!useBackgroundDownloader)
			return "disabled";
		float done = 0.0f;
		float total = 0.0f;
		// Sums progress and (total - 1) over all five parts.
		for (int i = 0; i < totals.length; i++) {
			done += progress[i];
			total += (totals[i] - 1);
		}
		if (done == total || currentPart == totals.length)
			return "100%";

		float perc = (done / total) * 100f;

		int tperc = (int) perc;
		// Truncates to two decimals: 37.456 gives tperc 37 and afterDot 3745 - 3700 = 45, so
		// "37.45%"; a single digit is padded, 5 giving "05".
		int afterDot = (int) (perc * 100f) - (tperc * 100);
		String after = afterDot + "";
		if (afterDot < 10)
			after = "0" + afterDot;
		return tperc + "." + after + "%";
	}

	public int getActivePriorityRequests() {
		return activePriorityRequests.get();
	}

	public int getActiveNormalRequests() {
		return activeNormalRequests.get();
	}

	public int getActiveObjectModelRequests() {
		return activeObjectModelRequests.get();
	}

	/**
	 * Starts the background downloader in a separate thread, warming up the cache
	 * with all available resources.
	 *
	 * @return true if the downloader was started, false if it is already running.
	 */
	public boolean startBackgroundDownloader() {
		// Both flags must be clear; a start issued after a stop while the old loop is still
		// running returns false until that loop ends.
		if (!useBackgroundDownloader && !backgroundDownloaderRunning) {
			useBackgroundDownloader = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					backgroundDownloaderProcess();
				}
			}).start();

			return true;
		}
		return false;
	}

	/**
	 * Signals the background downloader to stop.
	 */
	public void stopBackgroundDownloader() {
		useBackgroundDownloader = false;
	}

	/**
	 * Starts background downloader process
	 */
	public void backgroundDownloaderProcess() {
		backgroundDownloaderRunning = true;

		// Item warmup models are queued first, with at most 28 in flight.
		queuePriorityItemModels(28);

		for (int[] entry : EMPS_LEGACY_DOWNLOAD_ORDER) {
			if (!useBackgroundDownloader) {
				break;
			}
			int archive = entry[0];
			int dataType = dataTypeForArchive(archive);
			// currentPart holds the dataType, so during the scan it moves 3, 1, 0, 2, 4.
			currentPart = dataType;
			// Make sure we resume scanning from where we left off
			int startID = archive == STORE_TEXTURES ? Math.max(1, progress[dataType]) : progress[dataType];
			for (int id = startID; id < totals[dataType]; id++) {
				if (!useBackgroundDownloader) {
					break;
				}
				waitForWarmupHeadroom(28);
				if (!useBackgroundDownloader) {
					break;
				}
				// Stored before queueing as id + 1, so a saved value is the next id to scan.
				progress[dataType] = id + 1;

				boolean cached = isLocalCacheEntryPresent(archive, id);

				if (!cached) {
					queueBackgroundRequest(archive, id);
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}

			}
		}
		// Runs whether the scan completed or was stopped; after a full scan it moves from 4 to 5,
		// which getBackgroundLoaderProgress reports as "finished".
		currentPart += 1;
		writeBackgroundDownloaderProgress();
		backgroundDownloaderRunning = false;
	}

	/**
	 * This writes a file to disk that will hold the value of the background
	 * download when it was closed.
	 *
	 * Used to resume downloading later on.
	 */
	private synchronized void writeBackgroundDownloaderProgress() {
		String path = signlink.findcachedir() + "cache.dat";
		File file = new File(path);
		// Deleted first, then rewritten as five big-endian ints (20 bytes) in dataType order.
		if (file.exists())
			file.delete();
		try (RandomAccessFile out = new RandomAccessFile(path, "rw")) {
			out.writeInt(progress[0]);
			out.writeInt(progress[1]);
			out.writeInt(progress[2]);
			out.writeInt(progress[3]);
			out.writeInt(progress[4]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This reads the file from disk that held the value of the background download
	 * when it was closed.
	 *
	 * Used to resume downloading later on.
	 */
	private synchronized void readBackgroundDownloaderProgress() {
		String path = signlink.findcachedir() + "cache.dat";
		File file = new File(path);
		if (!file.exists())
			return;
		try (RandomAccessFile in = new RandomAccessFile(path, "rw")) {
			// Reads in the order written; a short file raises EOFException, leaving progress
			// unchanged because the array is only replaced after all five reads.
			modelProgress = in.readInt();
			animationProgress = in.readInt();
			musicProgress = in.readInt();
			mapProgress = in.readInt();
			textureProgress = in.readInt();
			modelProgress = clampProgress(modelProgress, modelTotal);
			animationProgress = clampProgress(animationProgress, animationTotal);
			musicProgress = clampProgress(musicProgress, musicTotal);
			mapProgress = clampProgress(mapProgress, mapTotal);
			textureProgress = clampProgress(textureProgress, textureTotal);
			progress = new int[] { modelProgress, animationProgress, musicProgress, mapProgress, textureProgress };
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int clampProgress(int progress, int total) {
		// Examples: saved 9000 with total 6831 gives 6830, -3 gives 0, and any total of 0 or less
		// gives 0.
		if (total <= 0) {
			return 0;
		}
		if (progress < 0) {
			return 0;
		}
		return Math.min(progress, total - 1);
	}

	/**
	 * Adds a request to the pool.
	 *
	 * @param data  Request that is being added to the pool.
	 * @param prior whether the result is delivered to the on-demand fetcher
	 */
	public void addRequest(OnDemandData data, boolean prior) {
		addRequest(data, prior, false);
	}

	public void addRequest(OnDemandData data, boolean prior, boolean slave) {
		int dataType = data.dataType;
		int id = data.ID;
		// Uses the same key layout as queueBackgroundRequest, with archive = dataType + 1.
		long backgroundKey = requestKey(data.dataType + 1, data.ID);

		ExecutorService currentPool = normalPool;

		if (initialized && !prior) {
			// After ready, the 1st, 11th, 21st… non-prior request (counter 0, 10, 20) saves
			// progress.
			if (backgroundRequests++ % 10 == 0) {
				writeBackgroundDownloaderProgress();
			}
		}
		// A sounds request with ID -1 is dropped, and a background one releases its pending key.
		if (data.dataType + 1 == STORE_SOUNDS && data.ID + 1 == 0) {
			if (!prior) {
				pendingBackgroundRequests.remove(backgroundKey);
			}
			return;
		}
		if (!prior) {
			// Background requests never carry an incoming buffer.
			data.buffer = null;
		}
		boolean sentToSocket = false;
		// Textures are never sent to the socket.
		if (!disableSocketFetch &&  (data.dataType + 1 != STORE_TEXTURES)) {
			RequestData rData = new RequestData(data.dataType + 1, remoteCacheId(data.dataType + 1, data.ID), prior, slave, data);
			if (socketRequester == null) {
				// -Dxyren.socketFetchPort (43592) and, with the local update server, -Dxyren.socketFetchHost
				int port = Integer.getInteger("xyren.socketFetchPort", 43592);
				if (Client.useLocalUpdateServer)
					socketRequester = new SocketRequester(client, System.getProperty("xyren.socketFetchHost", "localhost"), port, 1);
				else
					socketRequester = new SocketRequester(client, Client.getServerIP(), port, 1);
				// The socket requester shares the same three counters as the pool tasks.
				socketRequester.setCounters(activePriorityRequests, activeNormalRequests, activeObjectModelRequests);
				Thread socketRequesterThread = new Thread(socketRequester);
				socketRequesterThread.start();
			}
			if (socketRequester != null) {
				// Sent when not a slave request and any of these holds: first send, pause elapsed,
				// or fewer than 5 failures.
				if (!slave && (lastSocketRequest == 0 || (System.currentTimeMillis() - lastSocketRequest) > socketRequestPause || (socketRequestFailures < 5))) {
					sentToSocket = socketRequester.addRequest(rData);
					lastSocketRequest = System.currentTimeMillis();
				}
				if (sentToSocket) {
					socketRequestFailures = 0;
					// try again early
					lastSocketRequest = 0;
					socketRequestPause = 1000;
				} else {
					// Each failure adds 1000 ms up to 15000, e.g. three failures from 1000 give
					// 4000; then every request queued on the socket is taken back and re-added
					// through addRequest with its own importance and counter flags.
					socketRequestFailures += 1;
					socketRequestPause += 1000;
					if (socketRequestPause > 15000)
						socketRequestPause = 15000;
					if (socketRequester != null) {
						List<RequestData> cancelled = socketRequester.cancelAllRequests();
						Iterator<RequestData> iterator = cancelled.iterator();
						for (; iterator.hasNext(); ) {
							RequestData next = iterator.next();
							addRequest(next.getData(), next.isImportant(), next.isIgnoreCounters());
						}
						cancelled.clear();
					}
				}
			}
		}
		if (!sentToSocket) {

			boolean objectModelRequest = false;
			// Prior map requests are counted as priority and run on priorityPool. Everything else is
			// counted as normal and runs on normalPool.
			if (dataType + 1 == STORE_MAPS && prior) {
				activePriorityRequests.incrementAndGet();
				currentPool = priorityPool;
			} else {
				activeNormalRequests.incrementAndGet();
			}
			// Counted only for prior, non-slave model requests that Model.isObjectModel accepts;
			// finalObjectModelRequest carries this into the task for the matching decrement.
			if (dataType + 1 == STORE_MODELS && Model.isObjectModel(id) && prior && !slave) {
				activeObjectModelRequests.incrementAndGet();
				objectModelRequest = true;
			}
			final boolean finalObjectModelRequest = objectModelRequest;
			// Captured so the task can tell at the end whether its pool was replaced by
			// cancelRequests.
			final ExecutorService taskPool = currentPool;

			currentPool.submit(new Runnable() {

				@Override
				public void run() {
					try {
						boolean broken = false;
						int maxTries = 5, currentTry = 0;
						boolean retry = true;
						if(data.dataType+1==STORE_SOUNDS && data.ID+1==0) {
							return;
						}

						// At most five attempts; "continue m" jumps to the loop test, where retry
						// false ends the loop.
						m:	while (retry && currentTry++ < maxTries) {
							broken = false;
							try {
								byte buffer[] = null;
								// Each attempt takes the next requester in turn and asks for the
								// remapped remote id.
								data.buffer = buffer = getRequester().requestDataFile(data.dataType + 1, remoteCacheId(data.dataType + 1, data.ID));
								if (buffer != null) {
									// a five byte 0,1,2,3,4 payload marks a missing file
									if(buffer.length == 5 &&
											buffer[0] == 0 &&
											buffer[1] == 1 &&
											buffer[2] == 2 &&
											buffer[3] == 3 &&
											buffer[4] == 4) {
										retry = false;
										broken = true;
									} else {
										retry = false;
										// Stored under the local data.ID, not the remote id.
										client.decompressors[data.dataType + 1].put(buffer.length, buffer, data.ID);
										if (prior) {
											client.onDemandFetcher.dataArrival(data);
										} else {
											data.buffer = null;
										}
									}
								} else {
									broken = true;
								}
							} catch (FileNotFoundException ex) {
								retry = false;
								broken = true;
								continue m;
							} catch (Exception ex) {
								ex.printStackTrace();
								broken = true;
							}
							if (broken) {
								// With maxTries 5, currentTry never exceeds 5, so every wait is 10
								// ms.
								long time = 10;
								if (currentTry>10)
									time = 1000;
								else if (currentTry>5)
									time = 100;
								try {
									Thread.sleep(time);
								} catch (InterruptedException ex2) {
									ex2.printStackTrace();
								}
							}
						}
						// Must mirror the increment conditions exactly, or the counters drift. A task
						// of pools that cancelRequests replaced leaves the counters it reset alone.
						if (taskPool == normalPool || taskPool == priorityPool) {
							if (dataType + 1 == STORE_MAPS && prior) {
								activePriorityRequests.decrementAndGet();
							} else {
								activeNormalRequests.decrementAndGet();
							}
							if (finalObjectModelRequest) {
								activeObjectModelRequests.decrementAndGet();
							}
						}
						if (!prior) {
							// Releases the key so the same archive and id can be queued again
							// later.
							pendingBackgroundRequests.remove(backgroundKey);
						}
						if (broken) {
							System.out.println("arrival: " + prior);
							data.buffer = null;
							// A failed prior request still reaches dataArrival, with a null
							// buffer.
							if (prior) {
								client.onDemandFetcher.dataArrival(data);
							}
						}
					} catch (Exception e1) {
						System.out.println("e1 in CacheRequest");
						e1.printStackTrace();
						// The outer catch still releases the pending key of a background request.
						if (!prior) {
							pendingBackgroundRequests.remove(backgroundKey);
						}
					}
				}
			});
		}
	}

	/**
	 * Grabs a requester from the list of requesters in round-robin order.
	 *
	 * @return the next requester
	 */
	public synchronized CacheRequest getRequester() {
		// Synchronized because many pool threads call it; the index cycles 0 to 7 and wraps.
		int i = nextRequester;
		nextRequester++;
		if (nextRequester >= requesters.length) {
			nextRequester = 0;
		}
		return requesters[i];
	}

}
