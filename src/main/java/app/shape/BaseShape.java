package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * A shape of the painter: drawn with its paint, shifted by its position (x, y) and a drag offset
 * (offsetX, offsetY); bounds is its box before the shift, for hit tests.
 */
public abstract class BaseShape {
    public Paint paint;
    public Path path;
    public final Rect bounds = new Rect();
    public float x;
    public float y;
    public float offsetX;
    public float offsetY;

    public BaseShape(Paint paint) {
        this.paint = paint;
    }

    public abstract boolean isEditable();

    public abstract void draw(Canvas canvas);

    public abstract boolean contains(int x, int y);
}
