/*
 * Formats and parses numbers for display: a file size becomes a human-readable size plus an exact
 * comma-grouped byte count, and parse failures return zero instead of throwing.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.text.format.Formatter;

import java.text.DecimalFormat;

public class NumberUtil {

    /**
     * The pattern "#,###" groups digits in threes, so 1234567 formats as 1,234,567 when the locale
     * uses commas.
     */
    private static DecimalFormat gDecimalFormat = new DecimalFormat("#,###");

    public static String formatFileSizeAndDisplayByte(Context context, long filesize) {
        return Formatter.formatFileSize(context, filesize) + "\n" + String.format("(%s byte)", toThousandCommaText(filesize));
    }

    /**
     * Null, blank or out-of-range text all give 0, the same result as parsing "0".
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return 0;
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return 0;
    }

    public static String toThousandCommaText(long value) {
        try {
            return gDecimalFormat.format(value);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return "";
    }

}
