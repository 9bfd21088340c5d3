/*
 * Draws an axis-aligned rectangle between caller-set start and end corners, translated by the
 * shape's offset when that offset is non-zero. setEnd keeps the hit box in step with the corners.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class RectShape extends BaseShape {

    public PointF start;
    public PointF end;

    public RectShape(Paint paint) {
        super(paint);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (offsetX + x == 0 && offsetY + y == 0)
            canvas.drawRect(start.x, start.y, end.x, end.y, paint);
        else {
            canvas.save();
            canvas.translate(offsetX + x, offsetY + y);
            canvas.drawRect(start.x, start.y, end.x, end.y, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }

    /**
     * start must already be set. bounds is reset to start and then widened to end, so it stays
     * ordered whichever direction the drag took.
     */
    public void setEnd(float endX, float endY) {
        end.x = endX;
        end.y = endY;

        bounds.set((int)start.x, (int)start.y, (int)start.x, (int)start.y);
        bounds.union((int)end.x, (int)end.y);
    }
}
