/*
 * Plays a WAV payload through libGDX at a fixed volume and stereo pan. The constructor clamps the
 * percent volume to 0..1, and play() posts playNow to the application thread when one exists.
 * playNow gets a decoded Sound from getOrDecode, which runs WavCodec.normalizeTo16Bit before
 * decoding. Results go into a static LRU cache keyed by payload content, shared by all instances
 * and locked on itself.
 */
package com.taldafen.client.model.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Wave {

    /**
     * playNow maps these to pan -1, 1 and 0.
     */
    enum Position {
        LEFT, RIGHT, NORMAL
    }

    private static final int MAX_CACHED = 128;

    /**
     * One decoded {@link Sound} per unique WAV payload (LRU); evicted sounds are disposed.
     */
    private static final Map<Long, Sound> CACHE = new LinkedHashMap<Long, Sound>(16, 0.75f, true) {
        // Called by put after insertion; with access order on, the eldest is the least recently
        // used. The 129th entry evicts one under the lock held in getOrDecode.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Sound> eldest) {
            if (size() > MAX_CACHED) {
                Sound s = eldest.getValue();
                if (s != null) {
                    s.dispose();
                }
                return true;
            }
            return false;
        }
    };

    private final float volume;
    private final byte[] wavBytes;
    private Position curPosition;

    /**
     * E.g. 50 gives 0.5, 150 clamps to 1, -5 clamps to 0.
     */
    public Wave(double volumePercent, byte[] wavBytes) {
        float v = (float) volumePercent / 100f;
        if (v < 0f) {
            v = 0f;
        } else if (v > 1f) {
            v = 1f;
        }
        this.volume = v;
        // Stored without copying; the cache key is recomputed from its contents on each play.
        this.wavBytes = wavBytes;
        this.curPosition = Position.NORMAL;
    }

    /**
     * libGDX's OpenAL audio is not thread-safe, so with an application the sound is decoded and
     * started on its render thread.
     */
    public void play() {
        // Without an application the sound plays on the caller's thread.
        if (Gdx.app != null) {
            Gdx.app.postRunnable(this::playNow);
        } else {
            playNow();
        }
    }

    private void playNow() {
        if (wavBytes == null || wavBytes.length == 0 || Gdx.audio == null) {
            return;
        }
        Sound sound = getOrDecode(wavBytes);
        if (sound == null) {
            return;
        }
        float pan;
        switch (curPosition) {
            case LEFT:
                pan = -1f;
                break;
            case RIGHT:
                pan = 1f;
                break;
            default:
                pan = 0f;
                break;
        }
        try {
            // A non-zero pan uses the three-argument play with pitch 1, leaving pitch unchanged.
            if (pan == 0f) {
                sound.play(volume);
            } else {
                sound.play(volume, 1f, pan);
            }
        } catch (RuntimeException ignored) {
            // Playback failures are ignored; this play is skipped.
        }
    }

    /**
     * Decoding and insertion happen under the lock, so concurrent plays of one payload decode it
     * once. A failed decode is logged and not cached, so the next play retries.
     */
    private static Sound getOrDecode(byte[] wav) {
        long key = contentKey(wav);
        synchronized (CACHE) {
            Sound hit = CACHE.get(key);
            if (hit != null) {
                return hit;
            }
            Sound created;
            try {
                byte[] normalized = WavCodec.normalizeTo16Bit(wav);
                created = Gdx.audio.newSound(new InMemoryFileHandle(normalized, "wav"));
            } catch (RuntimeException e) {
                System.err.println("[Wave] sound decode failed: " + e.getMessage());
                return null;
            }
            CACHE.put(key, created);
            return created;
        }
    }

    /**
     * Length fills the high 32 bits, XORed with the unsigned hash; payloads of equal length and
     * equal hash share a key and one Sound.
     */
    private static long contentKey(byte[] wav) {
        long h = Arrays.hashCode(wav) & 0xffffffffL;
        return ((long) wav.length << 32) ^ h;
    }
}
