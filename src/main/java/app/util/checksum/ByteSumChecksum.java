/*
 * Checksum that adds bytes as signed values and reports the low eight bits of the running total.
 */
package app.util.checksum;

import java.util.zip.Checksum;

public class ByteSumChecksum implements Checksum {
	private int sum;

	public ByteSumChecksum() {
		reset();
	}

	@Override
	public long getValue() {
		// Signed bytes still give the right low byte, for example 0xC8 plus 0x64 adds as -56 + 100
		// = 44, the same as 300 & 0xFF.
		return (sum & 0xFF);
	}

	@Override
	public void reset() {
		sum = 0;
	}

	@Override
	public void update(int b) {
		sum += b;
	}

	@Override
	public void update(byte[] buffer) {
		update(buffer, 0, buffer.length);
	}

	@Override
	public void update(byte[] buffer, int offset, int len) {
		while((len--)>0) {
			sum += buffer[offset++];
		}
	}
}
