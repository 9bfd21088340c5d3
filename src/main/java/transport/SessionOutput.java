/*
 * Declares session writing of strings, single bytes, byte ranges and ByteSink contents, plus flush
 * and Buffer access through getSink.
 */
package transport;

import java.io.IOException;

import buffer.ByteSink;

public interface SessionOutput {

	Buffer getSink();

	void writeString(String buffer) throws IOException;

	void writeFrom(ByteSink buffer) throws IOException;

	void write(int b) throws IOException;

	void flush() throws IOException;

	void write(byte[] buf, int i, int writechunk) throws IOException;

}
