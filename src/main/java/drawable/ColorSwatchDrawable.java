package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A round colour swatch of the colour picker's grid: filled with the swatch colour, ringed with
 * the border colour (0 draws no ring).
 */
public class ColorSwatchDrawable extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int borderColor;

    public ColorSwatchDrawable(int color, int borderColor) {
        this.borderColor = borderColor;
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(color);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(1.5f);
        ring.setColor(borderColor);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f - 1f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, fill);
        if (borderColor != 0) {
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, ring);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fill.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
