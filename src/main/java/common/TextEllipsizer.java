package common;

/**
 * Shortens a name for the browser's preview lists: a name longer than max characters keeps its
 * start and its end (so the extension stays) around "...".
 */
public final class TextEllipsizer {
    public static final TextEllipsizer INSTANCE = new TextEllipsizer();

    private TextEllipsizer() {
    }

    public String ellipsize(String text, int max) {
        if (text == null || text.length() <= max || max < 5) {
            return text;
        }
        int keep = max - 3;
        int head = (keep + 1) / 2;
        int tail = keep / 2;
        return text.substring(0, head) + "..." + text.substring(text.length() - tail);
    }
}
