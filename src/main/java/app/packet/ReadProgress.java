package app.packet;

import java.nio.ByteBuffer;

/**
 * How far a packet's body has been read into the read buffer (position) and into the packet's
 * own data (offset), so a read can resume where the last one stopped.
 */
public class ReadProgress {
    private final ByteBuffer buffer;
    private long position;
    private long offset;

    public ReadProgress(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void reset() {
        position = 0;
        offset = 0;
        buffer.clear();
    }
}
