/*
 * Plain TCP socket that also meets the SocketLike contract. Both factories create an unconnected
 * socket and connect it with a millisecond timeout, where zero waits with no limit; connectHost
 * resolves the host name when building the address, and connection failures surface as
 * IOException.
 */
package net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import java.util.logging.Logger;

public class PlainSocket extends Socket implements SocketLike {

  private static Logger logger = Logger.getLogger("PlainSocket");

  protected String name;

  public static PlainSocket connectHost(final String host, final int port, final int timeout) throws IOException {
    PlainSocket so = new PlainSocket();
    InetSocketAddress address = new InetSocketAddress(host, port);
    so.connect(address, timeout);
    return so;
  }

  public static PlainSocket connectAddress(final InetAddress host, final int port, final int timeout) throws IOException {
    PlainSocket so = new PlainSocket();
    InetSocketAddress address = new InetSocketAddress(host, port);
    so.connect(address, timeout);
    return so;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public boolean isConnected() {
    return super.isConnected();
  }

}
