package inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * A number box bounded to min..max (the comic viewer's page and seconds boxes): an edit is taken
 * only when the whole text it leaves is a whole number within the bounds.
 */
public class MinMaxInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public MinMaxInputFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Clearing the box is allowed, so the user can type a new number.
        if (result.isEmpty()) return null;
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) return null;
        } catch (NumberFormatException e) {
            // not a number: the edit is refused
        }
        return "";
    }
}
