/*
 * Gives callers one entry point for drawing and measuring text runs. Advance measurement picks its
 * Paint method by platform version, while drawing calls Canvas.drawTextRun directly with the lint
 * NewApi warning suppressed.
 */
package io.github.rosemoe.sora.graphics;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Build;

import androidx.annotation.NonNull;

public class GraphicsCompat {

    @SuppressLint("NewApi")
    public static void drawTextRun(Canvas canvas, @NonNull char[] text, int index, int count, int contextIndex,
                                   int contextCount, float x, float y, boolean rtl, @NonNull android.graphics.Paint paint) {
        canvas.drawTextRun(text, index, count, contextIndex, contextCount, x, y, rtl, paint);
    }

    public static float getRunAdvance(Paint paint, char[] text, int start, int end, int contextStart, int contextEnd, boolean rtl, int offset) {
        // On API 23 (M) and above, getRunAdvance is used. Older releases fall back to
        // measureTextRunAdvance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return paint.getRunAdvance(text, start, end, contextStart, contextEnd, rtl, offset);
        } else {
            //noinspection deprecation
            return paint.measureTextRunAdvance(text, start, offset, contextStart, contextEnd, rtl);
        }
    }
}
