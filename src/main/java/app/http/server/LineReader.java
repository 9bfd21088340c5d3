/*
 * Reads bytes up to and including a newline, at most len per call, returning -1 only when the
 * stream ends first.
 */
package app.http.server;

import java.io.IOException;
import java.io.InputStream;

public class LineReader {
	private InputStream input;

	public LineReader(InputStream is) {
		input = is;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		if (len <= 0)
			return 0;

		int cnt = 0;
		int c;

		while ((c = input.read()) != -1) {
			buf[off++] = (byte) c;
			cnt++;
			if (c == '\n' || cnt == len)
				break;
		}
		return cnt > 0 ? cnt : -1;
	}
}
