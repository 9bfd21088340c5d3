/*
 * Reads an input stream to its end and returns the bytes decoded as a string in the platform
 * default charset, leaving the stream open for the caller.
 */
package org.test.flashtest.util.root;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Convert {
    public static String stream2string(final InputStream is) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];

        int count;
        while ((count = is.read(buf)) > 0) {
            baos.write(buf, 0, count);
        }
        String response = baos.toString();

        return response;
    }
}
