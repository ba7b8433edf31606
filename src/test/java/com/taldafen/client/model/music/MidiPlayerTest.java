/*
 * Checks that a MIDI file given to signlink.playMidi, with a MidiPlayer set as backend, runs on
 * that player's sequencer, and that endMidi followed by nullLoader closes it. The test is skipped
 * when the JDK synthesizer cannot open, which synthesizerOpens probes by opening and closing it.
 */
package com.taldafen.client.model.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;

import com.taldafen.client.signlink;

class MidiPlayerTest {

	/**
	 * The JDK synthesizer needs an audio line. Without a sound card, an ALSA default device of type
	 * null gives it one: ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:<file holding
	 * pcm.!default { type null }>.
	 */
	static boolean synthesizerOpens() {
		try {
			Synthesizer s = MidiSystem.getSynthesizer();
			s.open();
			s.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void aMidiTrackPlaysThroughSignlinkUntilEndMidiClosesIt() throws Exception {
		assumeTrue(synthesizerOpens(), "the JDK synthesizer finds no audio line");
		Sequence seq = new Sequence(Sequence.PPQ, 24);
		Track t = seq.createTrack();
		for (int i = 0; i < 8; i++) {
			// Eight notes, one per beat at 24 ticks each, each released 20 ticks after it starts.
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 100), i * 24));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 24 + 20));
		}
		ByteArrayOutputStream midi = new ByteArrayOutputStream();
		MidiSystem.write(seq, 0, midi);

		MidiPlayer player = new MidiPlayer();
		signlink.startPools();
		signlink.setMidiBackend(player);
		try {
			assertTrue(signlink.playMidi(midi.toByteArray(), 1));
			// Waiting on an empty task sent to musicpool gives the playback queued there before it
			// time to start before the sequencer is read.
			signlink.musicpool.submit(() -> {}).get();
			Sequencer sequencer = player.sequencer;
			assertTrue(sequencer.isRunning());
			// The last note-off falls at 7 * 24 + 20 = 188 ticks, which is the sequence length.
			assertEquals(7 * 24 + 20, sequencer.getTickLength());
			signlink.endMidi();
			signlink.nullLoader();
			assertFalse(sequencer.isOpen());
		} finally {
			// Stops the player even when an assertion fails.
			player.stop();
		}
	}
}
