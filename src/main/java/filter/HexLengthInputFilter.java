package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An address box in hex: only hex digits, at most maxDigits of them in all.
 */
public class HexLengthInputFilter implements InputFilter {
    private final int maxDigits;

    public HexLengthInputFilter(int maxDigits) {
        this.maxDigits = maxDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (HexInputFilter.isHexDigit(c)) sb.append(c);
        }
        int room = maxDigits - (dest.length() - (dend - dstart));
        if (room <= 0) return "";
        if (sb.length() > room) sb.setLength(room);
        return sb.length() == end - start ? null : sb.toString();
    }
}
