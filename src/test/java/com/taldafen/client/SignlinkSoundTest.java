/*
 * Checks how signlink routes music and sound effects, with no sound device: Gdx.audio is swapped
 * for a dynamic proxy that logs every call as "owner.method" in calls and its argument array in
 * args, and signlink gets a MIDI backend that logs to the same calls list. Music work is handed to
 * signlink's musicpool, so musicCalls first waits on that pool, then takes a snapshot of the log
 * and clears it. Both tests share the static lists and the installed backends.
 */
package com.taldafen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.taldafen.client.model.music.MidiBackend;

/**
 * signlink's sound calls against a recording libGDX Audio and MIDI backend: no sound device.
 */
class SignlinkSoundTest {

	/**
	 * Appended from pool threads while the test thread reads it, hence the copy-on-write list.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * One argument array for each proxy call; the MIDI backend writes to calls only, never here.
	 */
	static final List<Object[]> args = new CopyOnWriteArrayList<Object[]>();

	/**
	 * Proxies that come back from newMusic and newSound are recorders too, so the Music and Sound
	 * objects log under "music" and "sound".
	 */
	static Object recorder(Class<?> type, String name) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// Object methods are answered without logging: equals by identity, hashCode 0,
			// toString the recorder's name.
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : name;
			calls.add(name + "." + m.getName());
			args.add(a);
			if (m.getName().equals("newMusic"))
				return recorder(Music.class, "music");
			if (m.getName().equals("newSound"))
				return recorder(Sound.class, "sound");
			Class<?> r = m.getReturnType();
			// A proxy method with a primitive return type cannot return null, so boolean, float
			// and long get false, 0f and 0L; every other type gets null.
			return r == boolean.class ? (Object) false : r == float.class ? (Object) 0f : r == long.class ? (Object) 0L : null;
		});
	}

	/**
	 * Logs just the method name; the bytes, channel and level are not kept.
	 */
	static final MidiBackend midi = new MidiBackend() {
		public void play(byte[] midiBytes) { calls.add("midi.play"); }
		public void setVolume(int channel, int level) { calls.add("midi.setVolume"); }
		public void stop() { calls.add("midi.stop"); }
	};

	@BeforeAll
	static void install() {
		// From here on, every libGDX audio call that signlink makes is recorded.
		Gdx.audio = (Audio) recorder(Audio.class, "audio");
		// Creates musicpool, which musicCalls waits on.
		signlink.startPools();
		signlink.setMidiBackend(midi);
	}

	@AfterAll
	static void uninstall() {
		// Undoes the setup so that later test classes do not reach the recorders.
		signlink.nullLoader();
		Gdx.audio = null;
	}

	static List<String> musicCalls() throws Exception {
		// An empty task, waited on, lets the music work queued before it run first, as long as the
		// pool runs tasks in submission order.
		signlink.musicpool.submit(() -> {}).get();
		List<String> got = Arrays.asList(calls.toArray(new String[0]));
		calls.clear();
		return got;
	}

	@Test
	void tracksGoToThePlayerOfTheirDataAndASwitchStopsTheOther() throws Exception {
		// These bytes begin with the MIDI header tag "MThd"; the Ogg bytes below begin with
		// "OggS". The player is chosen by this content.
		byte[] mid = "MThd\0\0\0\6".getBytes();
		byte[] ogg = "OggS\0\2".getBytes();
		assertTrue(signlink.playMidi(mid, 1));
		assertEquals(List.of("midi.play"), musicCalls());
		// Switching to Ogg stops the MIDI backend before libGDX Music is opened, set to loop,
		// given a volume and played.
		assertTrue(signlink.playMidi(ogg, 2));
		assertEquals(List.of("midi.stop", "audio.newMusic", "music.setLooping", "music.setVolume", "music.play"),
				musicCalls());
		signlink.adjustMidiVolume(51);
		// The last argument array is the one from setVolume: level 51 arrives as 51 / 255 = 0.2f.
		assertEquals(0.2f, (Float) args.get(args.size() - 1)[0], 1e-6);
		assertEquals(List.of("music.setVolume"), musicCalls());
		// Going back to MIDI stops and disposes of the Music before the backend plays.
		signlink.playMidi(mid, 1);
		assertEquals(List.of("music.stop", "music.dispose", "midi.play"), musicCalls());
		// The Music was already disposed of, so ending playback only stops the MIDI backend.
		signlink.endMidi();
		assertEquals(List.of("midi.stop"), musicCalls());
	}

	@Test
	void an8BitWaveReachesLibgdxAs16BitAtItsVolume() throws Exception {
		// 47 bytes: a 12-byte RIFF header, a 24-byte fmt chunk (PCM, mono, 8000 Hz, 8 bits), an
		// 8-byte data header and three samples. The RIFF size is 47 - 8 = 39.
		ByteBuffer b = ByteBuffer.allocate(47).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(39).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(3).put(new byte[] { 0, (byte) 128, (byte) 255 });
		// The wave is converted and played off the test thread, so the loop below polls for it.
		signlink.playWave(b.array(), 50);
		// Waits at most 100 × 20 ms = 2 s for sound.play to appear.
		for (int i = 0; i < 100 && !calls.contains("sound.play"); i++)
			Thread.sleep(20);
		int newSound = calls.indexOf("audio.newSound");
		// The FileHandle passed to newSound holds the converted wave.
		ByteBuffer sent = ByteBuffer.wrap(((FileHandle) args.get(newSound)[0]).readBytes()).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 34 of a 44-byte PCM header is bits per sample, now 16.
		assertEquals(16, sent.getShort(34));
		// Samples start at 44: unsigned 0 becomes (0 - 128) << 8 = -32768, 128 becomes 0 at offset
		// 46, and 255 becomes 127 << 8 = 32512 at offset 48.
		assertEquals(-32768, sent.getShort(44));
		assertEquals(32512, sent.getShort(48));
		// Volume 50 reaches sound.play as 0.5f.
		assertEquals(0.5f, (Float) args.get(calls.indexOf("sound.play"))[0]);
		calls.clear();
		args.clear();
	}
}
