package org.test.flashtest.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import settings.AppSettings;

import com.dalvero.myedit.R;

public class ColorUtil {

    /**
     * Converts a color from the RGB Color-Space to the CIE XYZ Color-Space.
     *
     * @param red   Red component of the color.
     * @param green Green component of the color.
     * @param blue  Blue component of the color.
     * @param outXyz Output array of 3 elements to hold the converted XYZ data.
     */
    private static void __RGBToXYZ(@IntRange(from = 0, to = 255) final int red,
                                   @IntRange(from = 0, to = 255) final int green,
                                   @IntRange(from = 0, to = 255) final int blue,
                                   @NonNull final double[] outXyz) {
        // An array of any other length is rejected before anything is written.
        if (outXyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        // Scale the RGB values
        double rp = red / 255d;
        double gp = green / 255d;
        double bp = blue / 255d;

        // Apply the gamma curves to the RGB values
        rp = rp < 0.04045d ? rp / 12.92d : Math.pow((rp + 0.055d) / 1.055d, 2.4d);
        gp = gp < 0.04045d ? gp / 12.92d : Math.pow((gp + 0.055d) / 1.055d, 2.4d);
        bp = bp < 0.04045d ? bp / 12.92d : Math.pow((bp + 0.055d) / 1.055d, 2.4d);

        // Convert from the RGB Color-Space to the XYZ Color-Space using the standard D65 Illuminant
        outXyz[0] = 100 * (rp * 0.4124d + gp * 0.3576d + bp * 0.1805d);
        outXyz[1] = 100 * (rp * 0.2126d + gp * 0.7152d + bp * 0.0722d);
        outXyz[2] = 100 * (rp * 0.0193d + gp * 0.1192d + bp * 0.9505d);
    }

    /**
     * Converts a color from the RGB Color-Space to the CIE XYZ Color-Space.
     * @param color The RGB color (Red, Green and Blue components) to convert.
     * @param outXYZ The XYZ components of the color
     */
    private static void __colorToXYZ(@ColorInt final int color, @NonNull final double[] outXYZ) {
        __RGBToXYZ(Color.red(color), Color.green(color), Color.blue(color), outXYZ);
    }

    /**
     * Calculates the luminance of a color.
     *
     * <p>
     *     The luminance represents the achromatic (lightness) information of the color.
     *     That is, it is the combination of three weighted RGB components that emulates the
     *     sensitivity curve of the human eye. The values range from 0 (black) to 1 (white).
     * </p>
     *
     * @param color The color to calculate the luminance from.
     *
     * @return The luminance.
     */
    public static @FloatRange(from = 0.0, to = 1.0) double calculateLuminance(@ColorInt final int color) {
        double[] xyz = new double[3];
        __colorToXYZ(color, xyz);
        // Y divided by 100, so white gives 1.0 and black gives 0.0. The alpha of color is ignored.
        return xyz[1] / 100d;
    }

    /**
     * apply alpha to color
     *
     * @param source source to apply alpha
     * @param alphaPercent alpha percent( 0 ~ 100)
     * @return a new color corresponding to source with alpha
     */
    public static int applyAlphaColor(int source, int alphaPercent) {
        // The percent is not clamped. 50 gives 127.5, which the cast truncates to 127. The alpha
        // of source is replaced, not combined.
        float alpha = alphaPercent / 100f;// to 1
        alpha = alpha * 255;// to 255
        int p[] = new int[] { Color.red(source), Color.green(source),
                Color.blue(source) };

        return Color.argb((int) alpha, p[0], p[1], p[2]);
    }

    /**
     * get accent color from theme
     *
     * @param def Default color, returned on failure
     */
    public static int getAccentColor(Context context, int def){
        // def is returned if an exception is thrown or if the attribute is missing.
        int color = def;
        try {
            TypedValue typedValue = new TypedValue();
            TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
            color = a.getColor(0, def);
            a.recycle();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return color;
    }

    public static int getPrimaryColor(Context context) {
        int color = 0;
        try {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] {R.attr.colorPrimary });
            // Returns Color.WHITE if the style lacks the attribute, and 0 if an exception is
            // thrown.
            color = a.getColor(0, Color.WHITE);
            a.recycle();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return color;
    }

    public static int getAccentColor(Context context) {
        int color;
        try {
            TypedValue typedValue = new TypedValue();
            // Reads the platform attribute, not the app's own R.attr.colorAccent. On an exception
            // the accent from AppSettings is used instead.
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
            color = typedValue.data;
        } catch (Exception e) {
            LogUtil.e(e);
            color = AppSettings.getInstance().accentColor;
        }
        return color;
    }

    /**
     * The colour that marks a name or path inside a message: the theme's accent.
     */
    public static int getHighlightColor(Context context) {
        return getAccentColor(context);
    }
}
