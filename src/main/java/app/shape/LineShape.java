/*
 * Draws a straight line between caller-set start and end points, translated by the shape's offset
 * when that offset is non-zero. setEnd rebuilds the hit box as the smallest rectangle covering
 * both endpoints.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class LineShape extends BaseShape {

    public PointF start;
    public PointF end;

    public LineShape(Paint paint) {
        super(paint);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (offsetX + x == 0 && offsetY + y == 0)
            canvas.drawLine(start.x, start.y, end.x, end.y, paint);
        else {
            canvas.save();
            canvas.translate(offsetX + x, offsetY + y);
            canvas.drawLine(start.x, start.y, end.x, end.y, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }

    /**
     * start must already be set. A horizontal or vertical line gives a zero-height or zero-width
     * box, so contains matches only points on that exact row or column.
     */
    public void setEnd(float endX, float endY) {
        end.x = endX;
        end.y = endY;

        bounds.set((int)start.x, (int)start.y, (int)start.x, (int)start.y);
        bounds.union((int)end.x, (int)end.y);
    }

}
