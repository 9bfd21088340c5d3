/*
 * Accepts an inserted chunk of text only when every char in it is below 128, and otherwise drops
 * the whole chunk by returning an empty string.
 */
package app.norlario;

import android.text.InputFilter;
import android.text.Spanned;

import org.test.flashtest.util.LogUtil;

public class AsciiInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String str = source.subSequence(start, end).toString();
            boolean isAscii = true;
            for (int i=0;i<str.length(); i++) {
                // Shifting right by 7 leaves a nonzero value for any char of 128 or more, e.g. 'é'
                // (233) gives 1.
                if ((str.charAt(i) >> 7) != 0) {
                    isAscii = false;
                }
            }
            if (isAscii)
                return source;
            else
                return "";
        } catch (Exception e) {
            // An exception also drops the chunk, through the empty string returned below.
            LogUtil.e(e);
        }
        return "";
    }
}
