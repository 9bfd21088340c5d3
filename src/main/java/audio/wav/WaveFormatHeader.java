/*
 * Parses a WAVE "fmt" chunk passed as a byte block that starts with the chunk id. It reads the
 * channel count, sample rate and byte rate as little-endian fields. The header is valid only when
 * the id matches and the format code at offset 8 is 1; otherwise every field stays 0.
 */
package audio.wav;

public class WaveFormatHeader {
    private boolean valid = false;
    private int audioFormat;
    private int channels;
    private int sampleRate;
    private int byteRate;

    /**
     * Ensure we understand the encoding of the format header and the header is valid.
     *
     * @param headerData The header data block.
     */
    public WaveFormatHeader(byte[] headerData) {
        if (new String(headerData, 0, 3).equals("fmt") && headerData[8] == 1) { // 1 = pcm|integer format
            audioFormat = headerData[8];
            // Bytes 12 to 15 of 0x44, 0xAC, 0x00, 0x00 combine to 0xAC44, which is 44100.
            sampleRate = toUnsigned(headerData[15]) * 0x1000000 + toUnsigned(headerData[14]) * 0x10000 + toUnsigned(headerData[13]) * 0x100 + toUnsigned(headerData[12]);
            byteRate = toUnsigned(headerData[19]) * 0x1000000 + toUnsigned(headerData[18]) * 0x10000 + toUnsigned(headerData[17]) * 0x100 + toUnsigned(headerData[16]);
            // Only the low byte of the two-byte channel field is read.
            channels = toUnsigned(headerData[10]);
            valid = true;
        }
    }

    /**
     * Bytes are signed when widened, so the mask maps (byte) 0xAC, which is -84, to 172.
     */
    private int toUnsigned(int i) {
        return i & 0xFF;
    }

    public int getChannels() {
        return channels;
    }

    public int getByteRate() {
        return byteRate;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isValid() {
        return valid;
    }

    public String toString() {
        String result = "";
        result += "RIFF-WAVE Header:\n";
        result += "Is valid?: " + valid;
        return result;
    }
}
