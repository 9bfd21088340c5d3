/*
 * Reads bytes one at a time from the wrapped stream into the caller's array, stopping after a line
 * feed (byte 10), after len bytes, or at end of stream.
 */
package app.http.servlet;

import java.io.IOException;
import java.io.InputStream;

public class LineReader {
    private InputStream in;

    public LineReader(InputStream inputStream) {
        in = inputStream;
    }

    public int readLine(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        int count = 0;
        while (true) {
            int c = in.read();
            if (c == -1) {
                break;
            }
            b[off] = (byte) c;
            off++;
            count++;
            if (c == 10 || count == len) {
                break;
            }
        }
        if (count > 0) {
            return count;
        }
        // Returns -1 only when the stream ends before any byte is stored; a zero or negative len
        // returns 0 instead.
        return -1;
    }
}
