package com.taldafen.client.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.taldafen.client.DesktopDevTools;
import com.taldafen.client.signlink;
import com.taldafen.client.event.EventManager;
import com.taldafen.client.input.KeyBindingRegistry;
import com.taldafen.client.io.Decompressor;
import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.animation.Animation;
import com.taldafen.client.model.boxes.HoverBox;
import com.taldafen.client.model.boxes.SimpleHoverBox;
import com.taldafen.client.model.definition.IdentityKitDef;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.model.definition.ObjectDef;
import com.taldafen.client.model.entity.Player;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.model.ground.VarBit;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.model.login.EmpsLoginProfileModelBuilder;
import com.taldafen.client.model.login.LoginPreferences;
import com.taldafen.client.model.login.LoginProfileProjectedRenderer;
import com.taldafen.client.model.login.RememberedLogins;
import com.taldafen.client.net.Updater;
import com.taldafen.client.net.request.CacheRequest;
import com.taldafen.client.net.request.CacheRequestPool;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.util.RSACrypter;
import com.taldafen.client.util.SmfHash;
import com.taldafen.client.util.map.MapLoader;
import com.taldafen.client.util.minimap.MinimapAreas;
import com.taldafen.client.util.minimap.MinimapLoader;
import com.taldafen.client.view.DrawingArea;
import com.taldafen.client.view.RSApplet;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.TextDrawingArea;
import com.taldafen.client.view.Tooltip;
import com.taldafen.client.view.UiScale;
import com.taldafen.client.view.graphics.GraphicsBuffer;
import com.taldafen.client.view.graphics.ProducingGraphicsBuffer;

/**
 * The game client: loads the game data, runs the login screen and the game loop on the worker
 * thread RSApplet starts, and draws into gameScreenProducer for XyrenGdxBridge.
 */
public class Client extends RSApplet {

	/* Start-up */
	public static final int CLIENT_VERSION = signlink.clientversion;
	public static String clientName = "Taldafen";
	public static int clientWidth = 1024, clientHeight = 768;
	public static int extraWidth, extraHeight;
	public static int nodeID;
	public static String loginName = "", loginPass = "", loginWorld = "1";
	public static String cachedGlRenderer = "", cachedGlVendor = "", cachedGlVersion = "";
	public static double scaled = 1.0;
	public static boolean isMembers, isWideScreen = true, inputTaken, loggedIn, renderLoginBackground;
	/** Chooses the cache folder, 667/ or 474/; read by the first signlink.findcachedir(). */
	public static boolean load667Data = true;
	/**
	 * This is true for the span of processDrawing's drawing, so another thread can tell that a
	 * frame is under way.
	 */
	public static volatile boolean frameInProgress;
	/**
	 * drawLoadingText writes these on the worker thread and LoadingScreenRenderer reads them on
	 * the GL thread, hence volatile.
	 */
	public static volatile int latestLoadingPercent;
	public static volatile String latestLoadingText = "";
	public static DesktopDevTools pendingDevTools;
	/**
	 * The constructor sets this, so the last Client made wins.
	 */
	public static Client instance;

	/* World */
	public static WorldController worldController;
	public static ObjectManager objectManager;
	/** Non-null while a region load is in progress. */
	public static MapLoader mapLoader;
	public static Player myPlayer;
	public static int baseX, baseY, baseDX, baseDY, baseOffsetX, baseOffsetY, plane, loopCycle, loadingStage;
	public static int playerCount, npcCount, cameraZoom = 900, roofCutTileX = -1, roofCutTileY = -1;
	public static int xCameraPos, yCameraPos, yCameraCurve;
	public static boolean processMapLoading, roofsOff, removeCloseRoofsOnly, forceOneHeightOnly, forceLowerHeightOnly;
	public static boolean isLoginScreen = true, useFog = true, useShadows, useAnimatedTextures = true, newRendering = true;
	public static boolean showDeveloperInfos;
	public static int shadowSetting, shadowMapResolution = 2048, waterReflectionQuality = 2, lightQuality = 2;
	public static final int[] bitMasks = new int[32];
	public static final Set<Integer> preparedAnimations = ConcurrentHashMap.newKeySet();
	public static int[][] equipmentColors;
	public static int[] equipmentColors2;
	public static int skyColor = 0xC8D8F0;

	/* Network */
	public static boolean useLocalUpdateServer, check377;

	static {
		// bitMasks[i] has the low i + 1 bits set: [0] = 1, [7] = 0xff, [31] = -1. The shift is
		// done in long because 1 << 32 in int would wrap back to 1.
		for (int i = 0; i < 32; i++)
			bitMasks[i] = (int) ((1L << (i + 1)) - 1);
	}

	public GraphicsBuffer gameScreenProducer;
	public TextDrawingArea p11Text, p12Text, b12Text, q8Text;
	public volatile boolean cleanedforQuit, needResize;
	public int tabID = 3, oldtabID = 3, openInterfaceID = -1, interfacePlusX, interfacePlusY, interfaceExtraX,
			interfaceExtraY, worldMapExtraX, worldMapExtraY, inputDialogState, friendsCount, friendsListAction,
			downloadPercent;
	public boolean needDrawTabArea, tabAreaAltered, messagePromptRaised, renderingWorldMap;
	public String lastPm, promptInput = "", promptInputMessage = "", downloadText = "";
	public String[] friendsList = new String[200];
	public long[] friendsListAsLongs = new long[200];
	public long privateMessageTarget;
	public MinimapLoader minimapLoader;
	public List<HoverBox> hoverBoxesAdd = new ArrayList<HoverBox>();
	public Sprite[] headIconsHint = new Sprite[1];
	public Clipping[] clippings = new Clipping[4];
	public int[][][] pixelHeightGroundArray;
	public byte[][][] byteGroundArray;
	public int[] variousSettings = new int[2000];
	public OnDemandFetcher onDemandFetcher;
	/**
	 * Stores 0..5: store 0 holds the named-file archives, and store dataType + 1 holds
	 * OnDemandFetcher's types, with maps in store 4.
	 */
	public final Decompressor[] decompressors = new Decompressor[6];

	private volatile boolean loadingDone;
	private final boolean[] deltaCameraKeys = new boolean[5];

	public Client() {
		// OnDemandFetcher, LoadingScreenRenderer and the settings code reach the client through
		// instance.
		instance = this;
	}

	/* Start-up */

	/** Copies everything printed to System.out and System.err into client.log beside the cache folder. */
	public static void installLogSink() {
		try {
			File dir = new File(signlink.findrawcachedir());
			dir.mkdirs();
			// Each start truncates the log, because it is opened without append.
			final OutputStream log = new FileOutputStream(new File(dir, "client.log"));
			// The console streams are wrapped as they are at this call, so calling this twice
			// would write each line to the log twice.
			System.setOut(new PrintStream(new Tee(System.out, log), true));
			System.setErr(new PrintStream(new Tee(System.err, log), true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both tees share the log stream. Only the log side is locked, so bytes from System.out and
	 * System.err do not interleave inside one write.
	 */
	private static final class Tee extends OutputStream {
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			synchronized (b) {
				b.write(c);
			}
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			synchronized (b) {
				b.write(buf, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			a.flush();
			b.flush();
		}
	}

	/** Logical client size; the minimum fixed layout is 765x503, the rest is extra room. */
	public static void setClientSize() {
		// A fixed layout forces 765x503 and so zero extra room. A widescreen size smaller than
		// that gives negative extra values.
		if (!isWideScreen) {
			clientWidth = 765;
			clientHeight = 503;
		}
		extraWidth = clientWidth - 765;
		extraHeight = clientHeight - 503;
	}

	private static File settingsFile() {
		return new File(signlink.findcachedir() + "settings.txt");
	}

	/** Reads the saved settings (a plain key=value file in the cache folder). */
	public static void readSettings() {
		Properties p = new Properties();
		File f = settingsFile();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Each value is clamped to its range, and a missing or unparsable value keeps the current
		// one: shadows=9 reads as 4, shadows=x keeps the default.
		shadowSetting = intSetting(p, "shadows", shadowSetting, 0, 4);
		useShadows = shadowSetting > 0;
		shadowMapResolution = intSetting(p, "shadowMapResolution", shadowMapResolution, 0, 8192);
		waterReflectionQuality = intSetting(p, "waterReflections", waterReflectionQuality, 0, 4);
		lightQuality = intSetting(p, "lightQuality", lightQuality, 0, 4);
		// Booleans are stored as 0 or 1, and other numbers are clamped: fog=5 reads as on, fog=-3
		// as off.
		useFog = intSetting(p, "fog", useFog ? 1 : 0, 0, 1) == 1;
		roofsOff = intSetting(p, "roofsOff", roofsOff ? 1 : 0, 0, 1) == 1;
		removeCloseRoofsOnly = intSetting(p, "removeCloseRoofsOnly", removeCloseRoofsOnly ? 1 : 0, 0, 1) == 1;
		useAnimatedTextures = intSetting(p, "animatedTextures", useAnimatedTextures ? 1 : 0, 0, 1) == 1;
		try {
			// A missing uiScale reads as 0. That value, and any negative one, is left alone by
			// applySettings.
			userUiScale = Float.parseFloat(p.getProperty("uiScale", "0"));
		} catch (NumberFormatException e) {
			userUiScale = 0f;
		}
	}

	/** The user's UI scale from the settings file; 0 keeps the platform default. */
	private static float userUiScale;

	private static int intSetting(Properties p, String key, int def, int min, int max) {
		try {
			// trim drops the trailing spaces that Properties keeps in a value.
			int v = Integer.parseInt(p.getProperty(key, Integer.toString(def)).trim());
			return v < min ? min : v > max ? max : v;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Applies the settings that need the window to exist (UiScale is anchored by then). */
	public static void applySettings() {
		// UiScale takes the user scale only once the window exists, which is why this is kept
		// apart from readSettings.
		if (userUiScale > 0f)
			UiScale.setUserScale(userUiScale);
	}

	/** Writes the current settings back to the settings file. */
	private static void saveSettings() {
		Properties p = new Properties();
		// With shadows off, 0 is saved, so the next readSettings turns useShadows off again.
		p.setProperty("shadows", Integer.toString(useShadows ? shadowSetting : 0));
		p.setProperty("shadowMapResolution", Integer.toString(shadowMapResolution));
		p.setProperty("waterReflections", Integer.toString(waterReflectionQuality));
		p.setProperty("lightQuality", Integer.toString(lightQuality));
		p.setProperty("fog", useFog ? "1" : "0");
		p.setProperty("roofsOff", roofsOff ? "1" : "0");
		p.setProperty("removeCloseRoofsOnly", removeCloseRoofsOnly ? "1" : "0");
		p.setProperty("animatedTextures", useAnimatedTextures ? "1" : "0");
		// uiScale is written only when one was set, so an unset scale stays unset.
		if (userUiScale > 0f)
			p.setProperty("uiScale", Float.toString(userUiScale));
		File f = settingsFile();
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "client settings");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* World helpers */

	public static int getSkyColor() {
		return skyColor;
	}

	private static int myTileX() {
		// A tile is 128 fine units, and 6 is taken off before the shift: x 774 is tile 6, x 773 is
		// tile 5. Without a player the tile is 0.
		return myPlayer == null ? 0 : (myPlayer.x - 6) >> 7;
	}

	private static int myTileY() {
		return myPlayer == null ? 0 : (myPlayer.y - 6) >> 7;
	}

	/** Tiles between a world tile and the player, the larger of the two axes. */
	public static int distanceToMe(int worldX, int worldY) {
		return distanceToMeLocal(worldX - baseX, worldY - baseY);
	}

	public static int distanceToMeLocal(int localX, int localY) {
		// A tile at (3, 4) from a player on (0, 0) is 4 away.
		return Math.max(Math.abs(localX - myTileX()), Math.abs(localY - myTileY()));
	}

	public static int distanceToCameraLocal(int localX, int localY) {
		return Math.max(Math.abs(localX - (xCameraPos >> 7)), Math.abs(localY - (yCameraPos >> 7)));
	}

	/** True when a world tile lies inside the loaded 104x104 scene. */
	public static boolean inLocalArea(int worldX, int worldY) {
		int x = worldX - baseX, y = worldY - baseY;
		return x >= 0 && y >= 0 && x < 104 && y < 104;
	}

	/** The end of the world map's dump mode: ObjectDef writes every object to Desktop/objectinfo.cfg. */
	public static void finishObjectDump() {
		new File(System.getProperty("user.home"), "Desktop").mkdirs();
		ObjectDef.dumping = true;
		ObjectDef.forID(0);
		System.out.println("[Client] object dump finished");
	}

	/** Base-37 name encoding: a-z are 1-26, 0-9 are 27-36, anything else 0; at most 12 characters. */
	public static long stringToLong(String s) {
		long l = 0L;
		// Characters past the 12th are ignored, and upper and lower case count the same: "Ab" and
		// "ab" both give 1 * 37 + 2 = 39.
		for (int i = 0; i < s.length() && i < 12; i++) {
			char c = s.charAt(i);
			l *= 37L;
			if (c >= 'A' && c <= 'Z')
				l += (1 + c) - 65;
			else if (c >= 'a' && c <= 'z')
				l += (1 + c) - 97;
			else if (c >= '0' && c <= '9')
				l += (27 + c) - 48;
		}
		// Trailing characters worth 0 are divided away: "ab_" gives 39 * 37 = 1443, which goes
		// back to 39. An empty name, or one of other characters only, gives 0.
		for (; l % 37L == 0L && l != 0L; l /= 37L)
			;
		return l;
	}

	public static long playerNameToLong(String name) {
		return stringToLong(name);
	}

	public static String getServerIP() {
		return System.getProperty("xyren.server", "127.0.0.1");
	}

	/** 999 stays as is, 1500 becomes 1K, 2500000 becomes 2M. */
	public static String strictIntToKOrMil(int i) {
		// The value is rounded down, so 1999 is 1K; negative values are returned as plain numbers.
		if (i < 1000)
			return String.valueOf(i);
		if (i < 1000000)
			return i / 1000 + "K";
		return i / 1000000 + "M";
	}

	public int getXPForLevel(int level) {
		int points = 0;
		int output = 0;
		for (int lvl = 1; lvl < level; lvl++) {
			// Sums floor(lvl + 300 * 2^(lvl / 7)) over the levels below, then divides by 4. Level
			// 2 gives floor(1 + 331.23) / 4 = 83, and level 1 or less gives 0.
			points += Math.floor(lvl + 300.0 * Math.pow(2.0, lvl / 7.0));
			output = points / 4;
		}
		return output;
	}

	public int getLevelForXP(int exp) {
		// Returns the first level whose next level needs more than exp, capped at 99: exp 82 gives
		// 1, exp 83 gives 2.
		for (int lvl = 1; lvl < 99; lvl++) {
			if (getXPForLevel(lvl + 1) > exp)
				return lvl;
		}
		return 99;
	}

	/* Surfaces and loading */

	/** The surface that currently holds the whole client; null before loadGameData creates it. */
	public GraphicsBuffer getActiveBridgeSurface() {
		return gameScreenProducer;
	}

	public boolean isEarlyLoadingPhase() {
		return !loadingDone;
	}

	@Override
	public void drawLoadingText(int percent, String text) {
		// This only records the values; LoadingScreenRenderer draws them on its own thread.
		latestLoadingPercent = percent;
		latestLoadingText = text;
		System.out.println("[Client] loading " + percent + "% " + text);
	}

	/** Texture ids run 0 .. TEXTURE_COUNT - 1; each is fetched when first drawn (Rasterizer). */
	private static final int TEXTURE_COUNT = 1024;

	/**
	 * Opens the stores, starts the fetch pipeline and loads the fonts, sprites and definitions.
	 * The update server comes from -Dxyren.updateServer.
	 */
	@Override
	public boolean loadGameData() {
		try {
			// An opt-in cache bundle (-Dxyren.cacheBundle, the zipped cache folder) is downloaded into
			// an empty cache; a zip left behind by a cut-off download is resumed.
			String version = load667Data ? "667" : "474";
			String bundleZip = signlink.findrawcachedir() + version + ".zip";
			String bundle = System.getProperty("xyren.cacheBundle");
			if (bundle != null && (!new File(signlink.findcachedir() + "store").isDirectory() || new File(bundleZip).exists())) {
				drawLoadingText(2, "Downloading the cache");
				Updater.download(new URL(bundle), bundleZip, this, "cache", version + "/");
				// Clearing the line makes LoadingScreenRenderer stop showing the download under
				// the bar.
				downloadText = "";
			}
			drawLoadingText(5, "Opening the cache");
			// Opens store/0 .. store/5 under the cache folder, creating any that are missing.
			for (int i = 0; i < decompressors.length; i++)
				decompressors[i] = new Decompressor(new File(signlink.findcachedir() + "store/" + i));
			onDemandFetcher = new OnDemandFetcher();
			Model.totalModels = 65787;
			String updateDir = System.getProperty("xyren.updateServer", "http://cache.gamehost.example/data/game/");
			useLocalUpdateServer = Boolean.parseBoolean(System.getProperty("xyren.localUpdateServer",
					Boolean.toString(updateDir.contains("://127.0.0.1") || updateDir.contains("://localhost"))));
			// Socket fetching stays off unless -Dxyren.socketFetch=true.
			CacheRequestPool.disableSocketFetch = !Boolean.getBoolean("xyren.socketFetch");
			CacheRequestPool.init(updateDir, updateDir);

			drawLoadingText(15, "Loading title screen");
			StreamLoader title = new StreamLoader(archive(1, "title screen"));
			p11Text = new TextDrawingArea(title, "p11.dat");
			p12Text = new TextDrawingArea(title, "p12.dat");
			q8Text = new TextDrawingArea(title, "q8.dat");
			b12Text = new TextDrawingArea(title, "b12.dat");
			headIconsHint[0] = new Sprite(title, "headicons_hint_0.dat");

			drawLoadingText(40, "Unpacking config");
			StreamLoader config = new StreamLoader(archive(2, "config"));
			Animation.unpackConfig(config);
			IdentityKitDef.unpackConfig(config);
			ItemDef.unpackConfig(config);
			VarBit.unpackConfig(config);
			ObjectDef.unpackConfig(config);
			ObjectDef.clientInstance = this;
			MinimapAreas.load(config);
			// This has to come before any login, because the region load looks up map file ids in
			// this index.
			onDemandFetcher.loadMapIndex(config.getDataForName("map_index"));

			Rasterizer.textureCount = TEXTURE_COUNT;
			CacheRequestPool.getInstance().ready(Boolean.getBoolean("xyren.backgroundDownloader"));

			drawLoadingText(85, "Preparing game engine");
			// Heights are 105 x 105 because a tile's four corners reach index 104 (tileAt reads x
			// + 1 and y + 1). Ground flags stay 104 x 104.
			pixelHeightGroundArray = new int[4][105][105];
			byteGroundArray = new byte[4][104][104];
			worldController = new WorldController(pixelHeightGroundArray);
			for (int z = 0; z < 4; z++)
				clippings[z] = new Clipping(z);
			Rasterizer.centerX = clientWidth / 2;
			Rasterizer.centerY = clientHeight / 2;
			RememberedLogins.load();
			RSInterface profile = new RSInterface();
			profile.id = EmpsLoginProfileModelBuilder.WIDGET_BASE_ID;
			// processLoginScreen reads this widget every tick, so it is registered before the
			// login screen runs.
			RSInterface.interfaceCache[profile.id] = profile;
			RSInterface keys = new RSInterface();
			keys.id = KeyBindingRegistry.PANEL_ID;
			keys.width = 512;
			KeyBindingRegistry.buildPanel(keys, new TextDrawingArea[] { p11Text, p12Text, b12Text, q8Text });
			// The height follows the built rows: scrollMax plus a 10 px margin.
			keys.height = keys.scrollMax + 10;
			RSInterface.interfaceCache[keys.id] = keys;
			List<RememberedLogins.Record> remembered = RememberedLogins.records();
			if (!remembered.isEmpty())
				pickRememberedLogin(remembered.get(0));
			// A preset loginName replaces the remembered username in the field.
			if (!loginName.isEmpty())
				loginUser = loginName;

			drawLoadingText(100, "Starting");
			gameScreenProducer = new ProducingGraphicsBuffer();
			// The surface is made last. processDrawing draws nothing while it is null, so the
			// loading screen stays up until here.
			gameScreenProducer.init(clientWidth, clientHeight, false);
			// Set before the auto-login, so getLoginScreenState already reports the login box.
			loadingDone = true;
			// With both a preset name and password, the login runs at once on this thread.
			if (!loginName.isEmpty() && !loginPass.isEmpty())
				login(loginName, loginPass, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is shown under the last percent, and the pause keeps it on screen before
			// false is returned.
			drawLoadingText(latestLoadingPercent, latestLoadingText + " failed: " + e.getMessage());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ignored) {
			}
			return false;
		}
	}

	/** A named-file archive of store 0, fetched again when the server's copy differs in length. */
	private byte[] archive(int id, String name) throws FileNotFoundException {
		CacheRequest requester = CacheRequestPool.getInstance().getRequester();
		byte[] data = decompressors[0].get(id);
		// The value getCRC returns is compared with the stored length. A negative value keeps
		// whatever is stored.
		int remote = requester.getCRC(id);
		if (data == null || (remote >= 0 && remote != data.length)) {
			byte[] fetched = requester.requestDataFile(0, id);
			// A failed fetch falls back to the stored copy; only when neither exists does this
			// throw.
			if (fetched != null) {
				decompressors[0].put(fetched.length, fetched, id);
				data = fetched;
			}
		}
		if (data == null)
			throw new FileNotFoundException("the " + name + " archive");
		return data;
	}

	/* Login screen */

	private String loginUser = "", loginPassword = "";
	String loginMessage1 = "", loginMessage2 = "";
	/** Which field takes typed characters: 0 username, 1 password. */
	private int loginField;
	private RememberedLogins.Record chosenLogin;
	private Model chosenLoginModel;
	/**
	 * The portrait's scales: the renderer's reference 0.12 spans the head; the full body shrinks
	 * the figure until it fits the same clip box around the head centre.
	 */
	public static final float PORTRAIT_HEAD_SCALE = 0.12f, PORTRAIT_FULL_BODY_SCALE = 0.018f;

	private void pickRememberedLogin(RememberedLogins.Record record) {
		chosenLogin = record;
		chosenLoginModel = null;
		loginUser = record.username;
		loginPassword = "";
		// Focus moves to the password and it is emptied, because an empty password is what selects
		// the remembered block in login().
		loginField = 1;
		EmpsLoginProfileModelBuilder.warmupAssets(record);
	}

	private int boxX() {
		return clientWidth / 2 - 180;
	}

	private int boxY() {
		return clientHeight / 2 - 110;
	}

	private static boolean inside(int x, int y, int bx, int by, int w, int h) {
		return x >= bx && y >= by && x < bx + w && y < by + h;
	}

	private void processLoginScreen() {
		int bx = boxX(), by = boxY();
		if (saveClickMode == 1) {
			int x = saveClickX, y = saveClickY;
			// These hit boxes match drawLoginScreen: username at +80, password at +112, the button
			// at (+120, +160), the full-body toggle at (+380, 0).
			if (inside(x, y, bx + 20, by + 80, 320, 26))
				loginField = 0;
			else if (inside(x, y, bx + 20, by + 112, 320, 26))
				loginField = 1;
			else if (inside(x, y, bx + 120, by + 160, 120, 32))
				login(loginUser, loginPassword, null);
			else if (inside(x, y, bx + 380, by, 150, 20))
				LoginPreferences.toggleShowFullBody();
			List<RememberedLogins.Record> records = RememberedLogins.records();
			// Remembered rows are 22 px apart. The left 130 px of a row picks it, and the 20 px
			// box at bx - 36 clears its stored login.
			for (int i = 0; i < records.size(); i++) {
				int ry = by + 24 + i * 22;
				if (inside(x, y, bx - 170, ry, 130, 20))
					pickRememberedLogin(records.get(i));
				else if (inside(x, y, bx - 36, ry, 20, 20))
					RememberedLogins.clearLoginToken(records.get(i).username);
			}
		}
		// Tab (9) switches field. Enter (10) moves from username to password, then logs in.
		// Backspace (8) deletes. Printable ASCII is added up to 12 characters for the name and 20
		// for the password.
		for (int key; (key = readChar()) != -1;) {
			if (key == 9) {
				loginField ^= 1;
			} else if (key == 10) {
				if (loginField == 0)
					loginField = 1;
				else
					login(loginUser, loginPassword, null);
			} else if (key == 8) {
				if (loginField == 0 && loginUser.length() > 0)
					loginUser = loginUser.substring(0, loginUser.length() - 1);
				else if (loginField == 1 && loginPassword.length() > 0)
					loginPassword = loginPassword.substring(0, loginPassword.length() - 1);
			} else if (key >= 32 && key < 127) {
				if (loginField == 0 && loginUser.length() < 12)
					loginUser += (char) key;
				else if (loginField == 1 && loginPassword.length() < 20)
					loginPassword += (char) key;
			}
		}
		RSInterface profile = RSInterface.interfaceCache[EmpsLoginProfileModelBuilder.WIDGET_BASE_ID];
		// An animation id beyond the loaded list leaves the portrait still.
		Animation seq = EmpsLoginProfileModelBuilder.ANIMATION_ID < Animation.anims.length
				? Animation.anims[EmpsLoginProfileModelBuilder.ANIMATION_ID] : null;
		// advancement counts ticks in the current frame; once it passes that frame's length the
		// next frame starts, wrapping at frameCount. The modulo keeps the lookup in range for a
		// currentFrame left from a longer sequence.
		if (seq != null && seq.frameCount > 0 && ++profile.advancement > seq.frameLengths[profile.currentFrame % seq.frameCount]) {
			profile.advancement = 0;
			profile.currentFrame = (profile.currentFrame + 1) % seq.frameCount;
		}
		// The model is rebuilt each tick from the widget's current frame.
		if (chosenLogin != null)
			chosenLoginModel = EmpsLoginProfileModelBuilder.build(chosenLogin, profile, loopCycle);
	}

	private void drawLoginScreen() {
		DrawingArea.fillRectangle(clientHeight, 0, 0, 0x0b0e14, clientWidth);
		int bx = boxX(), by = boxY();
		// fillRectangle takes height, y, x, colour, width in that order: the box is 360 x 220,
		// centred by boxX and boxY.
		DrawingArea.fillRectangle(220, by, bx, 0x202a38, 360);
		DrawingArea.fillPixels(bx, 360, 220, 0x6a7c94, by);
		b12Text.drawCenteredText(0xffff00, bx + 180, "Welcome", by + 30, true);
		p12Text.drawCenteredText(0xffffff, bx + 180, loginMessage1, by + 52, true);
		p12Text.drawCenteredText(0xffffff, bx + 180, loginMessage2, by + 68, true);
		// The caret blinks, shown for 20 of every 40 ticks.
		String caret = (loopCycle % 40 < 20) ? "|" : "";
		drawField(bx + 20, by + 80, "Username: " + loginUser + (loginField == 0 ? caret : ""));
		drawField(bx + 20, by + 112, "Password: " + "*".repeat(loginPassword.length()) + (loginField == 1 ? caret : ""));
		DrawingArea.fillRectangle(32, by + 160, bx + 120, 0x3a6ea5, 120);
		DrawingArea.fillPixels(bx + 120, 120, 32, 0xffffff, by + 160);
		b12Text.drawCenteredText(0xffffff, bx + 180, "Login", by + 181, true);
		List<RememberedLogins.Record> records = RememberedLogins.records();
		if (!records.isEmpty())
			p12Text.drawLeftAlignedText(true, bx - 170, 0xff981f, "Remembered logins", by + 16);
		for (int i = 0; i < records.size(); i++) {
			RememberedLogins.Record r = records.get(i);
			int ry = by + 24 + i * 22;
			DrawingArea.fillRectangle(20, ry, bx - 170, r == chosenLogin ? 0x3a6ea5 : 0x202a38, 130);
			p12Text.drawLeftAlignedText(true, bx - 164, 0xffffff, r.username, ry + 15);
			// The red x sits in the 20 px box that processLoginScreen treats as clearing that
			// row's stored login.
			if (r.hasEncryptedLogin())
				p12Text.drawCenteredText(0xff0000, bx - 26, "x", ry + 15, true);
		}
		boolean full = LoginPreferences.showFullBody();
		p12Text.drawLeftAlignedText(true, bx + 380, 0xff981f, (full ? "[x]" : "[ ]") + " Full body", by + 15);
		// The full body is drawn higher and smaller so the figure fits the same box as the head.
		if (chosenLoginModel != null)
			LoginProfileProjectedRenderer.draw(chosenLoginModel, bx + 460, by + (full ? 120 : 170), full ? PORTRAIT_FULL_BODY_SCALE : PORTRAIT_HEAD_SCALE);
	}

	private void drawField(int x, int y, String text) {
		DrawingArea.fillRectangle(26, y, x, 0x10151d, 320);
		DrawingArea.fillPixels(x, 320, 26, 0x6a7c94, y);
		p12Text.drawLeftAlignedText(true, x + 8, 0xffffff, text, y + 18);
	}

	/* The login exchange with the game server */

	private Socket gameSocket;

	/**
	 * Logs in to the game server (-Dxyren.server, -Dxyren.serverPort). Big-endian: the server
	 * sends u16 n + its RSA public key (X.509 DER); the client sends u8 16, u16 client version,
	 * u8 world, u16 n + the login block, which is "username\n" + SmfHash.hash(password, username)
	 * encrypted with that key, or a remembered login's stored block. The server answers u8 code:
	 * 2 success, then u16 world x, u16 world y, u8 plane, u8 gender, s16 npc, u8 n + n x u16
	 * appearance slots, u8 n + n x u8 look colours; 3 wrong username or password; 4 the block does
	 * not decrypt (a stale remembered login); 6 client out of date.
	 */
	private void login(String user, String pass, byte[] block) {
		user = user.trim();
		if (user.isEmpty()) {
			setLoginMessage("", "Please enter your username.");
			return;
		}
		// An empty password with the chosen remembered user sends its stored block. A typed
		// password always builds a new block.
		if (block == null && chosenLogin != null && chosenLogin.username.equalsIgnoreCase(user)
				&& pass.isEmpty() && chosenLogin.hasEncryptedLogin())
			block = chosenLogin.encryptedLogin;
		if (block == null && pass.isEmpty()) {
			setLoginMessage("", "Please enter your password.");
			return;
		}
		setLoginMessage("", "Connecting to server...");
		try {
			Socket socket = signlink.opensocket(Integer.getInteger("xyren.serverPort", 43594));
			// The 10 s read timeout covers only the handshake and is lifted once the login
			// succeeds.
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] key = new byte[in.readUnsignedShort()];
			in.readFully(key);
			if (block == null) {
				RSACrypter crypter = new RSACrypter();
				crypter.loadPublicKey(key);
				// Only SmfHash's value of the password, keyed by the username, goes into the
				// encrypted block.
				block = crypter.encrypt((user + "\n" + SmfHash.hash(pass, user)).getBytes(StandardCharsets.UTF_8));
			}
			out.writeByte(16);
			out.writeShort(signlink.clientversion);
			out.writeByte(parseWorld());
			out.writeShort(block.length);
			out.write(block);
			out.flush();
			int code = in.readUnsignedByte();
			if (code != 2) {
				// The socket is closed on every refusal code.
				socket.close();
				if (code == 3)
					setLoginMessage("Invalid username or password.", "Please try again.");
				else if (code == 4) {
					// Code 4 means the stored block no longer works, so it is dropped and the
					// password is asked for.
					RememberedLogins.clearLoginToken(user);
					setLoginMessage("Your saved login has expired.", "Please enter your password.");
				} else if (code == 6)
					setLoginMessage("The client is out of date.", "Please update it.");
				else
					setLoginMessage("Unexpected server response.", "Code " + code);
				return;
			}
			int worldX = in.readUnsignedShort(), worldY = in.readUnsignedShort();
			plane = in.readUnsignedByte();
			// The npc value is read signed, so -1 fits.
			int gender = in.readUnsignedByte(), npcDescId = in.readShort();
			int[] appearance = new int[in.readUnsignedByte()];
			for (int i = 0; i < appearance.length; i++)
				appearance[i] = in.readUnsignedShort();
			int[] colours = new int[in.readUnsignedByte()];
			for (int i = 0; i < colours.length; i++)
				colours[i] = in.readUnsignedByte();
			socket.setSoTimeout(0);
			gameSocket = socket;
			// The block that worked is kept, so the next login with an empty password can send it
			// again.
			RememberedLogins.remember(user, block);
			RememberedLogins.rememberAppearance(user, gender, npcDescId, appearance, colours);
			loginPassword = "";
			setLoginMessage("", "");
			myPlayer = new Player();
			myPlayer.planeHeight = plane;
			playerCount = 1;
			npcCount = 0;
			loggedIn = true;
			isLoginScreen = false;
			// The region load comes last. Since loggedIn is now set, the game loop takes it up on
			// its next tick.
			startRegionLoad(worldX, worldY);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a timeout included, shows this one generic message.
			setLoginMessage("Error connecting to server.", "");
		}
	}

	private static int parseWorld() {
		try {
			return Integer.parseInt(loginWorld.trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private void setLoginMessage(String line1, String line2) {
		loginMessage1 = line1;
		loginMessage2 = line2;
	}

	/* Region loading */

	private int mapRegionX, mapRegionY;
	private int[] mapSquares, terrainFiles, objectFiles;
	private int spawnX, spawnY;

	/**
	 * Loads the 104x104-tile scene around a world tile: the map files of every 64x64 square it
	 * touches are requested, and MapLoader runs once they have all been answered.
	 */
	private void startRegionLoad(int worldX, int worldY) {
		// Regions are 8-tile chunks, and the scene is 13 of them (6 on each side), 104 tiles.
		// World x 3200 is region 400, so baseX = (400 - 6) * 8 = 3152 and the local spawn x is 48.
		mapRegionX = worldX >> 3;
		mapRegionY = worldY >> 3;
		baseX = (mapRegionX - 6) * 8;
		baseY = (mapRegionY - 6) * 8;
		spawnX = worldX - baseX;
		spawnY = worldY - baseY;
		// Each 64x64 square plays the track (sounds store) with its map key as id, if there is one.
		int song = (worldX >> 6) << 8 | (worldY >> 6);
		// The track is requested only when the square changes, so moving within one square does
		// not fetch it again.
		if (song != signlink.currentMidi) {
			signlink.currentMidi = song;
			onDemandFetcher.addRequest(2, song, true);
		}
		List<Integer> squares = new ArrayList<Integer>();
		// Squares are 8 regions wide, so the 13 regions touch 2 or 3 squares per axis: region 400
		// touches squares 49 and 50.
		for (int rx = (mapRegionX - 6) / 8; rx <= (mapRegionX + 6) / 8; rx++)
			for (int ry = (mapRegionY - 6) / 8; ry <= (mapRegionY + 6) / 8; ry++)
				squares.add(rx << 8 | ry);
		mapSquares = new int[squares.size()];
		terrainFiles = new int[mapSquares.length];
		objectFiles = new int[mapSquares.length];
		for (int i = 0; i < mapSquares.length; i++) {
			int key = mapSquares[i] = squares.get(i);
			// getMapFileId takes (kind, y, x): the low byte of the key is y.
			terrainFiles[i] = onDemandFetcher.getMapFileId(0, key & 0xff, key >> 8);
			objectFiles[i] = onDemandFetcher.getMapFileId(1, key & 0xff, key >> 8);
			// A square without that file is -1 and is never requested.
			if (terrainFiles[i] != -1)
				onDemandFetcher.addRequest(3, terrainFiles[i], true);
			if (objectFiles[i] != -1)
				onDemandFetcher.addRequest(3, objectFiles[i], true);
		}
		// A load in progress is cancelled, and processRegionLoading builds a new one from these
		// arrays.
		if (mapLoader != null)
			mapLoader.cancel();
		mapLoader = null;
		// Stage 1 waits for the files and builds the scene; stage 2 means the scene is ready.
		loadingStage = 1;
		processMapLoading = true;
	}

	private byte[] mapFile(int id) {
		// -1 is a square without that file; null also means the file is not stored yet.
		return id == -1 ? null : decompressors[4].get(id);
	}

	private void processRegionLoading() {
		if (loadingStage != 1)
			return;
		if (mapLoader == null) {
			byte[][] terrain = new byte[mapSquares.length][];
			byte[][] objects = new byte[mapSquares.length][];
			boolean all = true;
			for (int i = 0; i < mapSquares.length; i++) {
				terrain[i] = mapFile(terrainFiles[i]);
				objects[i] = mapFile(objectFiles[i]);
				// A listed file counts once it is in store 4.
				all &= (terrain[i] != null || terrainFiles[i] == -1) && (objects[i] != null || objectFiles[i] == -1);
			}
			// Files the server lacks never reach the store: once nothing is pending, they are empty.
			if (!all && onDemandFetcher.getPendingCount() > 0)
				return;
			mapLoader = new MapLoader(this);
			mapLoader.setData(false, false, false, terrain, objects, pixelHeightGroundArray, false, mapSquares, baseX,
					baseY, mapRegionX, mapRegionY, null, plane, false, false, byteGroundArray);
		}
		mapLoader.process();
		// The scene is applied only when MapLoader is done and every object has loaded; until then
		// process() runs again each tick.
		if (mapLoader.isFinished() && mapLoader.allObjectsLoaded()) {
			mapLoader.apply(this);
			mapLoader = null;
			// The player stands in the centre of the spawn tile: local 48 gives 48 * 128 + 64 =
			// 6208.
			myPlayer.x = spawnX * 128 + 64;
			myPlayer.y = spawnY * 128 + 64;
			loadingStage = 2;
			processMapLoading = false;
		}
	}

	/* The game */

	private int cameraYaw, cameraPitch = 192, cameraHeight;
	/** Where "Walk here" sends the player (scene fine coordinates); walkX -1 = standing. */
	private int walkX = -1, walkY;

	@Override
	public void processGameLoop() {
		loopCycle++;
		// needResize is set from another thread; the surface is rebuilt here at the start of a
		// tick.
		if (needResize && gameScreenProducer != null) {
			needResize = false;
			gameScreenProducer.init(clientWidth, clientHeight, false);
			Rasterizer.centerX = clientWidth / 2;
			Rasterizer.centerY = clientHeight / 2;
		}
		if (!loggedIn) {
			processLoginScreen();
			return;
		}
		processRegionLoading();
		if (loadingStage == 2 && objectManager != null)
			objectManager.managePlacements(this, worldController, clippings, true);
		processChatInput();
		RSInterface open = openInterfaceID == -1 ? null : RSInterface.interfaceCache[openInterfaceID];
		if (open != null) {
			interfacePlusX = (clientWidth - open.width) / 2 + interfaceExtraX;
			// The interface is centred over the area above the 165 px chat box, plus any drag
			// offset.
			interfacePlusY = (clientHeight - 165 - open.height) / 2 + interfaceExtraY;
		}
		processMenu();
		// Held delta-camera keys turn at a fixed rate; keyArray[1..4] (held arrows without the delta
		// camera, and middle-button drags) turn by their strength, which fades each tick.
		int turn = (deltaCameraKeys[1] ? 24 : 0) - (deltaCameraKeys[2] ? 24 : 0) + ((keyArray[1] - keyArray[2]) >> 1);
		int tilt = (deltaCameraKeys[3] ? 8 : 0) - (deltaCameraKeys[4] ? 8 : 0) + ((keyArray[3] - keyArray[4]) >> 2);
		if (renderingWorldMap) {
			// On the world map the same keys pan it, and the wheel zooms. RSApplet adds left drags
			// to worldMapExtraX/Y against the drag; the map's y grows southwards, hence the sign.
			minimapLoader.mouseMove(worldMapExtraX - turn, tilt * 3 - worldMapExtraY);
			worldMapExtraX = worldMapExtraY = 0;
			minimapLoader.setZoom(globalScrollChange);
			minimapLoader.process();
		} else {
			// Yaw wraps within 0..2047 (one full turn), pitch stays within 128..383 and zoom
			// within 300..1800.
			cameraYaw = (cameraYaw + turn) & 2047;
			cameraPitch = Math.max(128, Math.min(383, cameraPitch + tilt));
			cameraZoom = Math.max(300, Math.min(1800, cameraZoom + globalScrollChange));
		}
		// Wheel movement is used up every tick, whichever view took it.
		globalScrollChange = 0;
		// Each tick a quarter of the strength fades away, and 1 fades straight to 0 since 1 * 3 /
		// 4 = 0.
		for (int k = 1; k <= 4; k++)
			keyArray[k] = keyArray[k] * 3 / 4;
		yCameraCurve = cameraYaw;
		if (walkX >= 0 && loadingStage == 2) {
			// The player moves at most 4 fine units per axis per tick, so the axes can finish at
			// different ticks. Walking stops once both match.
			myPlayer.x += Math.max(-4, Math.min(4, walkX - myPlayer.x));
			myPlayer.y += Math.max(-4, Math.min(4, walkY - myPlayer.y));
			if (myPlayer.x == walkX && myPlayer.y == walkY)
				walkX = -1;
		}
	}

	/**
	 * Puts the camera cameraZoom units from the player, looking at it along yaw and pitch, and
	 * walks the scene for the GL renderers.
	 */
	private void renderScene() {
		int px = myPlayer.x, py = myPlayer.y;
		int tileX = px >> 7, tileY = py >> 7;
		// The tile is clamped to 0..104 so a player off the scene edge still reads a height.
		int ground = pixelHeightGroundArray[plane][Math.min(104, Math.max(0, tileX))][Math.min(104, Math.max(0, tileY))];
		int focusHeight = ground - 50;
		int sinP = Rasterizer.SINE[cameraPitch], cosP = Rasterizer.COSINE[cameraPitch];
		int sinY = Rasterizer.SINE[cameraYaw], cosY = Rasterizer.COSINE[cameraYaw];
		// SINE and COSINE are scaled by 65536, hence >> 16. Zoom 900 at a pitch with cosine 0.5
		// puts the camera 450 units away across the ground.
		int horizontal = cameraZoom * cosP >> 16;
		xCameraPos = px + (horizontal * sinY >> 16);
		yCameraPos = py - (horizontal * cosY >> 16);
		cameraHeight = focusHeight - (cameraZoom * sinP >> 16);
		worldController.render(xCameraPos, yCameraPos, cameraHeight, cameraYaw, cameraPitch, plane, tileX, tileY);
	}

	/**
	 * The scene tile whose centre the last frame's camera projects nearest to a screen point (the
	 * GL projection: focal length 1024), as x << 8 | y; -1 when none lies within 80 px.
	 */
	private int tileAt(int mx, int my) {
		int sinP = Rasterizer.SINE[cameraPitch], cosP = Rasterizer.COSINE[cameraPitch];
		int sinY = Rasterizer.SINE[cameraYaw], cosY = Rasterizer.COSINE[cameraYaw];
		int[][] h = pixelHeightGroundArray[plane];
		int best = -1, bestDist = 80 * 80;
		int px = myPlayer.x >> 7, py = myPlayer.y >> 7;
		// Only tiles within 25 of the player are tested.
		for (int x = Math.max(0, px - 25); x < Math.min(104, px + 26); x++) {
			for (int y = Math.max(0, py - 25); y < Math.min(104, py + 26); y++) {
				int dx = x * 128 + 64 - xCameraPos, dy = y * 128 + 64 - yCameraPos;
				// A tile's height is the mean of its four corners, which is why the height array
				// is 105 wide.
				int dz = ((h[x][y] + h[x + 1][y] + h[x][y + 1] + h[x + 1][y + 1]) >> 2) - cameraHeight;
				int ahead = (dy * cosY - dx * sinY) >> 16;
				int vx = (dx * cosY + dy * sinY) >> 16;
				int vy = (dz * cosP - ahead * sinP) >> 16;
				int vz = (ahead * cosP + dz * sinP) >> 16;
				// Points less than 50 units in front of the camera are skipped, which also avoids
				// dividing by zero or a negative depth.
				if (vz < 50)
					continue;
				int sx = Rasterizer.centerX + vx * 1024 / vz - mx, sy = Rasterizer.centerY + vy * 1024 / vz - my;
				// A square test comes first, then the squared distance must beat the best so far,
				// which starts at 80 * 80.
				if (Math.abs(sx) < 80 && Math.abs(sy) < 80 && sx * sx + sy * sy < bestDist) {
					bestDist = sx * sx + sy * sy;
					best = x << 8 | y;
				}
			}
		}
		return best;
	}

	/** Object ids sit in bits 14-28 and 60-62 of a scene uid (ObjectManager). */
	private static int objectId(long uid) {
		// 15 bits come from 14-28 and 3 more from 60-62 sit above them, so ids run up to 2^18 - 1.
		return (int) (uid >> 14 & 0x7FFF) | (int) (uid >> 60 & 7) << 15;
	}

	/** The first object on a scene tile: a solid object, else a wall, else a ground decoration. */
	private ObjectDef objectAt(int x, int y) {
		if (x < 0 || y < 0 || x >= 104 || y >= 104)
			return null;
		Ground g = worldController.groundArray[plane][x][y];
		if (g == null)
			return null;
		long uid = g.solidObjectCount > 0 ? g.solidObjects[0].uid
				: g.wallObj != null ? g.wallObj.uid1 : g.groundDecor != null ? g.groundDecor.uid : -1;
		return uid == -1 ? null : ObjectDef.forID(objectId(uid));
	}

	@Override
	public void processDrawing() {
		if (gameScreenProducer == null)
			return;
		// The flag covers the drawing only; it is cleared before drawGraphics hands the frame
		// over.
		frameInProgress = true;
		gameScreenProducer.initDrawingArea();
		if (!loggedIn) {
			drawLoginScreen();
		} else {
			// Cleared to 0, which the bridge shows as see-through; a filled rectangle would also be
			// queued as an opaque quad over the GL world.
			int[] pixels = gameScreenProducer.pixels();
			if (pixels != null)
				Arrays.fill(pixels, 0);
			if (renderingWorldMap) {
				DrawingArea.fillRectangle(clientHeight, 0, 0, 0, clientWidth);
				minimapLoader.render();
			} else if (loadingStage == 2)
				renderScene();
			else
				b12Text.drawCenteredText(0xffffff, clientWidth / 2, "Loading - please wait.", clientHeight / 2, true);
			if (openInterfaceID != -1) {
				drawInterface(RSInterface.interfaceCache[openInterfaceID], interfacePlusX, interfacePlusY);
				RSInterface button = buttonAt(mouseX, mouseY);
				if (button != null && !menuOpen)
					Tooltip.add(button.tooltip, mouseX, mouseY);
			}
			drawTabArea();
			drawChatArea();
			// The text rises as the timer runs down: y = 40 + timer / 50.
			for (ExpGain drop : expDrops)
				b12Text.drawCenteredText(0xffffff, clientWidth - 110, "+" + drop.xps + " " + SKILL_NAMES[drop.skill] + " xp",
						40 + drop.timer / 50, true);
		}
		List<HoverBox> boxes = hoverBoxesAdd;
		// The list is swapped before rendering, so boxes added while these render show in the next
		// frame.
		hoverBoxesAdd = new ArrayList<HoverBox>();
		for (HoverBox box : boxes)
			box.render(true, this);
		if (menuOpen)
			drawMenu();
		Tooltip.drainAndRender(p12Text, null);
		frameInProgress = false;
		// The frame is handed over only once it is complete.
		gameScreenProducer.drawGraphics(0, 0);
	}

	@Override
	public void cleanUpForQuit() {
		cleanedforQuit = true;
		EventManager.shutdown();
		signlink.endMidi();
		signlink.nullLoader();
		try {
			if (gameSocket != null)
				gameSocket.close();
		} catch (IOException ignored) {
		}
		saveSettings();
	}

	/* Input hooks */

	public void deltaCameraKeyPressed(int slot) {
		deltaCameraKeys[slot] = true;
	}

	public void deltaCameraKeyReleased(int slot) {
		deltaCameraKeys[slot] = false;
	}

	/** Left drags turn the camera only on touch platforms. */
	public boolean shouldAndroidUseLeftDrag(int x, int y) {
		return false;
	}

	/** 2 while the login box takes text, 0 otherwise. */
	public int getLoginScreenState() {
		return loadingDone && !loggedIn ? 2 : 0;
	}

	/** A click on the chat area focuses its input (the soft keyboard follows it on touch platforms). */
	public boolean isNormalChatInputFocused() {
		return loggedIn && chatFocused;
	}

	public void clearNormalChatInputFocus() {
		chatFocused = false;
	}

	/** The text the soft keyboard edits: the open prompt's, else the chat line's. */
	public String getActiveSoftKeyboardText() {
		return messagePromptRaised ? promptInput : chatInput;
	}

	/** The soft keyboard's text replaces the active input and is entered. */
	public void submitSoftKeyboardText(String text) {
		if (loggedIn)
			submitInput(text == null ? "" : text);
	}

	/* Chat */

	private static final int CHAT_LINES = 100;
	/** Newest first; type 0 game message, 2 public chat, 3 private message received, 6 sent. */
	private final String[] chatMessages = new String[CHAT_LINES], chatNames = new String[CHAT_LINES];
	private final int[] chatTypes = new int[CHAT_LINES];
	private String chatInput = "";
	private boolean chatFocused;

	public void pushMessage(String message) {
		pushMessage(message, 0, "");
	}

	public void pushMessage(String message, int type, String name) {
		System.out.println("[Chat] " + (name == null || name.isEmpty() ? "" : name + ": ") + message);
		// The three arrays shift together under one lock, so drawChatArea never pairs one line's
		// text with another line's name. The oldest line falls off.
		synchronized (chatMessages) {
			System.arraycopy(chatMessages, 0, chatMessages, 1, CHAT_LINES - 1);
			System.arraycopy(chatNames, 0, chatNames, 1, CHAT_LINES - 1);
			System.arraycopy(chatTypes, 0, chatTypes, 1, CHAT_LINES - 1);
			chatMessages[0] = message;
			chatNames[0] = name;
			chatTypes[0] = type;
		}
		// RSApplet's reply key (Tab or Ctrl) answers the last private message.
		if (type == 3)
			lastPm = name;
	}

	/** Typed characters go to the open prompt (RSApplet raises it) or to the chat line. */
	private void processChatInput() {
		for (int key; (key = readChar()) != -1;) {
			// The target is chosen for each key, so after an Enter closes a prompt the following
			// keys go to the chat line.
			String text = messagePromptRaised ? promptInput : chatInput;
			if (key == 10) {
				submitInput(text);
				continue;
			}
			// Chat and prompt lines hold at most 80 printable ASCII characters.
			if (key == 8 && !text.isEmpty())
				text = text.substring(0, text.length() - 1);
			else if (key >= 32 && key < 127 && text.length() < 80)
				text += (char) key;
			if (messagePromptRaised)
				promptInput = text;
			else
				chatInput = text;
		}
	}

	/**
	 * Enter: a prompt with friendsListAction 3 sends a private message to promptInputMessage (the
	 * name RSApplet puts there); a chat line starting with "::" is a command, any other non-empty
	 * line the player's own public message.
	 */
	private void submitInput(String text) {
		text = text.trim();
		if (messagePromptRaised) {
			messagePromptRaised = false;
			promptInput = "";
			// Only action 3 sends the text; any other prompt closes and drops it.
			if (friendsListAction == 3 && !text.isEmpty())
				pushMessage(text, 6, promptInputMessage);
			return;
		}
		chatInput = "";
		// Commands are case-insensitive: "::MAP" works like "::map".
		if (text.startsWith("::"))
			command(text.substring(2).trim().toLowerCase());
		else if (!text.isEmpty())
			pushMessage(text, 2, loginUser);
	}

	/**
	 * ::map opens or closes the world map, ::dumpmap runs its dump mode, ::keys the key bindings, ::dev the
	 * developer entries, ::models the platform's model import (pendingDevTools).
	 */
	private void command(String cmd) {
		if (cmd.equals("map") || cmd.equals("dumpmap")) {
			// minimapLoader is also set in dump mode, where nothing is drawn, so the same commands
			// close either mode. Opening needs a ready scene.
			if (minimapLoader != null)
				closeWorldMap();
			else if (loadingStage == 2)
				openWorldMap(cmd.equals("dumpmap"));
		} else if (cmd.equals("keys")) {
			openInterfaceID = openInterfaceID == KeyBindingRegistry.PANEL_ID ? -1 : KeyBindingRegistry.PANEL_ID;
		} else if (cmd.equals("dev")) {
			showDeveloperInfos = !showDeveloperInfos;
		} else if (cmd.equals("models") && pendingDevTools != null) {
			pendingDevTools.importModels(this);
		}
	}

	private void drawChatArea() {
		int top = clientHeight - 165;
		DrawingArea.drawAlphaBox(0, top, 519, 165, 0, 128);
		synchronized (chatMessages) {
			// Up to the 8 newest lines are drawn, 15 px apart with the newest at the bottom; an
			// empty slot ends the list.
			for (int i = 0; i < 8 && chatMessages[i] != null; i++)
				p12Text.drawLeftAlignedText(true, 6, 0xffffff, chatLine(i), top + 125 - i * 15);
		}
		DrawingArea.fillRectangle(1, top + 136, 0, 0x807660, 519);
		String line = loginUser + ": @cya@" + chatInput + "*";
		if (messagePromptRaised)
			line = (friendsListAction == 3 ? "Enter message to send to " + promptInputMessage : promptInputMessage)
					+ ": @cya@" + promptInput + "*";
		p12Text.drawLeftAlignedText(true, 6, 0xffffff, line, top + 155);
	}

	private String chatLine(int i) {
		switch (chatTypes[i]) {
			case 2:
				return chatNames[i] + ": @cya@" + chatMessages[i];
			case 3:
				return "From " + chatNames[i] + ": @yel@" + chatMessages[i];
			case 6:
				return "To " + chatNames[i] + ": @yel@" + chatMessages[i];
			default:
				return chatMessages[i];
		}
	}

	/** The open tab (RSApplet switches tabID by the bound keys); 14 and up = none. */
	private void drawTabArea() {
		if (tabID < 0 || tabID >= KeyBindingRegistry.ACTION_COUNT)
			return;
		int x = clientWidth - 210, y = clientHeight - 40;
		DrawingArea.drawAlphaBox(x, y, 204, 34, 0, 128);
		b12Text.drawCenteredText(0xff981f, x + 102, KeyBindingRegistry.LABELS[tabID], y + 22, true);
	}

	/* Interfaces */

	/** A parent widget on a dark backdrop with its text children (type 4). */
	private void drawInterface(RSInterface rsi, int x, int y) {
		DrawingArea.fillRectangle(rsi.height, y, x, 0x3e3529, rsi.width);
		DrawingArea.fillPixels(x, rsi.width, rsi.height, 0, y);
		for (int i = 0; i < rsi.children.length; i++) {
			RSInterface child = RSInterface.interfaceCache[rsi.children[i]];
			if (child == null || child.type != 4)
				continue;
			if (child.centerText)
				child.textDrawingAreas.drawCenteredText(child.textColor, x + rsi.childX[i] + child.width / 2, child.message,
						y + rsi.childY[i] + 12, child.textShadow);
			else
				child.textDrawingAreas.drawLeftAlignedText(child.textShadow, x + rsi.childX[i], child.textColor, child.message,
						y + rsi.childY[i] + 12);
		}
	}

	/** The button (atActionType 1) of the open interface under a point, or null. */
	private RSInterface buttonAt(int x, int y) {
		RSInterface rsi = openInterfaceID == -1 ? null : RSInterface.interfaceCache[openInterfaceID];
		if (rsi == null)
			return null;
		for (int i = 0; i < rsi.children.length; i++) {
			RSInterface child = RSInterface.interfaceCache[rsi.children[i]];
			if (child != null && child.atActionType == 1
					&& inside(x, y, interfacePlusX + rsi.childX[i], interfacePlusY + rsi.childY[i], child.width, child.height))
				return child;
		}
		return null;
	}

	private void buttonClicked(int id) {
		// Ids ROW_ID_BASE .. ROW_ID_BASE + ACTION_COUNT - 1 are the binding rows, each starting
		// capture for its own action.
		if (id >= KeyBindingRegistry.ROW_ID_BASE && id < KeyBindingRegistry.ROW_ID_BASE + KeyBindingRegistry.ACTION_COUNT)
			KeyBindingRegistry.beginCapture(this, id - KeyBindingRegistry.ROW_ID_BASE);
		else if (id == KeyBindingRegistry.RESTORE_ID)
			KeyBindingRegistry.resetAndRefresh(this);
	}

	/* Right-click menu */

	private static final int ACTION_WALK = 516, ACTION_EXAMINE = 1226, ACTION_OBJECT = 502, ACTION_BUTTON = 315,
			ACTION_TELEPORT = 515, ACTION_CANCEL = 1107;
	private int menuActionRow;
	private final String[] menuActionName = new String[50];
	private final int[] menuActionID = new int[50], menuActionCmd1 = new int[50], menuActionCmd2 = new int[50];
	private boolean menuOpen;
	private int menuX, menuY, menuWidth, menuHeight;

	public void addToRightclickMenu(String option, int action, int worldX, int worldY) {
		// Entries past the 50th are dropped.
		if (menuActionRow < menuActionName.length) {
			menuActionName[menuActionRow] = option;
			menuActionID[menuActionRow] = action;
			menuActionCmd1[menuActionRow] = worldX;
			menuActionCmd2[menuActionRow] = worldY;
			menuActionRow++;
		}
	}

	/**
	 * A right click lists what lies under the pointer (ending in Cancel); a left click does the first
	 * entry at once. An open menu acts on the clicked entry, or closes when the pointer leaves it.
	 */
	private void processMenu() {
		if (menuOpen) {
			if (saveClickMode != 0) {
				menuOpen = false;
				// Rows start 20 px below the top, under the title, and are 15 px each: a click 47
				// px down is row 1. The menuY + 20 check is needed because a click in the title
				// gives a negative offset that divides to row 0.
				int row = (saveClickY - menuY - 20) / 15;
				if (saveClickX >= menuX && saveClickX < menuX + menuWidth && saveClickY >= menuY + 20 && row < menuActionRow)
					doAction(row);
			} else if (!inside(mouseX, mouseY, menuX - 10, menuY - 10, menuWidth + 20, menuHeight + 20)) {
				menuOpen = false;
			}
			return;
		}
		if (saveClickMode == 0)
			return;
		int x = saveClickX, y = saveClickY;
		// A click on the chat box only focuses it and never builds a menu.
		if (!renderingWorldMap && x < 519 && y >= clientHeight - 165) {
			chatFocused = true;
			return;
		}
		// The menu is rebuilt from nothing on every click.
		menuActionRow = 0;
		buildMenu(x, y, saveClickMode == 2);
		if (saveClickMode == 2) {
			addToRightclickMenu("Cancel", ACTION_CANCEL, 0, 0);
			menuWidth = b12Text.getTextWidth("Choose Option");
			for (int i = 0; i < menuActionRow; i++)
				menuWidth = Math.max(menuWidth, b12Text.getTextWidth(menuActionName[i]));
			menuWidth += 8;
			menuHeight = 22 + menuActionRow * 15;
			// The menu is centred on the pointer and kept on screen.
			menuX = Math.max(0, Math.min(x - menuWidth / 2, clientWidth - menuWidth));
			menuY = Math.max(0, Math.min(y, clientHeight - menuHeight));
			menuOpen = true;
		} else if (menuActionRow > 0) {
			// A left click does the first entry: the object's action when there is one, else Walk
			// here.
			doAction(0);
		}
	}

	private void buildMenu(int x, int y, boolean right) {
		if (renderingWorldMap) {
			minimapLoader.click(x, y, right ? 2 : 0);
			return;
		}
		RSInterface open = openInterfaceID == -1 ? null : RSInterface.interfaceCache[openInterfaceID];
		// A click on an open interface never reaches the world behind it, even when it misses
		// every button.
		if (open != null && inside(x, y, interfacePlusX, interfacePlusY, open.width, open.height)) {
			RSInterface button = buttonAt(x, y);
			if (button != null)
				addToRightclickMenu(button.tooltip, ACTION_BUTTON, button.id, 0);
			return;
		}
		int tile = loadingStage == 2 ? tileAt(x, y) : -1;
		if (tile == -1)
			return;
		int tx = tile >> 8, ty = tile & 0xff;
		ObjectDef def = objectAt(tx, ty);
		// Entries carry world coordinates; doAction turns them back into scene tiles.
		if (def != null && def.actions != null && def.actions[0] != null)
			addToRightclickMenu(def.actions[0] + " @cya@" + def.name, ACTION_OBJECT, baseX + tx, baseY + ty);
		addToRightclickMenu("Walk here", ACTION_WALK, baseX + tx, baseY + ty);
		if (def != null && def.description != null)
			addToRightclickMenu("Examine @cya@" + def.name, ACTION_EXAMINE, baseX + tx, baseY + ty);
	}

	private void doAction(int row) {
		int action = menuActionID[row], a = menuActionCmd1[row], b = menuActionCmd2[row];
		if (action == ACTION_WALK) {
			// Walking closes the open interface.
			openInterfaceID = -1;
			// The target is the tile's centre in fine units: local 10 gives 10 * 128 + 64 = 1344.
			walkX = (a - baseX) * 128 + 64;
			walkY = (b - baseY) * 128 + 64;
		} else if (action == ACTION_EXAMINE) {
			ObjectDef def = objectAt(a - baseX, b - baseY);
			if (def != null && def.description != null)
				pushMessage(new String(def.description, StandardCharsets.ISO_8859_1));
		} else if (action == ACTION_OBJECT) {
			ObjectDef def = objectAt(a - baseX, b - baseY);
			// The action must match SKILL_ACTIONS exactly, and its index is the skill: "Chop down"
			// is 0, "Mine" is 1.
			int skill = def == null || def.actions == null ? -1 : Arrays.asList(SKILL_ACTIONS).indexOf(def.actions[0]);
			if (skill >= 0)
				gainExperience(skill, 25);
		} else if (action == ACTION_BUTTON) {
			buttonClicked(a);
		} else if (action == ACTION_TELEPORT) {
			// The world map's teleport: the scene is loaded again around that tile.
			closeWorldMap();
			walkX = -1;
			startRegionLoad(a, b);
		}
	}

	private void drawMenu() {
		DrawingArea.fillRectangle(menuHeight, menuY, menuX, 0x5d5447, menuWidth);
		DrawingArea.fillRectangle(menuHeight - 19, menuY + 18, menuX + 1, 0, menuWidth - 2);
		b12Text.drawLeftAlignedText(true, menuX + 3, 0xc6b895, "Choose Option", menuY + 14);
		for (int i = 0; i < menuActionRow; i++) {
			boolean hover = inside(mouseX, mouseY, menuX, menuY + 20 + i * 15, menuWidth, 15);
			b12Text.drawLeftAlignedText(true, menuX + 3, hover ? 0xffff00 : 0xffffff, menuActionName[i], menuY + 31 + i * 15);
		}
	}

	/* Experience */

	/**
	 * Nothing in the game data grants experience but the objects' first actions, so these do: the
	 * skill is the one the action names, 25 xp a time.
	 */
	private static final String[] SKILL_NAMES = { "Woodcutting", "Mining" }, SKILL_ACTIONS = { "Chop down", "Mine" };
	private static final int DROP_TICK = 50;
	private final int[] skillExperience = new int[SKILL_NAMES.length];
	private final List<ExpGain> expDrops = new CopyOnWriteArrayList<ExpGain>();

	/**
	 * An XP drop: "+xp" rises for ExpGain.maxTimer ms, counted down by the EventManager, beside a
	 * hover box with the skill's total that fades over the same time.
	 */
	private void gainExperience(int skill, int xp) {
		skillExperience[skill] += xp;
		final ExpGain drop = new ExpGain(skill, xp);
		expDrops.add(drop);
		EventManager.getSingleton().addEvent(container -> {
			// Each 50 ms event takes 50 off the timer and removes the drop at 0. The
			// CopyOnWriteArrayList lets processDrawing iterate while this removes.
			if ((drop.timer -= DROP_TICK) <= 0) {
				expDrops.remove(drop);
				container.stop();
			}
		}, DROP_TICK);
		// The hover box lasts ExpGain.maxTimer, the same as the rising text.
		hoverBoxesAdd.add(new SimpleHoverBox(clientWidth - 200, 130, SKILL_NAMES[skill] + " exp: " + skillExperience[skill],
				ExpGain.maxTimer));
	}

	/* World map */

	private void openWorldMap(boolean dumper) {
		minimapLoader = dumper ? new MinimapLoader(this, true) : new MinimapLoader(this);
		// Dump mode creates a MinimapLoader but does not show it.
		renderingWorldMap = !dumper;
		worldMapExtraX = worldMapExtraY = 0;
	}

	private void closeWorldMap() {
		MinimapLoader loader = minimapLoader;
		renderingWorldMap = false;
		minimapLoader = null;
		if (loader == null)
			return;
		loader.close();
		// This spins on the calling thread until destroy() reports done.
		while (!loader.destroy())
			;
	}

	public void loadCustomMapObjects() {
	}

	/**
	 * The walls of one world-map tile (4 x 4 px, rows from the north, MinimapPart's layout): a line
	 * on each walled side, rgb2 for walls with actions (doors), rgb1 for the rest; a pillar (type 3)
	 * is one pixel in its corner.
	 */
	public void drawMinimapExtras(WorldController wc, int[] pixels, int y, int rgb1, int x, int rgb2, int plane,
			int stride, boolean flag) {
		Ground g = wc.groundArray[plane][x][y];
		if (g == null || g.wallObj == null)
			return;
		// The low 5 bits of flags are the wall type and bits 6-7 the side.
		int type = g.wallObj.flags & 0x1f, side = g.wallObj.flags >> 6 & 3;
		ObjectDef def = ObjectDef.forID(objectId(g.wallObj.uid1));
		int rgb = def != null && def.actions != null ? rgb2 : rgb1;
		// Tiles start 48 px in from the top and left, 4 px each, with y flipped so north is up:
		// tile (0, 103) is at (48, 48) and tile (0, 0) at (48, 460).
		int off = 48 * stride + 48 + x * 4 + (103 - y) * 4 * stride;
		if (type == 0 || type == 2) {
			wallLine(pixels, off, stride, side, rgb);
			// Type 2 adds a second line on the next side in 0-3 order, wrapping from south back to
			// west.
			if (type == 2)
				wallLine(pixels, off, stride, (side + 1) & 3, rgb);
		} else if (type == 3) {
			// A pillar is the corner pixel clockwise from its side: 0 north-west, 1 north-east, 2
			// south-east, 3 south-west.
			pixels[off + (side == 1 || side == 2 ? 3 : 0) + (side >= 2 ? 3 * stride : 0)] = rgb;
		}
	}

	/** Side 0 west, 1 north, 2 east, 3 south. */
	private static void wallLine(int[] pixels, int off, int stride, int side, int rgb) {
		// West is column 0, north row 0, east column 3 and south row 3 of the 4 x 4 block.
		for (int i = 0; i < 4; i++)
			pixels[off + (side == 0 ? i * stride : side == 1 ? i : side == 2 ? 3 + i * stride : 3 * stride + i)] = rgb;
	}
}
