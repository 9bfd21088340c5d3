package codeparser;

import java.util.ArrayList;
import java.util.List;

/**
 * A source file split into tokens, in order, each with its kind.
 */
public class CodeDocument {
    public static final int PLAIN = 0;
    public static final int KEYWORD = 1;
    public static final int COMMENT = 2;
    public static final int STRING = 3;
    public static final int NUMBER = 4;

    public static class Token {
        public final int kind;
        public final String text;

        public Token(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private final List<Token> tokens = new ArrayList<>();

    public void add(int kind, String text) {
        if (text.length() > 0)
            tokens.add(new Token(kind, text));
    }

    public List<Token> getTokens() {
        return tokens;
    }
}
