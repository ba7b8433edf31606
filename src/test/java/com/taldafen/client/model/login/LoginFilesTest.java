/*
 * Each test writes through RememberedLogins or LoginPreferences, clears that class's static loaded
 * flag by reflection as a new run would have it, then reads again so the values come from
 * login.dat and login_prefs.dat. Both files are deleted and both flags cleared before every test,
 * so no test sees another's data.
 */
package com.taldafen.client.model.login;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.taldafen.client.signlink;

/**
 * login.dat and login_prefs.dat under the cache folder: what one run saves, the next run reads.
 */
class LoginFilesTest {

	/** Forgets what was read, as a new run of the client would. */
	private static void restart(Class<?> type) throws Exception {
		Field loaded = type.getDeclaredField("loaded");
		loaded.setAccessible(true);
		// Static field, hence the null target.
		loaded.setBoolean(null, false);
	}

	@BeforeEach
	void freshFiles() throws Exception {
		new File(signlink.findcachedir(), "login.dat").delete();
		new File(signlink.findcachedir(), "login_prefs.dat").delete();
		restart(RememberedLogins.class);
		restart(LoginPreferences.class);
	}

	@Test
	void rememberedLoginsSurviveARestartAndForgetTheirToken() throws Exception {
		RememberedLogins.remember("first_user", new byte[] { 1, 2, 3 });
		RememberedLogins.remember("Second", new byte[] { 4 });
		// Lower-case "second" still attaches the appearance to the record saved as "Second".
		RememberedLogins.rememberAppearance("second", 1, -1, new int[] { 256, 257, 258, 259, 512, 0, 0, 0, 0, 0, 0, 0 },
				new int[] { 1, 2, 3, 4, 5 });
		restart(RememberedLogins.class);

		List<RememberedLogins.Record> records = RememberedLogins.records();
		assertEquals(2, records.size());
		// The most recently remembered login comes first, and the underscore in first_user reads
		// back as a space.
		assertEquals("Second", records.get(0).username);
		assertEquals("first user", records.get(1).username);
		assertArrayEquals(new byte[] { 1, 2, 3 }, records.get(1).encryptedLogin);
		assertTrue(records.get(0).hasAppearance());
		assertEquals(16, records.get(0).appearanceSlots().length);

		// The upper-case name still finds "first user"; only its token goes, and the record stays.
		RememberedLogins.clearLoginToken("FIRST USER");
		restart(RememberedLogins.class);
		records = RememberedLogins.records();
		assertFalse(records.get(1).hasEncryptedLogin());
		assertEquals(2, records.size());
	}

	@Test
	void appearanceLongerThanTheFormatHoldsKeepsEveryRecord() throws Exception {
		RememberedLogins.remember("a", new byte[] { 9 });
		RememberedLogins.remember("b", new byte[] { 8 });
		RememberedLogins.rememberAppearance("b", 0, -1, new int[20], new int[7]);
		restart(RememberedLogins.class);
		List<RememberedLogins.Record> records = RememberedLogins.records();
		assertEquals(2, records.size());
		// Twenty equipment slots and seven colours are cut to 16 and 5 without losing either
		// record.
		assertEquals(16, records.get(0).equipment.length);
		assertEquals(5, records.get(0).lookColors.length);
	}

	@Test
	void fullBodyPreferenceSurvivesARestart() throws Exception {
		assertFalse(LoginPreferences.showFullBody());
		LoginPreferences.toggleShowFullBody();
		restart(LoginPreferences.class);
		assertTrue(LoginPreferences.showFullBody());
	}
}
