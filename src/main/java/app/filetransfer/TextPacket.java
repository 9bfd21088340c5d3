/*
 * Builds a type 1 outgoing packet for a text message. write emits the type int, a long length, a
 * count int of 1, the UTF-8 byte length int and the bytes.
 */
package app.filetransfer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class TextPacket implements OutgoingPacket {
	boolean cancelled;
	int type;
	String text;
	long timestamp;

	public TextPacket(String message) {
		this.text = message;
		this.type = 1;
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean write(ByteBuffer bb) throws UnsupportedEncodingException {
		byte[] sourceBytes = text.getBytes("UTF-8");
		// A multi-byte character counts by its encoded bytes; for example, "é" encodes to 2 bytes,
		// giving a length of 10 and 22 bytes written.
		long length = 4 + 4 + sourceBytes.length;

		bb.putInt(type);
		bb.putLong(length);

		bb.putInt(1);
		bb.putInt(sourceBytes.length);
		bb.put(sourceBytes);
		return true;
	}
}
