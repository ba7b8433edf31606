/*
 * Keeps up to five remembered accounts in a static list, read lazily from login.dat in the cache
 * directory and rewritten whole after each change. Every public method is synchronized and calls
 * load() first, which reads the file only once per run; later edits change the in-memory list and
 * then call save(). remember() moves a username to the front with a new token and time,
 * rememberAppearance() updates looks in place, and clearLoginToken() drops a stored token. The
 * file starts with a magic int and a version byte; versions 1 to 4 are read, and save() always
 * writes version 4.
 */
package com.taldafen.client.model.login;

import com.taldafen.client.signlink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Small account profile store for the classic login screen, kept in the cache directory.
 *
 * <p>Stores up to {@value #MAX_RECORDS} recently used usernames together with an optional
 * encrypted login token and cached appearance data.</p>
 */
public final class RememberedLogins {

    /**
     * File header value; any other value makes load() keep an empty list.
     */
    private static final int MAGIC = 0x5852_4C31;
    /**
     * Each version adds fields: 1 holds only username and time, 2 adds token, gender, npc id,
     * equipment and colors, 3 a combat level, 4 the slot arrays and the two account status values.
     */
    private static final int VERSION_USERNAME_ONLY = 1;
    private static final int VERSION_ENCRYPTED_PROFILE = 2;
    private static final int VERSION_WITH_COMBAT = 3;
    private static final int VERSION_EMPS_PROFILE_APPEARANCE = 4;
    private static final int VERSION_CURRENT = VERSION_EMPS_PROFILE_APPEARANCE;
    /**
     * Caps both the list kept by trim() and the records read; records past this count in the file
     * are never read.
     */
    private static final int MAX_RECORDS = 5;
    /**
     * A longer stored token makes load() throw and discard the list, so writeBytes writes a longer
     * one as empty instead.
     */
    private static final int MAX_TOKEN_BYTES = 2048;
    /**
     * Used only by hasAppearance() for the older equipment check.
     */
    private static final int MIN_EQUIPMENT = 12;
    private static final int MAX_EQUIPMENT = 16;
    private static final int MAX_LOOK_COLORS = 5;

    /**
     * Ordered most recent first; index 0 is the last remembered login.
     */
    private static final List<Record> records = new ArrayList<>();
    /**
     * Set before reading, so a missing or broken file is not read again in this run.
     */
    private static boolean loaded;

    private RememberedLogins() {
    }

    /**
     * A missing file, wrong magic or unknown version leaves the list empty; any IOException, such
     * as an oversized token or array, also clears the records read so far.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        records.clear();
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int magic = in.readInt();
            if (magic != MAGIC) {
                return;
            }
            int version = in.readUnsignedByte();
            if (version != VERSION_USERNAME_ONLY && version != VERSION_ENCRYPTED_PROFILE
                    && version != VERSION_WITH_COMBAT && version != VERSION_EMPS_PROFILE_APPEARANCE) {
                return;
            }
            int count = Math.min(in.readUnsignedByte(), MAX_RECORDS);
            for (int i = 0; i < count; i++) {
                Record record = readRecord(in, version);
                // Records whose name normalizes to empty are skipped.
                if (record != null && !record.username.isEmpty()) {
                    records.add(record);
                }
            }
        } catch (IOException e) {
            System.err.println("[RememberedLogins] unable to read login profiles: " + e);
            records.clear();
        }
    }

    /**
     * A snapshot copy of the list; the Record objects are shared, so their transient animation
     * fields are the same ones held here.
     */
    public static synchronized List<Record> records() {
        load();
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    /**
     * Names match case-insensitively after normalize(); a matched record keeps its appearance but
     * takes the new spelling, token and time, and moves to index 0.
     */
    public static synchronized void remember(String username, byte[] encryptedLogin) {
        load();
        String normalized = normalize(username);
        if (normalized.isEmpty()) {
            return;
        }
        Record previous = null;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).username.equalsIgnoreCase(normalized)) {
                previous = records.remove(i);
                break;
            }
        }
        if (previous == null) {
            // An unknown name starts with -1 for every unknown number and null arrays.
            previous = new Record(normalized, System.currentTimeMillis(), null,
                    -1, -1, null, null, -1, null, null, -1, -1);
        }
        // copy() turns a null or empty token into null, so remember(name) also clears any stored
        // token.
        Record updated = previous.withLogin(normalized, copy(encryptedLogin), System.currentTimeMillis());
        records.add(0, updated);
        // Trimming before save keeps the count at five or fewer; for example a sixth name at index
        // 0 pushes the oldest off index 5.
        trim();
        save();
    }

    public static synchronized void remember(String username) {
        remember(username, null);
    }

    /**
     * Changes only an existing record; an unknown username is ignored and nothing is saved.
     */
    public static synchronized void rememberAppearance(String username, int gender,
                                                       int npcDescId, int[] equipment, int[] lookColors) {
        load();
        // The file holds at most MAX_EQUIPMENT and MAX_LOOK_COLORS values; longer arrays are cut
        // to that, or the next load would refuse the whole file.
        if (equipment != null && equipment.length > MAX_EQUIPMENT) {
            equipment = Arrays.copyOf(equipment, MAX_EQUIPMENT);
        }
        if (lookColors != null && lookColors.length > MAX_LOOK_COLORS) {
            lookColors = Arrays.copyOf(lookColors, MAX_LOOK_COLORS);
        }
        String normalized = normalize(username);
        if (normalized.isEmpty()) {
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            if (record.username.equalsIgnoreCase(normalized)) {
                // Skips the write when nothing changed; the slot checks compare against the
                // zero-padded arrays the record would store, e.g. 12 equipment values against its
                // 16-entry slot array.
                if (record.gender == gender
                        && record.npcDescId == npcDescId
                        && Arrays.equals(record.equipment, equipment)
                        && Arrays.equals(record.lookColors, lookColors)
                        && Arrays.equals(record.appearanceSlots, normalizeIntArray(equipment, MAX_EQUIPMENT))
                        && Arrays.equals(record.slotActiveEmoteIds, normalizeIntArray(lookColors, MAX_LOOK_COLORS))) {
                    return;
                }
                // withAppearance also resets account status to gender and the tier to the combat
                // level.
                records.set(i, record.withAppearance(gender, npcDescId,
                        copy(equipment), copy(lookColors)));
                save();
                return;
            }
        }
    }

    /**
     * Only the first matching record that holds a token is changed; its time and position in the
     * list stay as they were.
     */
    public static synchronized void clearLoginToken(String username) {
        load();
        String normalized = normalize(username);
        if (normalized.isEmpty()) {
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            if (record.username.equalsIgnoreCase(normalized) && record.encryptedLogin != null) {
                records.set(i, record.withLogin(record.username, null, record.lastLogin));
                save();
                return;
            }
        }
    }

    /**
     * Fields come in the order save() writes them; older versions fill the rest: slot arrays from
     * equipment and colors padded to 16 and 5, account status from gender, tier from combat level.
     */
    private static Record readRecord(DataInputStream in, int version) throws IOException {
        String username = normalize(in.readUTF());
        long lastLogin = in.readLong();
        if (version == VERSION_USERNAME_ONLY) {
            return new Record(username, lastLogin, null, -1, -1, null, null, -1, null, null, -1, -1);
        }
        byte[] token = readBytes(in, MAX_TOKEN_BYTES);
        int gender = in.readInt();
        int npcDescId = in.readInt();
        int[] equipment = readIntArray(in, MAX_EQUIPMENT);
        int[] colors = readIntArray(in, MAX_LOOK_COLORS);
        int combatLevel = version >= VERSION_WITH_COMBAT ? in.readInt() : -1;
        int[] appearanceSlots = version >= VERSION_EMPS_PROFILE_APPEARANCE
                ? readIntArray(in, MAX_EQUIPMENT)
                : normalizeIntArray(equipment, MAX_EQUIPMENT);
        int[] slotActiveEmoteIds = version >= VERSION_EMPS_PROFILE_APPEARANCE
                ? readIntArray(in, MAX_LOOK_COLORS)
                : normalizeIntArray(colors, MAX_LOOK_COLORS);
        int accountStatus = version >= VERSION_EMPS_PROFILE_APPEARANCE ? in.readInt() : gender;
        int accountStatusTier = version >= VERSION_EMPS_PROFILE_APPEARANCE ? in.readInt() : combatLevel;
        return new Record(username, lastLogin, token, gender, npcDescId, equipment, colors, combatLevel,
                appearanceSlots, slotActiveEmoteIds, accountStatus, accountStatusTier);
    }

    /**
     * Failures are only logged, so the file may lag behind the in-memory list until a later save
     * succeeds.
     */
    private static void save() {
        File file = getFile();
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(MAGIC);
            out.writeByte(VERSION_CURRENT);
            // One unsigned byte; trim() keeps this at five or fewer.
            out.writeByte(records.size());
            for (Record record : records) {
                out.writeUTF(record.username);
                out.writeLong(record.lastLogin);
                writeBytes(out, record.encryptedLogin);
                out.writeInt(record.gender);
                out.writeInt(record.npcDescId);
                writeIntArray(out, record.equipment);
                writeIntArray(out, record.lookColors);
                out.writeInt(record.combatLevel);
                // The accessors write the padded forms, falling back to equipment and colors.
                writeIntArray(out, record.appearanceSlots());
                writeIntArray(out, record.slotActiveEmoteIds());
                out.writeInt(record.accountStatus);
                out.writeInt(record.accountLevelOrTier);
            }
        } catch (IOException e) {
            System.err.println("[RememberedLogins] unable to save login profiles: " + e);
        }
    }

    private static void trim() {
        while (records.size() > MAX_RECORDS) {
            records.remove(records.size() - 1);
        }
    }

    /**
     * Length 0 means no token and yields null; a length above maxLength throws, which makes load()
     * discard the whole list.
     */
    private static byte[] readBytes(DataInputStream in, int maxLength) throws IOException {
        int length = in.readUnsignedShort();
        if (length <= 0) {
            return null;
        }
        if (length > maxLength) {
            throw new IOException("profile token too large: " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            out.writeShort(0);
            return;
        }
        if (bytes.length > MAX_TOKEN_BYTES) {
            out.writeShort(0);
            return;
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * One-byte length; 0 yields null and a length above maxLength throws, so arrays must stay
     * within the limits rememberAppearance cuts them to.
     */
    private static int[] readIntArray(DataInputStream in, int maxLength) throws IOException {
        int length = in.readUnsignedByte();
        if (length <= 0) {
            return null;
        }
        if (length > maxLength) {
            throw new IOException("profile array too large: " + length);
        }
        int[] values = new int[length];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        if (values == null || values.length == 0) {
            out.writeByte(0);
            return;
        }
        out.writeByte(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    /**
     * Null and empty both become null, so an absent value has one form everywhere.
     */
    private static byte[] copy(byte[] source) {
        if (source == null || source.length == 0) {
            return null;
        }
        byte[] copy = new byte[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    private static int[] copy(int[] source) {
        if (source == null || source.length == 0) {
            return null;
        }
        int[] copy = new int[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    /**
     * Pads with zeros or cuts to expectedLength: 12 values become 16 with four trailing zeros, 20
     * become the first 16; null or empty input gives null.
     */
    private static int[] normalizeIntArray(int[] source, int expectedLength) {
        if (source == null || source.length == 0 || expectedLength <= 0) {
            return null;
        }
        int[] copy = new int[expectedLength];
        System.arraycopy(source, 0, copy, 0, Math.min(source.length, copy.length));
        return copy;
    }

    private static File getFile() {
        return new File(signlink.findcachedir(), "login.dat");
    }

    /**
     * Trims, turns underscores into spaces and cuts to 13 characters, so " my_name " becomes "my
     * name"; null becomes empty.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim().replace('_', ' ');
        return trimmed.length() > 13 ? trimmed.substring(0, 13) : trimmed;
    }

    /**
     * Immutable apart from the transient animation fields; arrays are copied when built, and
     * changes make a new Record.
     */
    public static final class Record {
        public final String username;
        public final long lastLogin;
        public final byte[] encryptedLogin;
        public final int gender;
        public final int npcDescId;
        public final int[] equipment;
        public final int[] lookColors;
        public final int[] appearanceSlots;
        public final int[] slotActiveEmoteIds;
        public final int accountStatus;
        public final int accountLevelOrTier;
        /** Cached combat level; -1 unknown. */
        public final int combatLevel;

        /**
         * Never written to the file; every new Record, including those from withLogin and
         * withAppearance, starts these at -1 or 0.
         */
        public transient int animFrameIdx = -1;
        public transient int animFrameIdxPrev = -1;
        public transient double animPhaseTicks = 0.0;
        public transient int animSeedStart = -1;

        private Record(String username, long lastLogin, byte[] encryptedLogin,
                       int gender, int npcDescId, int[] equipment, int[] lookColors,
                       int combatLevel,
                       int[] appearanceSlots, int[] slotActiveEmoteIds,
                       int accountStatus, int accountLevelOrTier) {
            this.username = username;
            this.lastLogin = lastLogin;
            this.encryptedLogin = copy(encryptedLogin);
            this.gender = gender;
            this.npcDescId = npcDescId;
            this.equipment = copy(equipment);
            this.lookColors = copy(lookColors);
            this.combatLevel = combatLevel;
            // Falls back to equipment or colors when no slot array is given, so these are either
            // null or exactly 16 and 5 long.
            this.appearanceSlots = normalizeIntArray(appearanceSlots != null ? appearanceSlots : equipment, MAX_EQUIPMENT);
            this.slotActiveEmoteIds = normalizeIntArray(slotActiveEmoteIds != null ? slotActiveEmoteIds : lookColors, MAX_LOOK_COLORS);
            // A negative status falls back to gender.
            this.accountStatus = accountStatus >= 0 ? accountStatus : gender;
            this.accountLevelOrTier = accountLevelOrTier;
        }

        public boolean hasEncryptedLogin() {
            return encryptedLogin != null && encryptedLogin.length > 0;
        }

        /**
         * True for a known npc id, for both slot arrays present, or for at least 12 equipment
         * values with five colors.
         */
        public boolean hasAppearance() {
            return npcDescId >= 0
                    || (appearanceSlots != null && appearanceSlots.length == MAX_EQUIPMENT
                    && slotActiveEmoteIds != null && slotActiveEmoteIds.length == MAX_LOOK_COLORS)
                    || (equipment != null && equipment.length >= MIN_EQUIPMENT
                    && lookColors != null && lookColors.length == MAX_LOOK_COLORS);
        }

        /**
         * Builds a fresh padded array on each call, so changing the result does not touch the
         * record.
         */
        public int[] appearanceSlots() {
            return normalizeIntArray(appearanceSlots != null ? appearanceSlots : equipment, MAX_EQUIPMENT);
        }

        public int[] slotActiveEmoteIds() {
            return normalizeIntArray(slotActiveEmoteIds != null ? slotActiveEmoteIds : lookColors, MAX_LOOK_COLORS);
        }

        /**
         * Keeps every appearance and status field; only name, token and time change.
         */
        private Record withLogin(String username, byte[] encryptedLogin, long lastLogin) {
            return new Record(username, lastLogin, encryptedLogin, gender, npcDescId, equipment, lookColors,
                    combatLevel, appearanceSlots, slotActiveEmoteIds, accountStatus, accountLevelOrTier);
        }

        /**
         * Rebuilds the slot arrays from the new arrays and sets status to gender and tier to the
         * combat level.
         */
        private Record withAppearance(int gender, int npcDescId, int[] equipment, int[] lookColors) {
            return new Record(username, lastLogin, encryptedLogin, gender, npcDescId, equipment, lookColors,
                    combatLevel, normalizeIntArray(equipment, MAX_EQUIPMENT), normalizeIntArray(lookColors, MAX_LOOK_COLORS),
                    gender, combatLevel);
        }
    }
}
