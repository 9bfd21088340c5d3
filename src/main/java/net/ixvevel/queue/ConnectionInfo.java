/*
 * Read access to a connection's socket channel, its raw attribute map and its SSL engine.
 */
package net.ixvevel.queue;

import java.nio.channels.SocketChannel;
import java.util.Map;

import javax.net.ssl.SSLEngine;

public interface ConnectionInfo {

    SocketChannel getChannel();

    Map getAttributes();

    SSLEngine getSslEngine();
}
