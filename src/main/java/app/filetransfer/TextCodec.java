package app.filetransfer;

import java.io.UnsupportedEncodingException;

/**
 * Decodes a packet's text bytes.
 */
public class TextCodec {
    public static String decode(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
