/*
 * Bit-level access to byte arrays: one bit of a byte, counted from the least significant, or a
 * big-endian run of 1 to 32 bits at any bit offset.
 */
package media.mp4;

public abstract class BitUtils {
    public static int getBit(byte value, int bit) {
        if (bit >= 0 && bit < 8) {
            return (value >> bit) & 1;
        }
        // An out-of-range bit index is reported on standard error and yields 0.
        System.err.println("에러:" + bit);
        return 0;
    }

    // Reads up to 32 bits starting at the given bit offset, big-endian.
    public static int readBits(byte[] data, int bitOffset, int bitCount, boolean signed) {
        int emptyBits;
        if (bitCount < 1 || bitCount > 32) {
            throw new IllegalArgumentException("Number of bits must be in the range 1..32.");
        }
        int index = bitOffset >> 3;
        // Near the array end, the missing low bytes of the word stay zero. For {0xAB,0xCD} at
        // index 0, emptyBits is 16 and the word is 0xABCD0000.
        if (data.length - index <= 4) {
            emptyBits = (4 - (data.length - index)) * 8;
        } else {
            emptyBits = 0;
        }
        int word = 0;
        for (int shift = 32; shift > emptyBits; shift -= 8) {
            word |= (data[index] & 255) << (shift - 8);
            index++;
        }
        int aligned = word << (bitOffset % 8);
        if (index < data.length) {
            // Pulls the next byte's high bits into the gap left by the shift. At offset 4 with 8
            // bits, 0xABCD0000 << 4 keeps 0xBC. When the offset is byte-aligned, the shift by 8
            // adds nothing.
            aligned |= (data[index] & 255) >>> (8 - bitOffset % 8);
        }
        if (signed) {
            return aligned >> (32 - bitCount);
        }
        return aligned >>> (32 - bitCount);
    }
}
