/*
 * Keeps one login-screen preference, whether the portrait shows the full body, in a small binary
 * file in the client cache directory. The file is read lazily on first access under the class
 * lock, and any change that alters the value is written back at once. The record is an int marker,
 * a version byte and a value byte.
 */
package com.taldafen.client.model.login;

import com.taldafen.client.signlink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LoginPreferences {

    private static final int MAGIC = 0x4C50524C; // "LPRL"
    private static final int VERSION = 1;
    private static final byte BOOL_TRUE = 1;
    private static final byte BOOL_FALSE = 0;

    private static boolean showFullBody;
    private static boolean loaded;

    private LoginPreferences() {
    }

    /** Whether the login portrait shows the full body. */
    public static synchronized boolean showFullBody() {
        load();
        return showFullBody;
    }

    public static synchronized void setShowFullBody(boolean full) {
        load();
        // An unchanged value returns early, so the file is not rewritten.
        if (showFullBody == full) {
            return;
        }
        showFullBody = full;
        save();
    }

    public static synchronized void toggleShowFullBody() {
        // This nests inside the same class lock, which Java monitors allow to be re-entered.
        setShowFullBody(!showFullBody());
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing, mismatched or unreadable file is never retried and the
        // value stays false.
        loaded = true;

        File file = getFile();
        if (!file.exists()) {
            return;
        }

        try (DataInputStream data = new DataInputStream(new FileInputStream(file))) {
            if (data.readInt() != MAGIC) {
                return;
            }
            if (data.readUnsignedByte() != VERSION) {
                return;
            }
            showFullBody = data.readUnsignedByte() == BOOL_TRUE;
        } catch (IOException e) {
            System.err.println("[LoginPreferences] unable to read prefs: " + e);
        }
    }

    private static void save() {
        File file = getFile();
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // Opening the stream truncates the file, so every save writes the whole six-byte record.
        try (DataOutputStream data = new DataOutputStream(new FileOutputStream(file))) {
            data.writeInt(MAGIC);
            data.writeByte(VERSION);
            data.writeByte(showFullBody ? BOOL_TRUE : BOOL_FALSE);
        } catch (IOException e) {
            System.err.println("[LoginPreferences] unable to save prefs: " + e);
        }
    }

    private static File getFile() {
        return new File(signlink.findcachedir(), "login_prefs.dat");
    }
}
