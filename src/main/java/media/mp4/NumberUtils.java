/*
 * Numeric helpers: decimal rounding half away from zero, int conversion by rounding or truncation,
 * hex text and unsigned byte values.
 */
package media.mp4;

import org.test.flashtest.util.LogUtil;

public abstract class NumberUtils {
    public static double roundTo(double value, int places) {
        double scale = Math.pow(10.0d, (double) places);
        double scaled = value * scale;
        // Rounds half away from zero: with places 0, 2.5 gives 3.0 and -2.5 gives ceil(-3.0) =
        // -3.0.
        return (scaled > 0.0d ? Math.floor(scaled + 0.5d) : Math.ceil(scaled - 0.5d)) / scale;
    }

    public static String toHexString(int value) {
        try {
            return Integer.toHexString(value);
        } catch (NumberFormatException e) {
            LogUtil.e(e);
            return "";
        }
    }

    public static int toIntRounded(float value) {
        return toInt(value, true);
    }

    public static int toInt(float value, boolean round) {
        if (round) {
            return (int) roundTo(value, 0);
        }
        // Without rounding, the cast truncates toward zero, so -1.7 gives -1.
        return (int) value;
    }

    public static int toUnsigned(byte value) {
        // Masks off sign extension, so byte -1 gives 255.
        return value & 255;
    }
}
