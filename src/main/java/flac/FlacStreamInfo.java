/*
 * Decodes audio properties from the body of a FLAC STREAMINFO block: sample rate, channel count,
 * bits per sample, and a duration in seconds taken from the total sample count. All fields are
 * read from fixed offsets 10 to 17, after the block-size and frame-size fields. An array shorter
 * than 19 bytes marks the object invalid and leaves every field zero.
 */
package flac;

public class FlacStreamInfo {
    private boolean valid;
    private int channels;
    private int sampleRate;
    private int bitsPerSample;
    private float duration;

    public FlacStreamInfo(byte[] data) {
        valid = true;
        /**
         * skip min and max block size
         * Min block size (in samples) 2 bytes
         * Max block size (in samples) 2 bytes
         *
         * Min frame size (in bytes) 3 bytes
         * Max frame size (in bytes) 3 bytes
         */
        if (data.length < 19) {
            valid = false;
            return;
        }
        // readSampleRate builds the 20-bit rate already doubled, which the halving below undoes;
        // for 44100, bytes 0x0A, 0xC4 and a top nibble of 0x4 give 81920 + 6272 + 8 = 88200, which
        // halves to 44100.
        sampleRate = readSampleRate(data[10], data[11], data[12]);
        // Channels are bits 3 to 1 of byte 12 plus one, so 0x42 gives 1 + 1 = 2.
        channels = ((toUnsigned(data[12]) & 0x0e) >>> 1) + 1;
        sampleRate /= 2;
        // One bit from byte 12 and the top nibble of byte 13, plus one: 0x42 and 0xF0 give 0 + 15
        // + 1 = 16.
        bitsPerSample = ((toUnsigned(data[12]) & 0x01) << 4) + ((toUnsigned(data[13]) & 0xf0) >>> 4) + 1 ;
        // The 36-bit total uses the low nibble of byte 13 as bits 32 to 35 and bytes 14 to 17 as
        // the low word, masked so that a set top bit does not sign-extend.
        long totalSamples = ((long) (data[13] & 0x0f) << 32) | (readTotalSamples(data[13], data[14], data[15], data[16], data[17]) & 0xffffffffL);
        // A zero sample rate makes this double division yield Infinity or NaN rather than throw.
        duration = (float) ((double) totalSamples/ sampleRate);
    }

    private int readTotalSamples(byte b8, byte b7, byte b6, byte b5, byte b4) {
        int sec = (toUnsigned(b7) << 24) + (toUnsigned(b6) << 16) + (toUnsigned(b5) << 8) + toUnsigned(b4);
        return sec;
    }

    private int readSampleRate(byte b2, byte b1, byte b0) {
        int v = ((toUnsigned(b0) & 0xf0) >>> 3) + (toUnsigned(b1) << 5) + (toUnsigned(b2) << 13);
        return v;
    }

    private int toUnsigned(int value) {
        return value & 0xff;
    }

    public int getChannels() {
        return channels;
    }

    public String getDescription() {
        return "FLAC " + bitsPerSample + " bits";
    }

    public int getWholeDuration() {
        // The cast truncates toward zero, so 3.9 seconds reports as 3.
        return (int) duration;
    }

    public float getDuration() {
        return duration;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isValid() {
        return valid;
    }
}
