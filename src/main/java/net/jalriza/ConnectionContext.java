/*
 * Per-connection data passed to the handler: the accepted channel, an SSLEngine that is null for
 * plain connections, and an attribute map that starts empty.
 */
package net.jalriza;

import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLEngine;

import net.ixvevel.queue.ConnectionInfo;

class ConnectionContext implements ConnectionInfo {
    private final Map attributes = new HashMap();
    private final SSLEngine engine;
    private final SocketChannel channel;

    public ConnectionContext(SocketChannel socketChannel, SSLEngine sslEngine) {
        engine = sslEngine;
        channel = socketChannel;
    }

    @Override
    public SocketChannel getChannel() {
        return channel;
    }

    @Override
    public Map getAttributes() {
        return attributes;
    }

    @Override
    public SSLEngine getSslEngine() {
        return engine;
    }
}
