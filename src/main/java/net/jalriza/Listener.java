/*
 * Contract: listen binds an address and returns one; close stops listening.
 */
package net.jalriza;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;

public interface Listener extends Closeable {
    SocketAddress listen(SocketAddress socketAddress) throws IOException;
}
