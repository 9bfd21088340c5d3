package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * A shape of the painter: drawn with its paint, shifted by its position (x, y) and a drag offset
 * (offsetX, offsetY); bounds is its box before the shift, for hit tests. A committed shape is in
 * the base layer and the history; until then a selected shape can be dragged.
 */
public abstract class BaseShape {
    public Paint paint;
    public Path path;
    public final Rect bounds = new Rect();
    public float x;
    public float y;
    public float offsetX;
    public float offsetY;
    public boolean committed;
    private float dragStartX;
    private float dragStartY;

    public BaseShape(Paint paint) {
        this.paint = paint;
    }

    public abstract boolean isEditable();

    public abstract void draw(Canvas canvas);

    public abstract boolean contains(int x, int y);

    /** True once the shape has more than its starting point. */
    public boolean hasPoints() {
        return path != null ? !path.isEmpty() : !bounds.isEmpty();
    }

    /** A drag starts at (x, y); later drag calls add the distance from there to the offset. */
    public void startDrag(float x, float y) {
        dragStartX = x - offsetX;
        dragStartY = y - offsetY;
    }

    public void drag(float x, float y) {
        offsetX = x - dragStartX;
        offsetY = y - dragStartY;
    }

    /** The offset stays where the drag left it; the next drag goes on from there. */
    public void endDrag() {
    }

    /** The dashed frame around a selected shape, at its drawn place. */
    public void drawSelection(Canvas canvas, Paint framePaint) {
        float dx = x + offsetX;
        float dy = y + offsetY;
        canvas.drawRect(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy, framePaint);
    }
}
