/*
 * Converts an in-memory RIFF/WAVE byte array holding 8-bit unsigned PCM into a new 16-bit signed
 * little-endian PCM WAV. normalizeTo16Bit checks the RIFF/WAVE tags and walks the chunk list to
 * find the fmt and data chunks, then reads the channel count, sample rate and bit depth. For 8-bit
 * input, writeHeader16 writes a fresh 44-byte header and the loop widens each sample. Input that
 * is null, too short, untagged, lacking fmt or data, or already 16-bit or another depth comes back
 * as the same array. The le16/le32 and putLe16/putLe32 helpers read and write little-endian
 * integers for both steps.
 */
package com.taldafen.client.model.music;

final class WavCodec {

    private WavCodec() {}

    static byte[] normalizeTo16Bit(byte[] wav) {
        // 44 bytes is the smallest canonical WAV: 12-byte RIFF header, 24-byte fmt chunk and
        // 8-byte data chunk header.
        if (wav == null || wav.length < 44) {
            return wav;
        }
        // Only the "RIFF" tag at 0 and "WAVE" at 8 are checked; the RIFF size field at 4 is
        // ignored.
        if (wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F'
                || wav[8] != 'W' || wav[9] != 'A' || wav[10] != 'V' || wav[11] != 'E') {
            return wav;
        }

        // -1 means not found; a later chunk with the same ID overwrites an earlier one.
        int fmtOffset = -1;
        int fmtSize = 0;
        int dataOffset = -1;
        int dataSize = 0;

        // Chunks start after the 12-byte RIFF header, each with a 4-byte ID and a 4-byte
        // little-endian size; the loop runs only while a full 8-byte header fits.
        int pos = 12;
        while (pos + 8 <= wav.length) {
            int c0 = wav[pos] & 0xff;
            int c1 = wav[pos + 1] & 0xff;
            int c2 = wav[pos + 2] & 0xff;
            int c3 = wav[pos + 3] & 0xff;
            int sz = le32(wav, pos + 4);
            int body = pos + 8;

            if (c0 == 'f' && c1 == 'm' && c2 == 't' && c3 == ' ') {
                fmtOffset = body;
                fmtSize = sz;
            } else if (c0 == 'd' && c1 == 'a' && c2 == 't' && c3 == 'a') {
                dataOffset = body;
                dataSize = sz;
            }

            // Chunk bodies are padded to even length, so an odd size skips one pad byte. A size
            // with the top bit set reads as negative and ends the scan, as does a size near 2 GB
            // that carries pos past the int range.
            pos = body + sz + (sz & 1);
            if (sz < 0 || pos < 0) {
                break;
            }
        }

        // The fmt body must hold at least 16 bytes, enough for the fields read below.
        if (fmtOffset < 0 || dataOffset < 0 || fmtSize < 16) {
            return wav;
        }

        // Offsets within the fmt body: 2 is channels, 4 is sample rate, 14 is bits per sample; the
        // format tag at 0 is not read.
        int channels = le16(wav, fmtOffset + 2);
        int sampleRate = le32(wav, fmtOffset + 4);
        int bitsPerSample = le16(wav, fmtOffset + 14);

        if (bitsPerSample == 16) {
            return wav;
        }
        if (bitsPerSample != 8 || channels < 1) {
            return wav;
        }

        // A zero size, or one larger than what remains, takes the rest of the array; e.g. a
        // declared 1000 with 600 bytes left gives 600.
        int dataAvail = wav.length - dataOffset;
        int sampleCount = (dataSize > 0 && dataSize <= dataAvail) ? dataSize : dataAvail;
        // Counts bytes across all channels, so interleaving is kept and each byte becomes two.
        int outDataBytes = sampleCount * 2;
        byte[] out = new byte[44 + outDataBytes];
        writeHeader16(out, channels, sampleRate, outDataBytes);

        int o = 44;
        for (int i = 0; i < sampleCount; i++) {
            int u8 = wav[dataOffset + i] & 0xff;
            // Unsigned 8-bit centres on 128; shifting by 8 scales to 16-bit: 0 becomes -32768, 128
            // becomes 0, 255 becomes 32512.
            int s16 = (u8 - 128) << 8;
            out[o++] = (byte) (s16 & 0xff);
            out[o++] = (byte) ((s16 >> 8) & 0xff);
        }
        return out;
    }

    /**
     * Fills the first 44 bytes of a caller-sized array; the RIFF size is 36 + dataLen, and
     * byteRate is e.g. 22050 Hz mono → 44100.
     */
    private static void writeHeader16(byte[] wav, int channels, int sampleRate, int dataLen) {
        int byteRate = sampleRate * channels * 2;
        int blockAlign = channels * 2;
        wav[0] = 'R';
        wav[1] = 'I';
        wav[2] = 'F';
        wav[3] = 'F';
        putLe32(wav, 4, 36 + dataLen);
        wav[8] = 'W';
        wav[9] = 'A';
        wav[10] = 'V';
        wav[11] = 'E';
        wav[12] = 'f';
        wav[13] = 'm';
        wav[14] = 't';
        wav[15] = ' ';
        putLe32(wav, 16, 16);
        // Format tag 1 is uncompressed PCM.
        putLe16(wav, 20, 1);
        putLe16(wav, 22, channels);
        putLe32(wav, 24, sampleRate);
        putLe32(wav, 28, byteRate);
        putLe16(wav, 32, blockAlign);
        putLe16(wav, 34, 16);
        wav[36] = 'd';
        wav[37] = 'a';
        wav[38] = 't';
        wav[39] = 'a';
        putLe32(wav, 40, dataLen);
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /**
     * Returns a signed int, so sizes of 2^31 or more read as negative.
     */
    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff)
                | ((b[off + 1] & 0xff) << 8)
                | ((b[off + 2] & 0xff) << 16)
                | ((b[off + 3] & 0xff) << 24);
    }

    private static void putLe16(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
    }

    private static void putLe32(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
        b[off + 2] = (byte) ((v >> 16) & 0xff);
        b[off + 3] = (byte) ((v >> 24) & 0xff);
    }
}
