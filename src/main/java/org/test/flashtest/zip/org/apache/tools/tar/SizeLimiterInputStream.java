package org.test.flashtest.zip.org.apache.tools.tar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most the given number of bytes (one tar entry) from the stream under it. Closing it
 * leaves the stream under it open, so the archive's next entry can still be read.
 */
public class SizeLimiterInputStream extends FilterInputStream {

	private long left;

	public SizeLimiterInputStream(InputStream in, long size) {
		super(in);
		this.left = size;
	}

	@Override
	public int read() throws IOException {
		if (left <= 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			left--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (left <= 0) {
			return -1;
		}
		int n = in.read(b, off, (int) Math.min(len, left));
		if (n > 0) {
			left -= n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(Math.min(n, left));
		left -= skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(in.available(), left);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() {
	}
}
