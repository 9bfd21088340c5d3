/*
 * Writes to a Connection as single values, array ranges, strings or the contents of a Buffer2.
 * flush pushes out anything the implementation has buffered. Every operation can throw
 * IOException.
 */
package streams;

import buffer.Buffer2;

import java.io.IOException;

public abstract interface ConnectionOutput
{
  public abstract Connection getConnection();

  public abstract void writeTo(Buffer2 buffer)
    throws IOException;

  public abstract void writeString(String text)
    throws IOException;

  public abstract void flush()
    throws IOException;

  public abstract void write(int value)
    throws IOException;

  public abstract void write(byte[] buffer, int offset, int length)
    throws IOException;
}
