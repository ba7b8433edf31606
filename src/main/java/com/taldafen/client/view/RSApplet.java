/*
 * Runs the client on its own thread: run() loads game data with retries (software path only),
 * seeds the frame-time ring, then loops rendering while keepGoing holds. Input callbacks (mouse,
 * key) write into shared fields: a latched click, the held-key table keyArray and the 128-slot
 * character ring charQueue. Each game tick, tickInputAndGameLoop copies the click into the save
 * fields, calls processGameLoop, then drops unread characters. The code casts this to Client
 * throughout, so it only works as a Client instance; the hook methods are empty in this class.
 */
package com.taldafen.client.view;

import java.awt.event.KeyEvent;

import com.taldafen.client.XyrenGdxBridge;
import com.taldafen.client.XyrenInputProcessor;
import com.taldafen.client.input.KeyBindingRegistry;
import com.taldafen.client.model.Client;
import com.taldafen.client.util.extra.AntiKeylog;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class RSApplet implements Runnable {
	private int availableProcessors = Runtime.getRuntime().availableProcessors();

	private boolean isApplet = false;

	private long lastRender = 0;
	private double processGame = 0;
	private double sleep = 0;

	private long lastFPS = 0;
	private int fpsCounter = 0;

	private long lastProcessGame = System.nanoTime();

	/**
	 * Timestamp of the last tick batch; processRendering runs ticks only when at least 15 ms have
	 * passed since it.
	 */
	private long lastLoop = System.currentTimeMillis();

	// Frame pacing state for the software renderer
	int timeIndex = 0;
	/**
	 * Ticks owed per frame in 1/256 units: 256 means one game tick per rendered frame, 128 means
	 * two.
	 */
	int frameRatio = 256;
	int sleepAdjust = 1;
	/**
	 * Carries the fractional tick remainder between frames, kept below 256 by masking.
	 */
	int tickAccumulator = 0;
	int interruptCount = 0;

	public long lastDrag = 0;
	public long dragStop = 0;
	/**
	 * Button of the last press; 2 switches dragging into camera-key emulation.
	 */
	private int buttonType = 0;

	// Drag tracking
	private int lastDragX = 0;
	private int lastDragY = 0;
	public int globalZoomChange = 0;
	public int globalScrollChange = 0;
	public int globalScrollChange2 = 0;
	public boolean mouseCameraMove = false;

	/* FPS */
	public int fps = 1;
	public int lastFps = 1;
	/* / FPS */

	public static final int LOADING_BAR_COLOR = 0x1e90ff;

	/**
	 * Frames left before exit(); exit() sets -2 so the countdown never restarts.
	 */
	protected int exitValue;

	/**
	 * Stores the size in the Client statics too, then starts run() on a new thread.
	 */
	public void initClientFrame(int width, int height, Client game, boolean isApplet) {
		this.myWidth = width;
		this.myHeight = height;
		this.isApplet = isApplet;
		Client.clientWidth = this.myWidth;
		Client.clientHeight = this.myHeight;
		startThisRunnable(this);
	}

	/**
	 * Prefers the OpenGL display's live size when it is enabled.
	 */
	public int getWidth() {
		if (GraphicsDisplay.enabled)
			return GraphicsDisplay.getWidth();
		return Client.clientWidth;
	}

	public int getHeight() {
		if (GraphicsDisplay.enabled)
			return GraphicsDisplay.getHeight();
		return Client.clientHeight;
	}

	private void gameTick() {
	}

	/**
	 * Drains pending input, latches the last click and runs one game loop tick.
	 */
	@SuppressWarnings("deprecation")
	private void tickInputAndGameLoop() {
		// Drains pending events first so their callbacks land before the click is latched for this
		// tick.
		XyrenInputProcessor inp = XyrenGdxBridge.getInputProcessor();
		if (inp != null)
			inp.drainEvents();

		/* Handle clicks */
		saveClickMode = clickMode;
		saveClickX = clickX;
		saveClickY = clickY;
		clickMode = 0;

		this.processGameLoop();

		/* Handle Keyboard */
		this.readIndex = this.writeIndex;
	}

	public void processLoop() {
		tickInputAndGameLoop();
	}

	private void processRenderingOpenGL() {
		// Counts down a positive exitValue one frame at a time and quits at zero; this path runs
		// no game ticks itself.
		if (exitValue > 0) {
			exitValue--;

			if (exitValue == 0) {
				exit();
				return;
			}
		}

		// FPS
		if (System.currentTimeMillis() - lastFPS >= 1000) {
			// Once per second the frame count becomes fps and the previous fps moves to lastFps,
			// both floored at 1.
			lastFps = fps;
			fps = fpsCounter;
			if (lastFps < 1) {
				lastFps = 1;
			}
			if (fps < 1) {
				fps = 1;
			}
			lastFPS = System.currentTimeMillis();
			fpsCounter = 0;
		}
		fpsCounter++;
		// FPS /

		processDrawing();
	}

	/**
	 * Software rendering tick with adaptive sleep based on recent frame times.
	 */
	@SuppressWarnings("deprecation")
	private void processRendering() {
		if (GraphicsDisplay.enabled) {
			processRenderingOpenGL();
			return;
		}
		try {
			if (exitValue > 0) {
				exitValue--;
				if (exitValue == 0) {
					exit();
					return;
				}
			}
			this.delayTime = 20;
			this.minDelay = 5;

			int previousRatio = frameRatio;
			int previousSleep = sleepAdjust;
			frameRatio = 256;
			sleepAdjust = 1;
			long nowTime = System.currentTimeMillis();

			// Elapsed time over the last 10 frames sets the ratio: 2560*delayTime/elapsed, so with
			// delayTime 20 an elapsed of 200 ms gives 256 and 400 ms gives 128. A zero slot keeps
			// the previous frame's values.
			if (frameTimes[timeIndex] == 0L) {
				frameRatio = previousRatio;
				sleepAdjust = previousSleep;
			} else if (nowTime > frameTimes[timeIndex])
				frameRatio = (int) ((2560 * this.delayTime) / (nowTime - frameTimes[timeIndex]));
			// Floors at 20 so a stalled frame owes at most 13 ticks.
			if (frameRatio < 20)
				frameRatio = 20;
			// Above 256 the loop is running ahead, and the spare time of the average frame becomes
			// extra sleep, capped at delayTime below.
			if (frameRatio > 256) {
				frameRatio = 256;
				// For example, 150 ms over ten frames with delayTime 20 gives 20 - 15 = 5 ms of
				// sleep.
				sleepAdjust = (int) (this.delayTime - (nowTime - frameTimes[timeIndex]) / 10L);
			}
			if (sleepAdjust > this.delayTime)
				sleepAdjust = this.delayTime;
			frameTimes[timeIndex] = nowTime;
			timeIndex = (timeIndex + 1) % 10;
			// Pushes every stored timestamp forward by the planned sleep so the next measurement
			// does not count that sleep as slowness.
			if (sleepAdjust > 1) {
				for (int i = 0; i < 10; i++) {
					if (frameTimes[i] != 0L)
						frameTimes[i] += sleepAdjust;
				}
			}
			// Sleeps at least minDelay even when the frame is late.
			if (sleepAdjust < minDelay)
				sleepAdjust = minDelay;
			try {
				Thread.sleep(sleepAdjust);
			} catch (InterruptedException _ex) {
				interruptCount++;
			}
			// Runs ticks until the accumulator reaches 256: ratio 256 gives one tick, ratio 20
			// gives 13 (260), leaving 4 after masking.
			if (System.currentTimeMillis() - lastLoop >= 15) {
				lastLoop = System.currentTimeMillis();
				while (tickAccumulator < 256) {
					tickInputAndGameLoop();
					tickAccumulator += frameRatio;
				}
			}
			// Keeps only the remainder below 256 for the next frame.
			tickAccumulator &= 0xff;
			// Derived rate, e.g. ratio 256 at delayTime 20 gives 1000*256/(20*256) = 50.
			if (this.delayTime > 0)
				fps = (1000 * frameRatio) / (this.delayTime * 256);
			processDrawing();
			if (shouldDebug) {
				System.out.println("ntime:" + nowTime);
				for (int i = 0; i < 10; i++) {
					// Walks the ring backwards from the most recent slot; adding 20 keeps the
					// index non-negative before the modulo.
					int otim = ((timeIndex - i - 1) + 20) % 10;
					System.out.println("otim" + otim + ":" + frameTimes[otim]);
				}
				System.out.println("fps:" + fps + " ratio:" + frameRatio + " count:" + tickAccumulator);
				System.out.println("del:" + sleepAdjust + " deltime:" + this.delayTime + " mindel:" + minDelay);
				System.out.println("intex:" + interruptCount + " opos:" + timeIndex);
				shouldDebug = false;
				interruptCount = 0;
			}
		} catch (Exception exception) {
			// A failed frame is logged and followed by a 500 ms pause; the loop then carries on.
			System.out.println("Game Error!");
			exception.printStackTrace();
			try {
				Thread.sleep(500);
			} catch (Exception _ex) {
			}
		}
	}

	@Override
	public void run() {
		// When the OpenGL loop ends, control falls into the software loop, which sends frames back
		// to processRenderingOpenGL while the display stays enabled.
		if (GraphicsDisplay.enabled)
			GraphicsDisplay.getInstance().initialize((Client) this);
		Client.applySettings();
		if (!GraphicsDisplay.enabled) {
			// At most 10 calls to loadGameData; an exception restarts the outer loop but still
			// uses up an attempt, and after 10 the client goes on even if loading failed.
			int retries = 0;
			while (true) {
				try {
					while (retries++ < 10) {
						if (loadGameData())
							break;
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Seeding with the current time stops the first frames from taking the zero-slot branch.
		for (int i = 0; i < 10; i++)
			frameTimes[i] = System.currentTimeMillis();
		if (GraphicsDisplay.enabled) {
			try {
				while (keepGoing)
					processRenderingOpenGL();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			while (keepGoing)
				processRendering();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Marks the countdown as spent, runs the cleanup hook, then ends the JVM.
	 */
	private void exit() {
		exitValue = -2;
		cleanUpForQuit();
		System.exit(0);
	}

	/**
	 * Integer division, e.g. 60 gives 16 ms per frame.
	 */
	public void setTargetFps(int limit) {
		delayTime = 1000 / limit;
	}

	public void mousePressed(int x, int y, int button, boolean rightClick) {
		// A middle-button press only records the drag origin; it latches no click and leaves
		// idleTime alone.
		buttonType = button;
		if (buttonType == 2) {
			lastDragX = x;
			lastDragY = y;
			return;
		}
		idleTime = 0;
		clickX = x;
		clickY = y;
		clickTime = System.currentTimeMillis();
		// heldClickMode stays set until mouseReleased, while clickMode is cleared by the next
		// tick.
		if (rightClick) {
			clickMode = 2;
			heldClickMode = 2;
		} else {
			clickMode = 1;
			heldClickMode = 1;
		}
		lastDragX = x;
		lastDragY = y;
	}

	public void mouseReleased() {
		idleTime = 0;
		heldClickMode = 0;
	}

	public void mouseDragged(int newX, int newY) {
		Client c = (Client) this;
		int x = newX;
		int y = newY;
		// A middle drag becomes arrow-key presses with the pixel distance as repeatCount, e.g.
		// moving up 10 px sends VK_DOWN with 10.
		if (buttonType == 2) {
			int changeX = lastDragX - x;
			int changeY = lastDragY - y;
			int absX = changeX < 0 ? changeX * -1 : changeX;
			int absY = changeY < 0 ? changeY * -1 : changeY;
			if (changeY > 0) {
				keyPressed(KeyEvent.VK_DOWN, 0, absY);
			} else if (changeY < 0) {
				keyPressed(KeyEvent.VK_UP, 0, absY);
			}
			if (changeX > 0) {
				keyPressed(KeyEvent.VK_RIGHT, 0, absX);
			} else if (changeX < 0) {
				keyPressed(KeyEvent.VK_LEFT, 0, absX);
			}
			lastDragX = x;
			lastDragY = y;
			return;
		}

		// Drags are ignored for 500 ms after dragStop.
		if (System.currentTimeMillis() - dragStop > 500) {
			if (c.openInterfaceID != -1) {
				// Drag only while recently dragging or inside the interface's top bar region
				if (System.currentTimeMillis() - lastDrag < 250 || ((x - 5) >= (c.interfacePlusX))
						&& x <= (c.interfacePlusX + 505) && ((y - 5) >= c.interfacePlusY)
						&& y <= (c.interfacePlusY + 45)) {
					int dx = x - c.interfacePlusX - 264;
					int dy = y - c.interfacePlusY - 32;
					lastDrag = System.currentTimeMillis();
					// Moves the interface by the change since the last recorded mouse position.
					int changedX = x - mouseX;
					int changedY = y - mouseY;
					c.interfaceExtraX += changedX;
					c.interfaceExtraY += changedY;
				}
			} else if (c.renderingWorldMap) {
				// Pans the map opposite to the drag at double speed, e.g. 10 px right subtracts
				// 20, and clears the mouse and saved click positions so the drag is not read as a
				// click.
				c.worldMapExtraX -= (x - lastDragX) * 2;
				c.worldMapExtraY -= (y - lastDragY) * 2;
				lastDrag = System.currentTimeMillis();
				lastDragX = x;
				lastDragY = y;
				c.mouseX = c.mouseY = c.saveClickX = c.saveClickY = 0;
			}
		}
		idleTime = 0;
		mouseX = x;
		mouseY = y;
	}

	public void mouseMoved(int x, int y) {
		idleTime = 0;
		mouseX = x;
		mouseY = y;
	}

	public void keyPressed(int key, int character) {
		keyPressed(key, character, 0);
	}

	public void keyPressed(int key, int character, int repeatCount) {
		Client c = (Client) this;
		// The caller's raw character decides below between accumulated camera motion and fixed key
		// values.
		int orig_character = character;
		idleTime = 0;

		// Keys rejected by AntiKeylog.keyValid are dropped before any state changes.
		if (!AntiKeylog.keyValid(key)) {
			return;
		}

		AntiKeylog.keyPressed();
		// While a binding is being captured, the key goes only to the registry.
		if (KeyBindingRegistry.capturingAction >= 0) {
			KeyBindingRegistry.recordCapture(c, key);
			return;
		}

		// Control characters below 30 become 0, then special keys are mapped to 1–10 or 1000-range
		// codes.
		if (character < 30) {
			character = 0;
		}

		if (key == KeyEvent.VK_LEFT) {
			character = 1;
		}
		if (key == KeyEvent.VK_RIGHT) {
			character = 2;
		}
		if (key == KeyEvent.VK_UP) {
			character = 3;
		}
		if (key == KeyEvent.VK_DOWN) {
			character = 4;
		}
		if (key == KeyEvent.VK_CONTROL) {
			character = 5;
		}
		if (key == KeyEvent.VK_BACK_SPACE) {
			character = 8;
		}
		if (key == KeyEvent.VK_DELETE) {
			character = 8;
		}
		if (key == KeyEvent.VK_TAB) {
			character = 9;
		}
		if (key == KeyEvent.VK_ENTER) {
			character = 10;
		}
		if (key >= KeyEvent.VK_F1 && key <= KeyEvent.VK_F12) {
			// F1 to F12 map onto 1008 to 1019.
			character = (1008 + key) - KeyEvent.VK_F1;
		}
		if (key == KeyEvent.VK_HOME) {
			character = 1000;
		}
		if (key == KeyEvent.VK_END) {
			character = 1001;
		}
		if (key == KeyEvent.VK_PAGE_UP) {
			character = 1002;
		}
		if (key == KeyEvent.VK_PAGE_DOWN) {
			character = 1003;
		}
		if (key == KeyEvent.VK_CONTROL) {
			keyArray[5] = 1;
		}
		// keyArray holds only codes 1–127; 1000-range codes skip it and are only queued.
		if (character > 0 && character < 128) {
			// Camera input accumulates repeatCount, made positive, at least 4 and halved in first
			// person.
			if (orig_character == 0) {
				// Camera
				if (repeatCount < 0) {
					repeatCount *= -1;
				}
				if (repeatCount < 4) {
					repeatCount = 4;
				}
				if (Rasterizer.firstPerson) {
					repeatCount /= 2;
				}

				// Left/right cap at 128; up/down cap at 64 without a minimap loader and 128 with
				// one.
				int maxArrowsZoom = c.minimapLoader == null ? 64 : 128;
				if (character == 1 || character == 2) {
					keyArray[character] += repeatCount;
					if (keyArray[character] >= 128) {
						keyArray[character] = 128;
					}
				} else if (character == 3 || character == 4) {
					keyArray[character] += repeatCount;
					if (keyArray[character] >= maxArrowsZoom) {
						keyArray[character] = maxArrowsZoom;
					}
				}
				mouseCameraMove = true;
			} else {
				// Keyboard
				int maxArrowsFull = c.minimapLoader == null ? 12 : 12 * 2;
				// Non-camera presses set fixed values: 24 for left/right, 12 or 24 for up/down, 1
				// for any other key.
				if (character == 1 || character == 2) {
					keyArray[character] = 24;
				} else if (character == 3 || character == 4) {
					keyArray[character] = maxArrowsFull;
				} else {
					keyArray[character] = 1;
				}
				mouseCameraMove = false;
			}
		}
		// Codes above 4 go into the ring; the 0x7f mask wraps the index from 127 to 0.
		if (character > 4) {
			charQueue[writeIndex] = character;
			writeIndex = writeIndex + 1 & 0x7f;
		}

		boolean tabChanged = false;
		// Tab bindings apply only with no prompt or dialog open and take priority over the PageUp,
		// PageDown, Ctrl and Tab actions below.
		int tabForKey = KeyBindingRegistry.tabForKey(key);
		if (tabForKey >= 0 && !c.messagePromptRaised && c.inputDialogState == 0) {
			c.tabID = tabForKey;
			tabChanged = true;
		} else if (key == KeyEvent.VK_PAGE_UP) {
			c.globalScrollChange = -120;
		} else if (key == KeyEvent.VK_PAGE_DOWN) {
			c.globalScrollChange = 120;
		} else if ((key == KeyEvent.VK_CONTROL || key == KeyEvent.VK_TAB) && c.lastPm != null) {
			boolean added = false;
			int lastPm2Index = -1;
			// Looks for lastPm among friends to use its stored long id and listed name; otherwise
			// the name is converted with playerNameToLong.
			for (int i = 0; i < c.friendsCount; i++) {
				if (!c.friendsList[i].equals(c.lastPm)) {
					continue;
				}
				lastPm2Index = i;
				break;
			}

			if (lastPm2Index >= 0) {
				Client.inputTaken = true;
				c.inputDialogState = 0;
				c.messagePromptRaised = true;
				c.promptInput = "";
				c.friendsListAction = 3;
				c.privateMessageTarget = c.friendsListAsLongs[lastPm2Index];
				c.promptInputMessage = c.friendsList[lastPm2Index];
				added = true;
			}

			if (!added) {
				Client.inputTaken = true;
				c.inputDialogState = 0;
				c.messagePromptRaised = true;
				c.promptInput = "";
				c.friendsListAction = 3;
				c.privateMessageTarget = Client.playerNameToLong(c.lastPm);
				c.promptInputMessage = c.lastPm;
			}
		}
		if (tabChanged) {
			// Pressing the key of the tab last chosen by key switches to tab 14; pressing again
			// switches back.
			if (c.oldtabID == c.tabID) {
				c.tabID = 14;
			}
			c.oldtabID = c.tabID;
			c.needDrawTabArea = true;
			c.tabAreaAltered = true;
		}
	}

	public void keyReleased(int key, char character) {
		idleTime = 0;

		// Keys 33–127 with no character clear both the key code and its lower-case code, e.g. 65
		// clears 65 and 97.
		if (key == 5) {
			keyArray[5] = 0;
		}
		// Key-ups from libGDX carry no character: clear what the key typed, in either case.
		if (character == 0 && key > 32 && key < 128) {
			keyArray[key] = 0;
			keyArray[Character.toLowerCase(key)] = 0;
		}

		if (character < 30) {
			character = 0;
		}
		if (key == KeyEvent.VK_LEFT) {
			character = 1;
		}
		if (key == KeyEvent.VK_RIGHT) {
			character = 2;
		}
		if (key == KeyEvent.VK_UP) {
			character = 3;
		}
		if (key == KeyEvent.VK_DOWN) {
			character = 4;
		}
		if (key == KeyEvent.VK_CONTROL) {
			character = 5;
		}
		if (key == KeyEvent.VK_BACK_SPACE) {
			character = 8;
		}
		if (key == KeyEvent.VK_DELETE) {
			character = 8;
		}
		if (key == KeyEvent.VK_TAB) {
			character = 9;
		}
		if (key == KeyEvent.VK_ENTER) {
			character = 10;
		}
		// Clears the same mapped code that keyPressed set.
		if (character > 0 && character < 128) {
			keyArray[character] = 0;
		}
	}

	/**
	 * Returns -1 when the ring is empty, otherwise the oldest queued code.
	 */
	public int readChar() {
		int i = -1;
		if (writeIndex != readIndex) {
			i = charQueue[readIndex];
			readIndex = readIndex + 1 & 0x7f;
		}
		return i;
	}

	/**
	 * Drops every unread character.
	 */
	protected final void clearPendingChars() {
		readIndex = writeIndex;
	}

	/**
	 * Target milliseconds per frame used in the ratio and sleep maths.
	 */
	private int delayTime;
	public int minDelay;
	/**
	 * Ring of the last 10 frame start times, indexed by timeIndex.
	 */
	private long frameTimes[];
	public int myWidth, myHeight;
	public boolean shouldDebug;
	private boolean shouldClearScreen;
	public boolean awtFocus;
	public int idleTime;
	public int heldClickMode;
	public int mouseX;
	public int mouseY;
	/**
	 * Volatile because input callbacks write it and the tick thread latches it.
	 */
	private volatile int clickMode;
	private volatile int clickX;
	private volatile int clickY;
	public long clickTime;
	public int saveClickMode;
	public int saveClickX;
	public int saveClickY;
	/**
	 * Held-key state indexed by mapped character code; arrow slots hold movement amounts rather
	 * than 0/1.
	 */
	public int keyArray[];
	private int charQueue[];
	private int readIndex;
	private int writeIndex;

	public static int clientTickCounter = 0;
	/**
	 * Both render loops in run() stop when this turns false.
	 */
	public static volatile boolean keepGoing = true;

	/**
	 * Hook methods left empty in this class; run() treats a false loadGameData as a failed
	 * attempt.
	 */
	public boolean loadGameData() {
		return false;
	}

	public void processGameLoop() {
	}

	public void cleanUpForQuit() {
	}

	public void processDrawing() {
	}

	public void raiseWelcomeScreen() {
	}

	/**
	 * Each call starts a new thread; initClientFrame uses it to start run().
	 */
	public void startThisRunnable(Runnable runnable) {
		new Thread(runnable).start();
	}

	public void startRunnable(Runnable runnable) {
		new Thread(runnable).start();
	}

	public void drawLoadingText(int i, String s) {
	}

	/**
	 * Stores the progress values on the Client for drawing code to read.
	 */
	public void drawDownloadText(int downloadPercent, String downloadText) {
		Client c = (Client) this;
		if (c == null) {
			return;
		}
		c.downloadPercent = downloadPercent;
		c.downloadText = downloadText;
	}

	public RSApplet() {
		delayTime = 20;
		minDelay = 5;
		frameTimes = new long[10];
		shouldDebug = false;
		shouldClearScreen = true;
		awtFocus = true;
		keyArray = new int[128];
		charQueue = new int[128];
	}
}
