/*
 * Input filter that accepts an inserted span only when every character is ASCII; otherwise, or if
 * reading the span throws, it returns an empty string so nothing is inserted.
 */
package share;

import android.text.InputFilter;
import android.text.Spanned;

import org.test.flashtest.util.LogUtil;

public class AsciiInputFilter implements InputFilter {

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    boolean ascii = true;
    try {
      CharSequence cs = source.subSequence(start, end);
      String str = cs.toString();
      for (int i=0; i<str.length(); i++) {
        // Shifting right by 7 leaves zero only for values 0..127, so 'é' (233) yields 1 and
        // rejects the span.
        if ((str.charAt(i) >> 7) != 0) {
          ascii = false;
        }
      }
    } catch (Exception e) {
      LogUtil.logError(e);
      return "";
    }

    return ascii ? source : "";
  }

}
