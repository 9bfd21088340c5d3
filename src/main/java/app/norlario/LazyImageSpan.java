/*
 * draw and getSize both get the drawable through loadDrawable, which reuses the last instance
 * until the garbage collector clears it. getSize reserves the drawable's width and copies the
 * paint's font metrics, so the line keeps the text's height rather than the image's.
 */
package app.norlario;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * ImageSpan that caches its drawable weakly and centers it vertically on the text line.
 */
public class LazyImageSpan extends ImageSpan {

    /**
     * Weak, so the span never keeps the drawable alive by itself.
     */
    private WeakReference<Drawable> cachedDrawable;

    public LazyImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    private Drawable loadDrawable() {

        Drawable drawable = (cachedDrawable != null) ? cachedDrawable.get() : null;
        // When nothing is cached yet or the reference was cleared, getDrawable() is called again
        // and the new result is cached.
        if (drawable == null) {
            drawable = getDrawable();
            cachedDrawable = new WeakReference<Drawable>(drawable);
        }

        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable d = loadDrawable();
        canvas.save();
        int drawableHeight=d.getIntrinsicHeight(); //image의 실제 높이
        int lineHeight = paint.getFontMetricsInt().ascent;
        int textDescent = paint.getFontMetricsInt().descent;
        // Starts from aligning the drawable's bottom with the line bottom, then adds half of
        // (height minus descent plus the negative ascent); e.g. bottom 100, bounds bottom 40,
        // height 40, descent 10, ascent -30 gives 100 - 40 + 0 = 60.
        int transY = bottom - d.getBounds().bottom + (drawableHeight-textDescent+lineHeight)/2;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = loadDrawable();
        Rect rect = d.getBounds();
        // fm is null when the layout only asks for the width.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }
        // The advance width is the right edge of the bounds, which equals the drawable width when
        // the bounds start at 0.
        return rect.right;
    }

}
