package app.text2;

public abstract class TextMatcher {
    
    protected char[] text = new char[0];
    protected int pos;
    protected int limit;

    protected TextMatcher() {
    }

    protected boolean isDigit(char ch) {
        return (ch >= '0' && ch <= '9');
    }

    protected void ensureCapacity(int size) {
        if (text.length < size) {
            text = new char[Math.max(size, text.length * 2)];
        }
    }

    protected abstract void scan();

    protected abstract void onReset();

    public void setText(String text) {
        if (text != null) {
            ensureCapacity(text.length());

            limit = text.length();
            text.getChars(0, limit, this.text, 0);

            onReset();
            scan();
        }
    }

    protected boolean consume(String test) {

        int len = test.length();

        if (pos + len > limit) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (toLowerCase(test.charAt(i)) != toLowerCase(text[pos + i])) {
                return false;
            }
        }

        pos += len;
        return true;
    }

    protected boolean isWhitespace(char ch) {
        switch (ch) {
            case '\u0020':
            case '\u0009':
            case '\n':
            case '\r':
                return true;
        }
        return false;
    }

    protected char toLowerCase(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            ch = (char) (ch + 32);
        }
        return ch;
    }
    
}
