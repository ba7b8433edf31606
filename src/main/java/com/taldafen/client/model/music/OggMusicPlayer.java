package com.taldafen.client.model.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;

/**
 * Plays looping OGG Vorbis music via libGDX's audio backend, fed from an
 * in-memory byte stream through a {@link FileHandle} wrapper.
 *
 * When {@code Gdx.audio} is null, {@link #play(byte[])} does nothing.
 *
 * libGDX's OpenAL audio is not thread-safe: the render loop streams every playing Music in
 * {@code audio.update()}, so the Music calls run on that thread (posted, in call order) when there
 * is an application.
 *
 * Volume is kept locally so that {@link #setVolume(int)} works even if
 * called before any music has started playing — the most recent value is
 * applied to the next track that does start.
 */
public final class OggMusicPlayer {

    /** Checks for the "OggS" magic header. */
    public static boolean isOgg(byte[] data) {
        // Checks only the first four bytes; the rest of the stream is not validated.
        return data != null
                && data.length >= 4
                && data[0] == 'O'
                && data[1] == 'g'
                && data[2] == 'g'
                && data[3] == 'S';
    }

    private static Music current;
    /** Most recent setVolume() value, 0..255 — applied whenever a track is started. */
    private static int currentVolume = 255;

    private OggMusicPlayer() {
    }

    private static void onAudioThread(Runnable r) {
        if (Gdx.app != null) {
            Gdx.app.postRunnable(r);
        } else {
            r.run();
        }
    }

    /** Stops any currently-playing track and starts a new one from the given bytes. */
    public static void play(byte[] oggBytes) {
        onAudioThread(() -> playNow(oggBytes));
    }

    private static synchronized void playNow(byte[] oggBytes) {
        if (oggBytes == null || oggBytes.length == 0) {
            return;
        }
        if (Gdx.audio == null) {
            // No audio backend available.
            return;
        }
        // Stopping first disposes the old track, so at most one Music is held.
        stopNow();
        try {
            FileHandle fh = new InMemoryFileHandle(oggBytes, "ogg");
            Music m = Gdx.audio.newMusic(fh);
            // Held at once, so a failure below disposes it through stopNow; the old track is
            // already stopped and nothing plays.
            current = m;
            m.setLooping(true);
            m.setVolume(volume01(currentVolume));
            m.play();
        } catch (RuntimeException ex) {
            System.err.println("[OggMusicPlayer] play failed: " + ex.getMessage());
            stopNow();
        }
    }

    public static void stop() {
        onAudioThread(OggMusicPlayer::stopNow);
    }

    private static synchronized void stopNow() {
        if (current != null) {
            try {
                current.stop();
                // Errors are swallowed so current is always cleared.
                current.dispose();
            } catch (RuntimeException ignored) {
            }
            current = null;
        }
    }

    /** Volume in 0..255; maps to libGDX's 0.0..1.0 scale. */
    public static synchronized void setVolume(int level) {
        // Out-of-range levels are clamped: 300 becomes 255, -5 becomes 0.
        currentVolume = level < 0 ? 0 : (level > 255 ? 255 : level);
        onAudioThread(OggMusicPlayer::applyVolume);
    }

    private static synchronized void applyVolume() {
        if (current != null) {
            try {
                current.setVolume(volume01(currentVolume));
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static float volume01(int level) {
        // For example, 128 maps to about 0.502.
        return level / 255f;
    }
}
