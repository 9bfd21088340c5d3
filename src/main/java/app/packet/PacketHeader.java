package app.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 12-byte head of a Wi-Fi transfer packet: an int type and a long body length, read in as
 * many steps as the socket gives them.
 */
public class PacketHeader {
    private final byte[] bytes = new byte[12];
    private final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
    private int type;
    private long length;

    public byte[] getBytes() {
        return bytes;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /** How many of the 12 bytes have been read. */
    public int getHeaderRead() {
        return buffer.position();
    }

    public void parse() {
        type = buffer.getInt(0);
        length = buffer.getLong(4);
    }

    public int getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public void reset() {
        buffer.clear();
        type = 0;
        length = 0;
    }
}
