/*
 * Image span that draws its resource drawable shifted vertically within the line and holds the
 * drawable only weakly, reloading it through getDrawable once it has been collected. draw and
 * getSize both go through that cache, and getSize reports the drawable's right bound as the width
 * while line height comes from the paint.
 */
package share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * By subclassing ImageSpan, we can implement the draw and getSize methods in such a way that
 * the drawable is only resolved when it is actually needed.
 */
public class DrawableSpan extends ImageSpan {
  /**
   * Weak so the drawable can be reclaimed between layouts; it stays null until the first draw or
   * measure.
   */
  private WeakReference drawableRef;

  public DrawableSpan(Context ctx, int resourceId) {
    super(ctx, resourceId);
  }

  private Drawable getCachedDrawable() {
    Drawable d = null;

    if (drawableRef != null) {
      d = (Drawable) drawableRef.get();
    }

    if (d == null) {
      d = getDrawable();
      drawableRef = new WeakReference(d);
    }

    return d;
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
      Paint paint) {
    Drawable b = getCachedDrawable();
    canvas.save();

    int transY;
    int fontHeight = b.getIntrinsicHeight();
    int ascent = paint.getFontMetricsInt().ascent;
    int descent = paint.getFontMetricsInt().descent;
    // E.g. bottom 100, bounds.bottom 40, intrinsic height 40, ascent -30, descent 8: (40 - 8 - 30)
    // / 2 = 1, so transY is 100 - 40 + 1 = 61.
    transY = bottom - b.getBounds().bottom + (fontHeight - descent + ascent) / 2;

    canvas.translate(x, transY);

    b.draw(canvas);
    canvas.restore();
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Drawable d = getCachedDrawable();
    Rect rect = d.getBounds();
    if (fm != null) {
      Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
      // Copying the paint's metrics keeps the line as tall as plain text instead of growing to fit
      // the image.
      fm.ascent = pfm.ascent;
      fm.descent = pfm.descent;
      fm.top = pfm.top;
      fm.bottom = pfm.bottom;
    }

    return rect.right;
  }

}
