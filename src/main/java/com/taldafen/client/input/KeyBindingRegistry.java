package com.taldafen.client.input;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.RSInterface;
import com.taldafen.client.signlink;
import com.taldafen.client.view.TextDrawingArea;

import java.awt.event.KeyEvent;

/**
 * Holds rebindable keyboard shortcuts for the in-game tabwidget tabs.
 *
 * A binding maps a tabwidget action id (0-13) to an AWT {@link KeyEvent} code.
 * Bindings are persisted to {@code keybindings.txt} in the cache directory so
 * they survive client restarts.
 *
 * Capture flow: the settings panel sets {@link #capturingAction}, then the next
 * key press is consumed by {@link #recordCapture} and bound to that action
 * instead of performing its normal in-game function.
 */
public final class KeyBindingRegistry {

	/** Number of rebindable tabwidget actions (tabs 0..13). */
	public static final int ACTION_COUNT = 14;

	/** Human-readable labels, indexed by action id. */
	public static final String[] LABELS = {
		"Combat options", "Skills", "Quests", "Inventory", "Equipment",
		"Prayer", "Magic", "Clan chat", "Friends list", "Ignore list",
		"Logout", "Settings", "Emotes", "Music"
	};

	/** Default bindings, indexed by action id. */
	private static final int[] DEFAULT_KEYS = {
		KeyEvent.VK_F5, 0, 0, KeyEvent.VK_F1, KeyEvent.VK_F2,
		KeyEvent.VK_F3, KeyEvent.VK_F4, 0, 0, 0,
		KeyEvent.VK_ESCAPE, 0, 0, 0
	};

	/**
	 * Current bindings indexed by action id. 0 means unbound. Filled lazily by ensureLoaded.
	 */
	private static final int[] keys = new int[ACTION_COUNT];

	/** Action currently waiting for a key capture, or -1 when idle. */
	public static int capturingAction = -1;

	/** Interface id of the first rebind row; row {@code i} uses ROW_ID_BASE + i. */
	public static final int ROW_ID_BASE = 35520;
	/** Interface ids of the static header and the "restore defaults" button. */
	public static final int HEADER_ID = 35519;
	public static final int RESTORE_ID = 35518;
	/** Interface id of the panel itself (the parent of the rows). */
	public static final int PANEL_ID = 35517;

	private KeyBindingRegistry() {
	}

	private static boolean loaded;

	// --- Query / mutation -----------------------------------------------------

	/** One-time lazy load of stored bindings. */
	private static void ensureLoaded() {
		if (!loaded) {
			// Defaults go in first, so actions absent from the file keep their default key.
			System.arraycopy(DEFAULT_KEYS, 0, keys, 0, ACTION_COUNT);
			load();
			loaded = true;
		}
	}

	/** Resets to defaults and persists them. */
	public static void resetDefaults() {
		// Leaves loaded unchanged; if nothing was loaded yet, the next query loads the file just
		// written.
		System.arraycopy(DEFAULT_KEYS, 0, keys, 0, ACTION_COUNT);
		save();
	}

	/** @return the AWT key code bound to an action, or 0 when unbound/invalid. */
	public static int getKey(int action) {
		ensureLoaded();
		if (action < 0 || action >= ACTION_COUNT) {
			return 0;
		}
		return keys[action];
	}

	/**
	 * Binds a key to an action. The key is first cleared from any other action so
	 * a single key never triggers two tabs.
	 *
	 * @param action  tabwidget action id
	 * @param keyCode AWT {@link KeyEvent} code, or 0 to unbind
	 */
	public static void bind(int action, int keyCode) {
		ensureLoaded();
		if (action < 0 || action >= ACTION_COUNT) {
			return;
		}
		// 0 is the unbound marker. Only a real key is stripped from other actions, keeping each
		// key on at most one tab.
		if (keyCode != 0) {
			for (int i = 0; i < ACTION_COUNT; i++) {
				if (keys[i] == keyCode) {
					keys[i] = 0;
				}
			}
		}
		keys[action] = keyCode;
		save();
	}

	/** @return the action bound to a key, or -1 when no binding matches. */
	public static int tabForKey(int keyCode) {
		ensureLoaded();
		// Unbound actions hold 0, so key code 0 must not match them.
		if (keyCode == 0) {
			return -1;
		}
		// The first match wins. load does not deduplicate, so a file that binds one key twice
		// resolves to the lower action id.
		for (int i = 0; i < ACTION_COUNT; i++) {
			if (keys[i] == keyCode) {
				return i;
			}
		}
		return -1;
	}

	// --- Capture flow ---------------------------------------------------------

	/** Arms capture for an action and prompts the player to press a key. */
	public static void beginCapture(Client client, int action) {
		ensureLoaded();
		if (action < 0 || action >= ACTION_COUNT) {
			return;
		}
		capturingAction = action;
		client.pushMessage("Press a key to bind to '" + LABELS[action] + "' (Esc to cancel)...", 0, "");
	}

	/**
	 * Records a captured key for the pending action. Escape cancels the capture.
	 *
	 * @return true when the key was consumed by the binder, false when no capture
	 *         was in progress (so the caller should process it normally)
	 */
	public static boolean recordCapture(Client client, int keyCode) {
		if (capturingAction < 0) {
			return false;
		}
		int action = capturingAction;
		// Capture is one-shot and ends on every outcome, Escape included.
		capturingAction = -1;
		// Escape always cancels, so it cannot be bound here. It is reachable only as a default
		// (Logout).
		if (keyCode == KeyEvent.VK_ESCAPE) {
			client.pushMessage("Key binding cancelled.", 0, "");
		} else {
			bind(action, keyCode);
			client.pushMessage("Bound '" + LABELS[action] + "' to " + keyName(keyCode) + ".", 0, "");
		}
		// Rows are rebuilt so the panel shows the new binding or the unchanged one.
		refreshPanel();
		return true;
	}

	/** Restores defaults and refreshes the configurator rows. */
	public static void resetAndRefresh(Client client) {
		resetDefaults();
		refreshPanel();
		client.pushMessage("Key bindings restored to defaults.", 0, "");
	}

	// --- Interface panel ------------------------------------------------------

	/**
	 * Builds the key-binding sub-panel: one clickable row per tab plus a header and a
	 * "restore defaults" button, all parented to {@code panel}.
	 */
	public static void buildPanel(RSInterface panel, TextDrawingArea[] tda) {
		ensureLoaded();
		// One header, 14 rows and the restore button, 16 children in all.
		panel.totalChildren(ACTION_COUNT + 2);
		// Rows start at y 24 on a 16 px pitch, plus 30 for the button: 24 + 224 + 30 = 278.
		panel.scrollMax = 24 + ACTION_COUNT * 16 + 30;

		int slot = 0;
		RSInterface.addText(HEADER_ID, "Key Bindings  -  click a row, then press a key",
				tda, 1, 0xFF9B00, false, true);
		panel.child(slot++, HEADER_ID, 8, 6);

		for (int i = 0; i < ACTION_COUNT; i++) {
			// Rows use ids 35520..35533. The header (35519) and restore button (35518) sit just
			// below, so the ids never overlap.
			int id = ROW_ID_BASE + i;
			RSInterface.addText(id, rowText(i), tda, 1, 0xFFFFFF, false, true);
			RSInterface row = RSInterface.interfaceCache[id];
			row.atActionType = 1;
			row.width = 440;
			row.height = 14;
			row.tooltip = "Rebind";
			row.mOverInterToTrigger = -1;
			panel.child(slot++, id, 8, 24 + i * 16);
		}

		RSInterface.addText(RESTORE_ID, "Restore default keys", tda, 1, 0x99CCFF, false, true);
		RSInterface restore = RSInterface.interfaceCache[RESTORE_ID];
		restore.atActionType = 1;
		restore.width = 200;
		restore.height = 14;
		restore.tooltip = "Restore defaults";
		restore.mOverInterToTrigger = -1;
		// Placed 8 px below the last row slot: 24 + 14 * 16 + 8 = 256.
		panel.child(slot++, RESTORE_ID, 8, 256);
	}

	/** Refreshes the label text of every configurator row to show current bindings. */
	public static void refreshPanel() {
		for (int i = 0; i < ACTION_COUNT; i++) {
			RSInterface row = RSInterface.interfaceCache[ROW_ID_BASE + i];
			// Rows are null until buildPanel has run; refreshing before then changes nothing.
			if (row != null) {
				row.message = rowText(i);
			}
		}
	}

	private static String rowText(int action) {
		return LABELS[action] + ":  " + keyName(keys[action]);
	}

	/** Human-readable name for an AWT key code. */
	public static String keyName(int keyCode) {
		switch (keyCode) {
			case 0: return "Not set";
			case KeyEvent.VK_ESCAPE: return "Esc";
			case KeyEvent.VK_ENTER: return "Enter";
			case KeyEvent.VK_BACK_SPACE: return "Backspace";
			case KeyEvent.VK_TAB: return "Tab";
			case KeyEvent.VK_SPACE: return "Space";
			case KeyEvent.VK_PAGE_UP: return "Page Up";
			case KeyEvent.VK_PAGE_DOWN: return "Page Down";
			case KeyEvent.VK_HOME: return "Home";
			case KeyEvent.VK_END: return "End";
			case KeyEvent.VK_UP: return "Up";
			case KeyEvent.VK_DOWN: return "Down";
			case KeyEvent.VK_LEFT: return "Left";
			case KeyEvent.VK_RIGHT: return "Right";
			case KeyEvent.VK_SHIFT: return "Shift";
			case KeyEvent.VK_CONTROL: return "Ctrl";
			case KeyEvent.VK_ALT: return "Alt";
			case KeyEvent.VK_BACK_QUOTE: return "`";
			default:
				if (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) {
					// F1..F12 have consecutive codes, e.g. VK_F5 gives "F5".
					return "F" + (keyCode - KeyEvent.VK_F1 + 1);
				}
				if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
					// VK_0..VK_9 and VK_A..VK_Z equal the ASCII codes of '0'..'9' and 'A'..'Z', so
					// the cast yields the character.
					return String.valueOf((char) keyCode);
				}
				if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) {
					return String.valueOf((char) keyCode);
				}
				if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9) {
					return "Num " + (keyCode - KeyEvent.VK_NUMPAD0);
				}
				// Any other key shows its raw code.
				return "Key " + keyCode;
		}
	}

	// --- Persistence ----------------------------------------------------------

	private static java.io.File file() {
		return new java.io.File(signlink.findcachedir(), "keybindings.txt");
	}

	private static void save() {
		try (java.io.BufferedWriter writer =
				new java.io.BufferedWriter(new java.io.FileWriter(file()))) {
			// The leading '#' makes load skip this header. Each following line is "<action>
			// <keyCode>", e.g. "3 112" for Inventory on F1.
			writer.write("# Xyren key bindings: <action> <awtKeyCode>\n");
			for (int i = 0; i < ACTION_COUNT; i++) {
				writer.write(i + " " + keys[i] + "\n");
			}
		} catch (Exception ignored) {
			// Persistence is best-effort; bindings remain valid for this session.
		}
	}

	private static void load() {
		java.io.File f = file();
		// With no file, the defaults already copied stay in effect.
		if (!f.exists()) {
			return;
		}
		try (java.io.BufferedReader reader =
				new java.io.BufferedReader(new java.io.FileReader(f))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.charAt(0) == '#') {
					continue;
				}
				int space = line.indexOf(' ');
				// Skips lines without a separator. The line is trimmed, so a space at index 0
				// cannot occur.
				if (space <= 0) {
					continue;
				}
				try {
					int action = Integer.parseInt(line.substring(0, space).trim());
					int keyCode = Integer.parseInt(line.substring(space + 1).trim());
					// Out-of-range action ids are ignored. Key codes are accepted without checks.
					if (action >= 0 && action < ACTION_COUNT) {
						keys[action] = keyCode;
					}
				} catch (NumberFormatException ignored) {
					// Skip malformed lines and keep remaining bindings.
				}
			}
		} catch (Exception ignored) {
			// A corrupt binding file is ignored; defaults stay in place.
		}
	}
}
