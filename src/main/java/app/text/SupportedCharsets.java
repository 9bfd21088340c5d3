package app.text;

import java.nio.charset.Charset;

/**
 * The one charset LineReader reads: its line ends are found byte by byte, so only US-ASCII.
 */
final class SupportedCharsets {
    static final Charset SUPPORTED = Charset.forName("US-ASCII");

    private SupportedCharsets() {
    }
}
