package text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string at each occurrence of a literal delimiter (e.g. "||"), keeping empty tokens.
 */
public class DelimitedTokenizer {
    private final List<String> tokens = new ArrayList<String>();

    public DelimitedTokenizer(String str, String delimiter) {
        int start = 0;
        int idx;
        while ((idx = str.indexOf(delimiter, start)) != -1) {
            tokens.add(str.substring(start, idx));
            start = idx + delimiter.length();
        }
        tokens.add(str.substring(start));
    }

    public int countTokens() {
        return tokens.size();
    }

    public String getToken(int index) {
        return tokens.get(index);
    }
}
