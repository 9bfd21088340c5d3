/*
 * Reads from a Connection one byte at a time, into a range of an array, or into a Buffer2, and can
 * skip ahead by a count. Every read operation can throw IOException.
 */
package streams;

import buffer.Buffer2;

import java.io.IOException;

public abstract interface ConnectionInput
{
  public abstract Connection getConnection();

  public abstract int readTo(Buffer2 buffer)
    throws IOException;

  public abstract boolean skip(int count)
    throws IOException;

  public abstract int read()
    throws IOException;

  public abstract int read(byte[] buffer, int offset, int length)
    throws IOException;
}
