package com.taldafen.client.model.music;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

/**
 * Plays MIDI tracks through the JDK's sequencer and software synthesizer.
 */
public class MidiPlayer implements MidiBackend {

	Sequencer sequencer;
	Synthesizer synthesizer;
	/** Latest setVolume level, applied to each track as it starts. */
	private int level = 255;

	private synchronized void open() throws Exception {
		if (sequencer != null)
			return;
		synthesizer = MidiSystem.getSynthesizer();
		synthesizer.open();
		// false leaves the sequencer unconnected, so it plays only into the synthesizer wired
		// below.
		sequencer = MidiSystem.getSequencer(false);
		sequencer.open();
		sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
	}

	@Override
	public synchronized void play(byte[] midiBytes) {
		try {
			// Opens lazily, on the first play or on the first play after stop.
			open();
			sequencer.stop();
			sequencer.setSequence(MidiSystem.getSequence(new ByteArrayInputStream(midiBytes)));
			sequencer.setTickPosition(0);
			sequencer.start();
			// Reapplies the stored level to every channel as the new track starts.
			setVolume(0, level);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level 0..255, as the Ogg player takes it; MIDI channel volume (controller 7) is 0..127. The
	 * level applies to every channel of the track, and to later tracks.
	 */
	@Override
	public synchronized void setVolume(int channel, int level) {
		// Stored even while closed, so the next play applies it.
		this.level = level;
		if (synthesizer == null)
			return;
		try {
			// Clamped to 0..255 and then halved. For example, 255 gives 127 and 128 gives 64.
			int v = Math.max(0, Math.min(255, level)) >> 1;
			for (int ch = 0; ch < 16; ch++)
				synthesizer.getReceiver().send(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 7, v), -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the sequencer and synthesizer (the next play opens them again): the sequencer's thread
	 * is not a daemon, and an open one keeps the process alive after the window closes.
	 */
	@Override
	public synchronized void stop() {
		if (sequencer != null)
			sequencer.close();
		if (synthesizer != null)
			synthesizer.close();
		sequencer = null;
		synthesizer = null;
	}
}
