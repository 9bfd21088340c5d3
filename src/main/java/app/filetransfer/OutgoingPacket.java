/*
 * Contract for outgoing packets that can be cancelled, report a type and creation time, and
 * serialize into a ByteBuffer.
 */
package app.filetransfer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public interface OutgoingPacket {
	void cancel();
	boolean isCancelled();
	int getType();
	long getTimestamp();
	boolean write(ByteBuffer bb) throws UnsupportedEncodingException;
}
