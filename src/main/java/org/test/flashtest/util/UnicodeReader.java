package org.test.flashtest.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the encoding that the stream's byte order mark names (UTF-8, UTF-16 BE/LE,
 * UTF-32 BE/LE), skipping the mark; without a mark, in the given default encoding (the platform's
 * when null).
 */
public class UnicodeReader extends Reader {
    private static final int BOM_SIZE = 4;
    private final PushbackInputStream in;
    private final String defaultEnc;
    private InputStreamReader internal;

    public UnicodeReader(InputStream in, String defaultEnc) {
        this.in = new PushbackInputStream(in, BOM_SIZE);
        this.defaultEnc = defaultEnc;
    }

    public String getEncoding() {
        return internal == null ? null : internal.getEncoding();
    }

    private void init() throws IOException {
        if (internal != null)
            return;
        byte[] bom = new byte[BOM_SIZE];
        int n = 0, r;
        while (n < BOM_SIZE && (r = in.read(bom, n, BOM_SIZE - n)) > 0)
            n += r;
        String encoding;
        int unread;
        if (n >= 4 && bom[0] == 0 && bom[1] == 0 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
            encoding = "UTF-32BE";
            unread = n - 4;
        } else if (n >= 4 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0 && bom[3] == 0) {
            encoding = "UTF-32LE";
            unread = n - 4;
        } else if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
            encoding = "UTF-8";
            unread = n - 3;
        } else if (n >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
            encoding = "UTF-16BE";
            unread = n - 2;
        } else if (n >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
            encoding = "UTF-16LE";
            unread = n - 2;
        } else {
            encoding = defaultEnc;
            unread = n;
        }
        if (unread > 0)
            in.unread(bom, n - unread, unread);
        internal = (encoding == null || encoding.isEmpty()) ? new InputStreamReader(in) : new InputStreamReader(in, encoding);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        init();
        return internal.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        if (internal != null)
            internal.close();
        else
            in.close();
    }
}
