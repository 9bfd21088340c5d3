/*
 * Sends packets into a SocketBuffer built from the connection and the limit, paired with a
 * FlushingEncoder over the output and that buffer; a declined offer triggers a flush.
 */
package net.ixvevel.queue;

import java.io.IOException;

import transport.Output;

class PacketWriter implements PacketSink {
    private final PacketBuffer buffer;
    private final Encoder encoder;

    public PacketWriter(ConnectionInfo connectionInfo, Output output, int limit) {
        this.buffer = new SocketBuffer(connectionInfo, limit);
        this.encoder = new FlushingEncoder(output, buffer);
    }

    @Override
    public void write(Packet packet) throws IOException {
        if (!buffer.offer(packet)) {
            encoder.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // The encoder closes before the buffer it was built on.
        encoder.close();
        buffer.close();
    }
}
