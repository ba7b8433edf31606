/*
 * Contract for playing raw MIDI bytes, per-channel volume and stopping.
 */
package com.taldafen.client.model.music;

public interface MidiBackend {
    void play(byte[] midiBytes);
    void setVolume(int channel, int level);
    void stop();
}
