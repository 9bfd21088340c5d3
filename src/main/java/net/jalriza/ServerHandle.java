/*
 * Owns one listening socket: a ConnectionAcceptor bound to the address and a DirectReactor that
 * drives it. The constructor binds the socket and registers the acceptor for OP_ACCEPT, so a
 * handle is live as soon as it exists. close shuts the socket and then stops the reactor.
 */
package net.jalriza;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;

import javax.net.ssl.SSLContext;

import net.ixvevel.queue.ConnectionHandler;

import org.simpleframework.transport.reactor.DirectReactor;
import org.simpleframework.transport.reactor.Reactor;

class ServerHandle implements Closeable {
    private final ConnectionAcceptor acceptor;
    private final Reactor server;

    public ServerHandle(SocketAddress socketAddress, SSLContext sslContext, ConnectionHandler connectionHandler)
            throws IOException {
        acceptor = new ConnectionAcceptor(socketAddress, sslContext, connectionHandler);
        server = new DirectReactor();
        startListening();
    }

    /**
     * Any failure to register is rethrown as ListenerException, with the original exception as its
     * cause.
     */
    private void startListening() throws ListenerException {
        try {
            server.process(acceptor, SelectionKey.OP_ACCEPT);
        } catch (Exception e) {
            throw new ListenerException("Listen error", e);
        }
    }

    public SocketAddress getLocalAddress() {
        return acceptor.getLocalAddress();
    }

    @Override
    public void close() throws ListenerException {
        try {
            acceptor.closeServer();
            server.stop();
        } catch (Exception e) {
            throw new ListenerException("Close error", e);
        }
    }
}
