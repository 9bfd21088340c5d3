package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only hex digits (0-9, a-f, A-F) and spaces, as the hex search and address boxes
 * take them; any other typed or pasted character is dropped.
 */
public class HexInputFilter implements InputFilter {

    static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isHexDigit(c) || c == ' ') {
                if (sb != null) sb.append(c);
            } else if (sb == null) {
                sb = new StringBuilder(source.subSequence(start, i));
            }
        }
        return sb == null ? null : sb.toString();
    }
}
