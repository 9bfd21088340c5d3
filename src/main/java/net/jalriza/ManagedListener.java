/*
 * A Listener that binds any number of addresses through a ListenerSet sharing one
 * ConnectionHandler; close shuts all of them down and stops the handler.
 */
package net.jalriza;

import java.io.IOException;
import java.net.SocketAddress;

import server.RequestHandler;
import request.RequestHandlerAdapter;

import net.ixvevel.queue.ConnectionHandler;

public class ManagedListener implements Listener {
    private boolean closed;
    private ConnectionHandler handler;
    private ListenerSet listeners;

    public ManagedListener(ConnectionHandler connectionHandler) {
        listeners = new ListenerSet(connectionHandler);
        handler = connectionHandler;
    }

    @Override
    public void close() throws IOException {
        // Only the first close that completes does the work; closed is set after both steps
        // return, so if one throws, a later close tries again.
        if (!closed) {
            listeners.close();
            handler.stop();
        }
        closed = true;
    }

    @Override
    public SocketAddress listen(SocketAddress socketAddress) throws IOException {
        // Listening after close fails with ListenerException instead of binding.
        if (closed) {
            throw new ListenerException("Connection is closed");
        }
        return listeners.listen(socketAddress);
    }

    public ManagedListener(RequestHandler requestHandler) throws IOException {
        this(new RequestHandlerAdapter(requestHandler));
    }
}
