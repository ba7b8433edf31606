/*
 * Checks that a key binding change is written to keybindings.txt in the cache directory under a
 * temporary home, and that a fresh load applies the defaults and then the file. Reloading is
 * forced by clearing the private loaded flag through reflection.
 */
package com.taldafen.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldafen.client.signlink;

class KeyBindingRegistryTest {

	@TempDir
	File home;

	@Test
	void aBindingIsSavedToKeybindingsTxtAndReadBackAtTheNextStart() throws Exception {
		// The cache directory, and with it keybindings.txt, resolves under the temporary home.
		signlink.setUserHome(home.getPath());
		new File(signlink.findcachedir()).mkdirs();
		KeyBindingRegistry.resetDefaults();
		KeyBindingRegistry.bind(1, KeyEvent.VK_F6);
		// Binding F6 to action 0 takes it from action 1, which is saved with key 0.
		KeyBindingRegistry.bind(0, KeyEvent.VK_F6);
		String file = Files.readString(new File(signlink.findcachedir(), "keybindings.txt").toPath());
		assertTrue(file.startsWith("# Xyren key bindings: <action> <awtKeyCode>\n"));
		// 117 is KeyEvent.VK_F6.
		assertTrue(file.contains("\n0 117\n") && file.contains("\n1 0\n"), file);

		// A new start: defaults first, then the file.
		Field loaded = KeyBindingRegistry.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		// With loaded false, the next getKey reads everything again.
		loaded.setBoolean(null, false);
		assertEquals(KeyEvent.VK_F6, KeyBindingRegistry.getKey(0));
		assertEquals(0, KeyBindingRegistry.tabForKey(KeyEvent.VK_F6));
		assertEquals(-1, KeyBindingRegistry.tabForKey(KeyEvent.VK_F5));
		// An action that was not rebound keeps its default, F1 for action 3.
		assertEquals(KeyEvent.VK_F1, KeyBindingRegistry.getKey(3));
	}
}
