/*
 * Tracks the ServerHandle created for each listen call, so that one close shuts them all down and
 * empties the set.
 */
package net.jalriza;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import net.ixvevel.queue.ConnectionHandler;

@SuppressWarnings("rawtypes")
class ListenerSet extends HashSet implements Closeable {
    private final ConnectionHandler handler;

    public ListenerSet(ConnectionHandler connectionHandler) {
        handler = connectionHandler;
    }

    public SocketAddress listen(SocketAddress socketAddress) throws IOException {
        return listenWithContext(socketAddress, null);
    }

    @Override
    public void close() throws IOException {
        // Closes handles in iteration order; an exception from one stops the loop before clear
        // runs.
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            ((Closeable) iterator.next()).close();
        }
        clear();
    }

    /**
     * Creating the ServerHandle binds and starts listening at once, but the handle is tracked only
     * when a handler exists. Returns the bound local address, so a port of 0 reports the port
     * actually chosen.
     */
    public SocketAddress listenWithContext(SocketAddress socketAddress, SSLContext sslContext)
            throws IOException {
        ServerHandle serverHandle = new ServerHandle(socketAddress, sslContext,
                handler);
        if (handler != null) {
            add(serverHandle);
        }
        return serverHandle.getLocalAddress();
    }
}
