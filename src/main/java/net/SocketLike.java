/*
 * Socket-shaped contract covering connection state, closing, streams, local endpoint, buffer sizes
 * and read timeout, so callers can drive a java.net.Socket subclass such as PlainSocket or any
 * other implementation through the same calls.
 */
package net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public interface SocketLike {

  /**
   * Returns the name of this instance.
   */
  public String getName();

  public boolean isConnected();

  public void close() throws IOException;

  public InputStream getInputStream() throws IOException;

  public OutputStream getOutputStream() throws IOException;

  public int getLocalPort();

  public InetAddress getLocalAddress();

  public void setSendBufferSize(final int size) throws SocketException;

  public void setReceiveBufferSize(final int size) throws SocketException;

  public void setSoTimeout(final int timeout) throws SocketException;

  public int getSoTimeout() throws SocketException;

}
