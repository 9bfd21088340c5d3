package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An address box in decimal: only the digits 0-9, at most maxDigits of them in all.
 */
public class DecimalInputFilter implements InputFilter {
    private final int maxDigits;

    public DecimalInputFilter(int maxDigits) {
        this.maxDigits = maxDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        int room = maxDigits - (dest.length() - (dend - dstart));
        if (room <= 0) return "";
        if (sb.length() > room) sb.setLength(room);
        return sb.length() == end - start ? null : sb.toString();
    }
}
