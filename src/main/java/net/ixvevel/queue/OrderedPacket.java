/*
 * Wraps a packet so that closing it is tied to the packet's position in a queue; every other call
 * passes straight to the wrapped packet.
 */
package net.ixvevel.queue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Queue;

class OrderedPacket implements Packet {
    private final Packet delegate;
    private final Queue queue;

    public OrderedPacket(Packet delegate, Queue queue) {
        this.delegate = delegate;
        this.queue = queue;
    }

    @Override
    public int fill(ByteBuffer byteBuffer) throws PacketException {
        return delegate.fill(byteBuffer);
    }

    @Override
    public long getId() {
        return delegate.getId();
    }

    @Override
    public Packet split() throws PacketException {
        return delegate.split();
    }

    @Override
    public int getType() {
        return delegate.getType();
    }

    @Override
    public void close() throws PacketException {
        // This is an identity check: only the queue's current head may close, and any other packet
        // gets a PacketException. The delegate closes before it is polled, so if its close throws,
        // it stays at the head.
        if (queue.peek() != delegate) {
            throw new PacketException("Close out of sequence");
        }
        delegate.close();
        queue.poll();
    }

    @Override
    public int compareTo(Packet o) {
        return delegate.compareTo(o);
    }

    @Override
    public int writeTo(ByteChannel channel) throws IOException {
        return delegate.writeTo(channel);
    }

    @Override
    public int length() {
        return delegate.length();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean isFlagged() {
        return delegate.isFlagged();
    }
}
