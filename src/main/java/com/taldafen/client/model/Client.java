package com.taldafen.client.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.taldafen.client.DesktopDevTools;
import com.taldafen.client.signlink;
import com.taldafen.client.io.Decompressor;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.boxes.HoverBox;
import com.taldafen.client.model.entity.Player;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.util.map.MapLoader;
import com.taldafen.client.util.minimap.MinimapLoader;
import com.taldafen.client.view.RSApplet;
import com.taldafen.client.view.TextDrawingArea;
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
	public static volatile boolean frameInProgress;
	public static volatile int latestLoadingPercent;
	public static volatile String latestLoadingText = "";
	public static DesktopDevTools pendingDevTools;
	public static Client instance;

	/* World */
	public static WorldController worldController;
	public static ObjectManager objectManager;
	/** Non-null while a region load is in progress. */
	public static MapLoader mapLoader;
	public static Player myPlayer;
	public static int baseX, baseY, baseDX, baseDY, baseOffsetX, baseOffsetY, plane, loopCycle, loadingStage;
	public static int playerCount, npcCount, cameraZoom = 600, roofCutTileX = -1, roofCutTileY = -1;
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
		for (int i = 0; i < 32; i++)
			bitMasks[i] = (int) ((1L << (i + 1)) - 1);
	}

	public GraphicsBuffer gameScreenProducer;
	public TextDrawingArea p11Text, p12Text, b12Text, q8Text;
	public volatile boolean cleanedforQuit, needResize;
	public int tabID = 3, oldtabID = 3, openInterfaceID = -1, interfacePlusX, interfacePlusY, interfaceExtraX,
			interfaceExtraY, worldMapExtraX, worldMapExtraY, inputDialogState, friendsCount, friendsListAction,
			lastLoadPercentage2;
	public boolean needDrawTabArea, tabAreaAltered, messagePromptRaised, renderingWorldMap;
	public String lastPm, promptInput = "", promptInputMessage = "", lastLoadText2 = "";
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
	public final Decompressor[] decompressors = new Decompressor[6];

	private volatile boolean loadingDone;
	private final boolean[] deltaCameraKeys = new boolean[5];

	public Client() {
		instance = this;
	}

	/* Start-up */

	/** Copies everything printed to System.out and System.err into client.log beside the cache folder. */
	public static void installLogSink() {
		try {
			File dir = new File(signlink.findrawcachedir());
			dir.mkdirs();
			final OutputStream log = new FileOutputStream(new File(dir, "client.log"));
			System.setOut(new PrintStream(new Tee(System.out, log), true));
			System.setErr(new PrintStream(new Tee(System.err, log), true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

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
		shadowSetting = intSetting(p, "shadows", shadowSetting, 0, 4);
		useShadows = shadowSetting > 0;
		shadowMapResolution = intSetting(p, "shadowMapResolution", shadowMapResolution, 0, 8192);
		waterReflectionQuality = intSetting(p, "waterReflections", waterReflectionQuality, 0, 4);
		lightQuality = intSetting(p, "lightQuality", lightQuality, 0, 4);
		useFog = intSetting(p, "fog", useFog ? 1 : 0, 0, 1) == 1;
		roofsOff = intSetting(p, "roofsOff", roofsOff ? 1 : 0, 0, 1) == 1;
		removeCloseRoofsOnly = intSetting(p, "removeCloseRoofsOnly", removeCloseRoofsOnly ? 1 : 0, 0, 1) == 1;
		useAnimatedTextures = intSetting(p, "animatedTextures", useAnimatedTextures ? 1 : 0, 0, 1) == 1;
		try {
			userUiScale = Float.parseFloat(p.getProperty("uiScale", "0"));
		} catch (NumberFormatException e) {
			userUiScale = 0f;
		}
	}

	/** The user's UI scale from the settings file; 0 keeps the platform default. */
	private static float userUiScale;

	private static int intSetting(Properties p, String key, int def, int min, int max) {
		try {
			int v = Integer.parseInt(p.getProperty(key, Integer.toString(def)).trim());
			return v < min ? min : v > max ? max : v;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Applies the settings that need the window to exist (UiScale is anchored by then). */
	public static void applySettings() {
		if (userUiScale > 0f)
			UiScale.setUserScale(userUiScale);
	}

	/** Writes the current settings back to the settings file. */
	private static void saveSettings() {
		Properties p = new Properties();
		p.setProperty("shadows", Integer.toString(useShadows ? shadowSetting : 0));
		p.setProperty("shadowMapResolution", Integer.toString(shadowMapResolution));
		p.setProperty("waterReflections", Integer.toString(waterReflectionQuality));
		p.setProperty("lightQuality", Integer.toString(lightQuality));
		p.setProperty("fog", useFog ? "1" : "0");
		p.setProperty("roofsOff", roofsOff ? "1" : "0");
		p.setProperty("removeCloseRoofsOnly", removeCloseRoofsOnly ? "1" : "0");
		p.setProperty("animatedTextures", useAnimatedTextures ? "1" : "0");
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

	public static void finishObjectDump() {
		System.out.println("[Client] object dump finished");
	}

	/** Base-37 name encoding: a-z are 1-26, 0-9 are 27-36, anything else 0; at most 12 characters. */
	public static long stringToLong(String s) {
		long l = 0L;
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
			points += Math.floor(lvl + 300.0 * Math.pow(2.0, lvl / 7.0));
			output = points / 4;
		}
		return output;
	}

	public int getLevelForXP(int exp) {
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
		latestLoadingPercent = percent;
		latestLoadingText = text;
		System.out.println("[Client] loading " + percent + "% " + text);
	}

	@Override
	public boolean loadGameData() {
		drawLoadingText(0, "Starting up");
		gameScreenProducer = new ProducingGraphicsBuffer();
		gameScreenProducer.init(clientWidth, clientHeight, false);
		loadingDone = true;
		return true;
	}

	@Override
	public void processGameLoop() {
		loopCycle++;
		if (needResize) {
			needResize = false;
			gameScreenProducer.init(clientWidth, clientHeight, false);
		}
	}

	@Override
	public void processDrawing() {
		if (gameScreenProducer == null)
			return;
		frameInProgress = true;
		List<HoverBox> boxes = hoverBoxesAdd;
		hoverBoxesAdd = new ArrayList<HoverBox>();
		for (HoverBox box : boxes)
			box.render(false, this);
		frameInProgress = false;
		gameScreenProducer.drawGraphics(0, 0);
	}

	@Override
	public void cleanUpForQuit() {
		cleanedforQuit = true;
		signlink.nullLoader();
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

	public int getLoginScreenState() {
		return loginScreenState;
	}

	private int loginScreenState;

	public boolean isNormalChatInputFocused() {
		return false;
	}

	public void clearNormalChatInputFocus() {
	}

	public String getActiveSoftKeyboardText() {
		return "";
	}

	public void submitSoftKeyboardText(String text) {
	}

	/* Chat and menu */

	public void pushMessage(String message) {
		pushMessage(message, 0, "");
	}

	public void pushMessage(String message, int type, String name) {
		System.out.println("[Chat] " + (name == null || name.isEmpty() ? "" : name + ": ") + message);
	}

	public void addToRightclickMenu(String option, int action, int worldX, int worldY) {
	}

	public void loadCustomMapObjects() {
	}

	public void drawMinimapExtras(WorldController wc, int[] pixels, int y, int rgb1, int x, int rgb2, int plane,
			int stride, boolean flag) {
	}
}
