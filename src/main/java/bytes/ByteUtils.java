/*
 * Static helpers that read little-endian integers from a stream or a byte array and write a
 * little-endian 16-bit value into an array; the array readers do no bounds checks of their own.
 */
package bytes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class ByteUtils {

    public static final int readLittleEndianInt(InputStream in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        // All four reads run before the check, so a short stream is read to its end before
        // EOFException is thrown.
        if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
            throw new EOFException();
        }
        return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
    }

    public static final int getIntLE(byte[] array, int pos) {
        // The top byte needs no mask, because shifting left by 24 pushes its sign-extended bits
        // out of the int.
        return (array[pos] & 0xff) | ((array[pos + 1] & 0xff) << 8) | ((array[pos + 2] & 0xff) << 16) | (array[pos + 3] << 24);
    }

    public static final long getLongLE(byte[] array, int pos) {
        // The low word is masked to 32 bits so a negative value such as -1 becomes 0xFFFFFFFF and
        // does not fill the high half with ones.
        return (getIntLE(array, pos) & 0xffffffffL) | ((long) getIntLE(array, pos + 4)) << 32;
    }

    public static final int getShortLE(byte[] array, int pos) {
        // The result is unsigned, from 0 to 65535.
        return (array[pos] & 0xff) | ((array[pos + 1] & 0xff) << 8);
    }

    public static final void putShortLE(byte[] array, int pos, int value) {
        // Checking first means a bad position writes neither byte.
        if (pos < 0 || pos + 1 >= array.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        array[pos] = (byte) value;
        array[pos + 1] = (byte) (value >> 8);
    }

}
