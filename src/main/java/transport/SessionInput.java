/*
 * Declares session reading of single bytes and byte ranges, draining into a ByteSink, and timed
 * waits for input.
 */
package transport;

import java.io.IOException;

import buffer.ByteSink;

public interface SessionInput {

    Buffer getBuffer();

    int readInto(ByteSink dest) throws IOException;

    boolean awaitInput(int timeout) throws IOException;

	int read() throws IOException;

	int read(byte[] tmp, int off, int len) throws IOException;

}
