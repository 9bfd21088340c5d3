package org.test.flashtest.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Shared decode settings for large images: when enabled, decoders start from createOptions(),
 * which asks for 16-bit pixels (half the memory of ARGB_8888) with dithering.
 */
public class BitmapDecodeConfig {
    public static boolean enabled = false;

    public static BitmapFactory.Options createOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        return options;
    }
}
