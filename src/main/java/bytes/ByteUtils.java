package bytes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class ByteUtils {

    public static final int readLittleEndianInt(InputStream in) throws IOException {
        int i1 = in.read();
        int i2 = in.read();
        int i3 = in.read();
        int i4 = in.read();
        if (i1 < 0 || i2 < 0 || i3 < 0 || i4 < 0) {
            throw new EOFException();
        }
        int i = (i1 & 0xFF) | ((i2 & 0xFF) << 8) | ((i3 & 0xFF) << 16) | ((i4 & 0xFF) << 24);
        return i;
    }

    public static final int getIntLE(byte[] array, int pos) {
        return (array[pos] & 0xff) | ((array[pos + 1] & 0xff) << 8) | ((array[pos + 2] & 0xff) << 16) | (array[pos + 3] << 24);
    }

    public static final long getLongLE(byte[] array, int pos) {
        return (getIntLE(array, pos) & 0xffffffffL) | ((long) getIntLE(array, pos + 4)) << 32;
    }

    public static final int getShortLE(byte[] array, int pos) {
        return (array[pos] & 0xff) | ((array[pos + 1] & 0xff) << 8);
    }

    public static final void putShortLE(byte[] array, int pos, int value) {
        if (pos < 0 || pos + 1 >= array.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        array[pos] = (byte) value;
        array[pos + 1] = (byte) (value >> 8);
    }

}
