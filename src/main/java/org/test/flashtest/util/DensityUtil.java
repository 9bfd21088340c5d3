package org.test.flashtest.util;

import android.content.Context;

/**
 * dp to px under the names the older screens use; the conversion is ScreenUtil's.
 */
public class DensityUtil {

    public static float dipToPixel(Context context, float dp) {
        return ScreenUtil.convertDpToPixel(context, dp);
    }

    public static float dipToPixel(float dp) {
        return ScreenUtil.convertDpToPixel(dp);
    }

    public static float dpToPx(Context context, float dp) {
        return ScreenUtil.convertDpToPixel(context, dp);
    }

    public static float dpToPx(float dp) {
        return ScreenUtil.convertDpToPixel(dp);
    }

    public static float toPixels(Context context, float dp) {
        return ScreenUtil.convertDpToPixel(context, dp);
    }
}
