/*
 * Accepts TCP connections on a non-blocking server channel and hands each one, wrapped in a
 * ConnectionContext, to a ConnectionHandler. The constructor binds the channel. A reactor selects
 * it for accepts through getChannel and calls run, which drains every pending connection. Each
 * accepted socket is made non-blocking with Nagle's algorithm off, and it gets an SSLEngine when
 * an SSLContext was given. cancel and closeServer close the listening channel.
 */
package net.jalriza;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import net.ixvevel.queue.ConnectionHandler;

import org.simpleframework.transport.reactor.Operation;

class ConnectionAcceptor implements Operation {
    private final ServerSocketChannel channel = ServerSocketChannel.open();
    private final ServerSocket socket = channel.socket();
    private final ConnectionHandler handler;
    private final SSLContext sslContext;

    /**
     * If binding fails, the freshly opened channel is closed before the exception is rethrown, so
     * a failed constructor leaves no open socket.
     */
    public ConnectionAcceptor(SocketAddress socketAddress, SSLContext sslContext, ConnectionHandler connectionHandler) throws IOException {
        this.handler = connectionHandler;
        this.sslContext = sslContext;
        try {
            bind(socketAddress);
        } catch (IOException exception) {
            channel.close();
            throw exception;
        }
    }

    private void acceptConnections() throws IOException {
        // A non-blocking accept returns null once no connection is pending, which ends the loop;
        // one call to run can accept several connections.
        for(SocketChannel socketChannel = channel.accept(); socketChannel != null; socketChannel = channel.accept()) {
            configureChannel(socketChannel);
            if (sslContext == null) {
                handleConnection(socketChannel, null);
            } else {
                handleSecureConnection(socketChannel);
            }
        }
    }

    private void bind(SocketAddress socketAddress) throws IOException {
        channel.configureBlocking(false);
        socket.setReuseAddress(true);
        // Reuse-address lets a restart bind a port still in TIME_WAIT; 100 is the backlog of
        // pending connections.
        socket.bind(socketAddress, 100);
    }

    private void configureChannel(SocketChannel socketChannel) throws IOException {
        socketChannel.socket().setTcpNoDelay(true);
        socketChannel.configureBlocking(false);
    }

    /**
     * Sleeps 10 ms and swallows interruption, so a failing accept returns to the reactor only
     * after a short delay.
     */
    private void pauseBriefly() {
        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
    }

    private void handleSecureConnection(SocketChannel socketChannel)
            throws IOException {
        SSLEngine sslEngine = sslContext.createSSLEngine();
        try {
            handleConnection(socketChannel, sslEngine);
        } catch (Exception ex) {
            socketChannel.close();
        }
    }

    /**
     * A null sslEngine means a plain connection. If the handler throws, the socket is closed and
     * the exception is not propagated, so one bad connection does not end the accept loop.
     */
    private void handleConnection(SocketChannel socketChannel, SSLEngine sslEngine)
            throws IOException {
        ConnectionContext connectionContext = new ConnectionContext(socketChannel, sslEngine);
        try {
            handler.onConnected(connectionContext);
        } catch (Exception ex) {
            socketChannel.close();
        }
    }

    @Override
    public SelectableChannel getChannel() {
        return channel;
    }

    @Override
    public void cancel() {
        try {
            closeServer();
        } catch (Throwable throwable) { }
    }

    public void closeServer() throws IOException {
        channel.close();
    }

    public SocketAddress getLocalAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public void run() {
        try {
            acceptConnections();
        } catch (Exception exception) {
            pauseBriefly();
        }
    }
}
