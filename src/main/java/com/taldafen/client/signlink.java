/*
 * Runs a background request loop on a daemon thread: callers fill volatile request fields
 * (socketreq, threadreq, dnsreq, urlreq) and poll, and run() handles one request every 50 ms. It
 * also builds cache directory paths under the user's home, persists a per-install UUID and gathers
 * hardware addresses when the loop starts. Music and sound effects play on executor pools, and
 * usingOgg routes volume and stop calls to whichever player took the latest track. startpriv must
 * run before the blocking request methods or playMidi and playWave, and nullLoader shuts the pools
 * down again.
 */
package com.taldafen.client;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.music.MidiBackend;
import com.taldafen.client.model.music.OggMusicPlayer;
import com.taldafen.client.model.music.Wave;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class signlink implements Runnable {

	/**
	 * Stays null until setUserHome or the first lazy read of user.home; findcachedir,
	 * findrawcachedir, prepareCache and getuuid all fill it the same way.
	 */
	private static String userHome = null;
	/**
	 * Size of soundpool, so at most 20 sound effects play at once.
	 */
	private static final int soundThreads = 20;

	public static ExecutorService soundpool = null;
	public static ExecutorService musicpool = null;
	
	private static final boolean ALWAYS_DELETE_CACHE = false;

	/**
	 * Encoded file name for the stored UUID, turned back into text by unxor; the file sits
	 * directly in userHome.
	 */
	private static final int[] uuidfile = new int[] {21883, 21814, 21799, 21820, 21793, 21812, 21792, 21793, 21821, 21818, 21799, 21820, 21793, 21804, 21883, 21809, 21812, 21793};

	/**
	 * A depth of 0 empties dir but keeps it. Recursive calls pass 1, so each subdirectory is
	 * emptied and then removed itself.
	 */
	private static void deleteDirectory(File dir, int depth) {
		if (dir == null)
			return;
		dir.setReadable(true);
		dir.setWritable(true);
		dir.setExecutable(true);
		File[] files = dir.listFiles();
		if (files == null) // Possible permission issue, or something else..
			return;
		for (int index = 0; index < files.length; index++) {
			if (files[index].isDirectory()) {
				deleteDirectory(files[index], 1);
			} else {
				deleteFile(files[index]);
			}
		}
		if (depth == 1)
			deleteFile(dir);
	}

	private static void deleteFile(File file) {
		file.setReadable(true);
		file.setWritable(true);
		file.setExecutable(true);
		file.delete();
	}

	/**
	 * A ByteArrayInputStream is read in one call of available() bytes; any other stream is read in
	 * 1024-byte chunks until read returns -1.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		int len;
		int size = 1024;
		byte[] buf = null;

		if (is instanceof ByteArrayInputStream) {
			size = is.available();
			buf = new byte[size];
			len = is.read(buf, 0, size);
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			buf = new byte[size];
			while ((len = is.read(buf, 0, size)) != -1)
				bos.write(buf, 0, len);
			buf = bos.toByteArray();
		}
		return buf;
	}

	public static void setUserHome(String userHome2) {
		userHome = userHome2;
	}

	/**
	 * The version folder comes from Client.load667Data, e.g. false with home /home/u gives
	 * "/home/u/.trinity/474/".
	 */
	public static String findcachedir() {
		if (userHome == null) {
			userHome = System.getProperty("user.home");
		}
		return userHome + "/.trinity/" + ((Client.load667Data ? 667 : 474)) + "/";
	}

	public static String findrawcachedir() {
		if (userHome == null) {
			userHome = System.getProperty("user.home");
		}
		return userHome + "/.trinity/";
	}

	public signlink() {
	}

	public static int currentMidi = -1;
	private static MidiBackend midiPlayer = null;

	public static final int clientversion = 317;
	public static UUID uuid;
	public static ArrayList<byte[]> hwids = null;
	public static int uid;
	public static int storeid = 32;
	public static RandomAccessFile cache_dat = null;
	public static RandomAccessFile cache_dat2 = null;
	public static final RandomAccessFile cache_idx[] = new RandomAccessFile[6];
	public static Object mainapp = null;
	private static volatile boolean active;
	private static volatile int threadliveid;
	private static InetAddress socketip;
	private static volatile int socketreq;
	private static Socket socket = null;
	private static int threadreqpri = 1;
	private static volatile Runnable threadreq = null;
	private static volatile String dnsreq = null;
	public static String dns = null;
	private static volatile String urlreq = null;
	private static DataInputStream urlstream = null;
	private static int savelen;
	public static boolean reporterror = true;
	public static String errorname = "";

	/**
	 * The music pool has one thread, so stop and play tasks for successive tracks run in the order
	 * they were submitted.
	 */
	public static void startPools() {
		soundpool = Executors.newFixedThreadPool(soundThreads);
		musicpool = Executors.newFixedThreadPool(1);
	}

	/**
	 * References are cleared first; each pool then gets up to 10 seconds to finish its tasks. If
	 * either pool is null, neither is shut down.
	 */
	public static void nullLoader() {
		midiPlayer = null;
		cache_dat = null;
		mainapp = null;
		socketip = null;
		socket = null;
		threadreq = null;
		urlstream = null;

		if (musicpool == null || soundpool == null) {
			return;
		}

		try {
			try {
				soundpool.shutdown();
			} catch (Exception ex) {
			}
			try {
				soundpool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				musicpool.shutdown();
			} catch (Exception ex) {
			}
			try {
				musicpool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		soundpool = null;
		musicpool = null;

	}

	/**
	 * Creates only the .trinity root; startpriv creates the version subfolder.
	 */
	private void prepareCache() {
		if (userHome == null) {
			userHome = System.getProperty("user.home");
		}
		File root = new File(userHome + "/.trinity/");
		if (!root.exists())
			root.mkdirs();
		root.setReadable(true);
		root.setWritable(true);
	}

	/**
	 * A new random threadliveid makes any earlier run loop exit, since its saved id no longer
	 * matches. The 500 ms sleep gives that loop time to notice before active is cleared.
	 */
	public static void startpriv(InetAddress addr) {
		String cache = findcachedir();
		File dir = new File(cache);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		startPools();
		threadliveid = (int) (Math.random() * 99999999D);
		if (active) {
			try {
				Thread.sleep(500L);
			} catch (Exception ex) {
			}
			active = false;
		}
		socketreq = 0;
		threadreq = null;
		dnsreq = null;
		urlreq = null;
		socketip = addr;
		Thread t = new Thread(new signlink());
		t.setDaemon(true);
		t.start();
		// Blocks the caller until the new thread's run() sets active.
		while (!active) {
			try {
				Thread.sleep(50L);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Handles at most one request per 50 ms pass, in priority order socket, thread, DNS, URL.
	 */
	public void run() {
		prepareCache();
		// active is set before the UUID and address lookups, so startpriv can return while they
		// are still running.
		active = true;
		String cache = findcachedir();
		uuid = getuuid();
		try {
			hwids = getMacAddresses();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (hwids == null)
			hwids = new ArrayList<byte[]>();

		uid = getuid(cache);
		// Serve requests until startpriv hands out a new thread id.
		for (int liveId = threadliveid; threadliveid == liveId;) {
			if (socketreq != 0) {
				try {
					socket = new Socket(socketip, socketreq);
				} catch (Exception ex) {
					socket = null;
				}
				// Cleared only after socket is assigned, so opensocket, which waits for 0, reads
				// the result; a null socket means the connect failed.
				socketreq = 0;
			} else if (threadreq != null) {
				Thread t = new Thread(threadreq);
				t.setDaemon(true);
				t.setPriority(threadreqpri);
				t.start();
				threadreq = null;
			} else if (dnsreq != null) {
				try {
					// Replaces the raw address that dnslookup put in dns with the resolved host
					// name, or "unknown" on failure.
					dns = InetAddress.getByName(dnsreq).getHostName();
				} catch (Exception ex) {
					dns = "unknown";
				}
				dnsreq = null;
			} else if (urlreq != null) {
				urlstream = null;
				urlreq = null;
			}
			try {
				Thread.sleep(50L);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Each int is XORed with 21845 and cast to a char.
	 */
	private static String unxor(int[] xor) {
		char[] out = new char[xor.length];
		for (int x = 0; x < out.length; x++) {
			out[x] = (char) ((int) xor[x] ^ 21845);
		}
		return new String(out);
	}

	/**
	 * Writes the UUID as two big-endian longs (16 bytes); if the write fails, the process exits
	 * with status 0.
	 */
	private static void putuuid(UUID uuid) {
		final long mu = uuid.getMostSignificantBits();
		final long lu = uuid.getLeastSignificantBits();
		final File uuidFile = new File(new File(userHome), unxor(uuidfile));
		try {
			final DataOutputStream os = new DataOutputStream(new FileOutputStream(uuidFile));
			try {
				os.writeLong(mu);
				os.writeLong(lu);
				os.flush();
			} finally {
				os.close();
			}
		} catch (final IOException ioex) {
			System.err.println("create error");
			System.exit(0);
		}
	}

	/**
	 * A missing file yields a new random UUID, which is then saved. Any other read failure,
	 * including a file shorter than 16 bytes, ends the process, so the final null is reached only
	 * if exit returns.
	 */
	public static UUID getuuid() {
		if (userHome == null) {
			userHome = System.getProperty("user.home");
		}
		final File uuidFile = new File(new File(userHome), unxor(uuidfile));
		try {
			final DataInputStream is = new DataInputStream(new FileInputStream(uuidFile));
			try {
				final long msb = is.readLong();
				final long lsb = is.readLong();
				return new UUID(msb, lsb);
			} finally {
				is.close();
			}
		} catch (final FileNotFoundException fnfex) {
			final UUID uuid = UUID.randomUUID();
			putuuid(uuid);
			return uuid;
		} catch (final IOException ioex) {
			System.err.println("read error");
			System.exit(0);
		}
		return null;
	}

	/**
	 * Ignores dir and returns the same fixed value on every call.
	 */
	private static int getuid(String dir) {
		return 1582421554;
	}

	/**
	 * Only the first four interfaces from the enumeration are examined; with fewer,
	 * NoSuchElementException is swallowed and that pass adds nothing. Virtual, down or
	 * address-less interfaces are skipped, as are addresses of 0 or more than 16 bytes.
	 */
	private ArrayList<byte[]> getMacAddresses() throws SocketException {
		ArrayList<byte[]> macAddresses = new ArrayList<byte[]>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		// look at up to the first 4 interfaces
		for (int i = 0; i < 4; i++) {
			try {
				NetworkInterface network = interfaces.nextElement();
				if (network.isVirtual())
					continue;
				if (network.getHardwareAddress() == null)
					continue;
				if (!network.isUp())
					continue;
				if (network.getHardwareAddress().length == 0)
					continue;
				if (network.getHardwareAddress().length > 16)
					continue;

				macAddresses.add(network.getHardwareAddress());
			} catch (NoSuchElementException e) {
			}
		}
		return macAddresses;
	}

	/**
	 * volatile so calls from other threads see the route set by the latest playMidi.
	 */
	private static volatile boolean usingOgg = false;

	/**
	 * usingOgg records which player took the latest track, so adjustMidiVolume and endMidi reach
	 * the same one; a new track stops the other player's. This returns false only for non-Ogg
	 * data when no MIDI backend is set, and the current track then plays on.
	 */
	public static boolean playMidi(final byte[] buffer, int songId) {
		// Routes on the data: Ogg Vorbis goes to the Ogg player, anything else
		// to the MIDI backend.
		if (OggMusicPlayer.isOgg(buffer)) {
			usingOgg = true;
			try {
				// If musicpool is null or already shut down, submit throws; the error is printed
				// and true is still returned.
				musicpool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// Stops any MIDI track before the Ogg track starts, so the two never
							// play together.
							if (midiPlayer != null)
								midiPlayer.stop();
							OggMusicPlayer.play(buffer);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		if (midiPlayer == null)
			return false;
		usingOgg = false;
		try {
			musicpool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						OggMusicPlayer.stop();
						midiPlayer.play(buffer);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * On the MIDI path a missing backend causes an exception, which is caught and printed.
	 */
	public static void adjustMidiVolume(int volume) {
		if (usingOgg) {
			OggMusicPlayer.setVolume(volume);
			return;
		}
		try {
			midiPlayer.setVolume(0, volume);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void endMidi() {
		if (usingOgg) {
			musicpool.submit(new Runnable() {
				@Override
				public void run() {
					OggMusicPlayer.stop();
				}
			});
			return;
		}
		// The backend is taken now: a nullLoader right after (on quit) must not lose the stop.
		final MidiBackend midi = midiPlayer;
		if (midi != null) {
			musicpool.submit(new Runnable() {
				@Override
				public void run() {
					midi.stop();
				}
			});
		}
	}

	
	
	public static void setMidiBackend(MidiBackend backend) {
		midiPlayer = backend;
	}

	/**
	 * The buffer is copied so the caller can reuse its array while the Wave plays on a soundpool
	 * thread.
	 */
	public static void playWave(byte buffer[], int volume) {
		byte[] copy = new byte[buffer.length];
		System.arraycopy(buffer, 0, copy, 0, buffer.length);
		final Wave wave = new Wave(volume, copy);
		try {
			soundpool.submit(new Runnable() {
				public void run() {
					wave.play();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * synchronized, so only one socket request is pending at a time. It polls every 50 ms until
	 * the run loop clears socketreq and blocks for as long as no loop is running.
	 */
	public static synchronized Socket opensocket(int port) throws IOException {
		socketreq = port;
		while (socketreq != 0) {
			try {
				Thread.sleep(50L);
			} catch (Exception ex) {
			}
		}
		if (socket == null) {
			throw new IOException("could not open socket");
		} else {
			return socket;
		}
	}

	public static synchronized DataInputStream openurl(String target) throws IOException {
		urlreq = target;
		while (urlreq != null) {
			try {
				Thread.sleep(50L);
			} catch (Exception ex) {
			}
		}

		if (urlstream == null) {
			throw new IOException("could not open: " + target);
		} else {
			return urlstream;
		}

	}

	/**
	 * Puts the raw address in dns at once and returns without waiting; the run loop later
	 * overwrites it with the lookup result.
	 */
	public static synchronized void dnslookup(String ip) {
		dns = ip;
		dnsreq = ip;
	}

	/**
	 * The run loop starts r on a daemon thread with this priority on its next pass.
	 */
	public static synchronized void startthread(Runnable r, int priority) {
		threadreqpri = priority;
		threadreq = r;
	}

	public static void reporterror(String message) {
		System.err.println("Error: " + message);
		if (GraphicsDisplay.enabled) {
		}
	}

}
