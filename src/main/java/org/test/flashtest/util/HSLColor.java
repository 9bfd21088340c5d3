package org.test.flashtest.util;

import android.graphics.Color;

/**
 * A colour held as hue (0-360), saturation and luminance (0-100), made from an ARGB int.
 */
public class HSLColor {
    private final float[] hsl;
    private final int alpha;

    public HSLColor(int argb) {
        alpha = Color.alpha(argb);
        float r = Color.red(argb) / 255f;
        float g = Color.green(argb) / 255f;
        float b = Color.blue(argb) / 255f;
        float min = Math.min(r, Math.min(g, b));
        float max = Math.max(r, Math.max(g, b));
        float h = 0;
        if (max == min) h = 0;
        else if (max == r) h = ((60 * (g - b) / (max - min)) + 360) % 360;
        else if (max == g) h = (60 * (b - r) / (max - min)) + 120;
        else h = (60 * (r - g) / (max - min)) + 240;
        float l = (max + min) / 2;
        float s;
        if (max == min) s = 0;
        else if (l <= .5f) s = (max - min) / (max + min);
        else s = (max - min) / (2 - max - min);
        hsl = new float[] { h, s * 100, l * 100 };
    }

    /**
     * The colour whose hue is 180 degrees round the wheel, with the same saturation and luminance.
     */
    public int getComplementary() {
        float hue = (hsl[0] + 180.0f) % 360.0f;
        return toRGB(hue, hsl[1], hsl[2], alpha);
    }

    private static int toRGB(float h, float s, float l, int alpha) {
        h = h % 360.0f;
        h /= 360f;
        s /= 100f;
        l /= 100f;
        float q = (l < 0.5) ? l * (1 + s) : (l + s) - (s * l);
        float p = 2 * l - q;
        float r = Math.max(0, hueToRGB(p, q, h + (1.0f / 3.0f)));
        float g = Math.max(0, hueToRGB(p, q, h));
        float b = Math.max(0, hueToRGB(p, q, h - (1.0f / 3.0f)));
        return Color.argb(alpha, Math.min(255, Math.round(r * 255)), Math.min(255, Math.round(g * 255)), Math.min(255, Math.round(b * 255)));
    }

    private static float hueToRGB(float p, float q, float h) {
        if (h < 0) h += 1;
        if (h > 1) h -= 1;
        if (6 * h < 1) return p + ((q - p) * 6 * h);
        if (2 * h < 1) return q;
        if (3 * h < 2) return p + ((q - p) * 6 * ((2.0f / 3.0f) - h));
        return p;
    }
}
