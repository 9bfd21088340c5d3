package audio.wav;

public class RiffHeader {
    private boolean valid = false;

    /**
     * Ensure that the wave is an RIFF WAVE format wave.
     *
     * @param headerData The header data block.
     */
    public RiffHeader(byte[] headerData) {
        String riff = new String(headerData, 0, 4);
        String wave = new String(headerData, 8, 4);
        if (riff.equals("RIFF") && wave.equals("WAVE")) {
            valid = true;
        }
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
