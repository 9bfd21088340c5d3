/*
 * Receiver that is told when a connection is established and asked to stop.
 */
package net.ixvevel.queue;

public interface ConnectionHandler {
    void onConnected(ConnectionInfo connectionInfo);

    void stop();
}
