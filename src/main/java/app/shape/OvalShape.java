/*
 * Draws an oval inside mBounds, which the caller creates along with start and end. It also tracks
 * a hit box that covers the drag from start to end.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class OvalShape extends BaseShape {

    public RectF mBounds;
    public PointF start;
    public PointF end;

    public OvalShape(Paint paint) {
        super(paint);

    }
    @Override
    public boolean isEditable() {
        return true;
    }
    @Override
    public void draw(Canvas canvas) {
        if (offsetX + x == 0 && offsetY + y == 0) {
            canvas.drawOval(mBounds, paint);
        } else {
            canvas.save();
            canvas.translate(offsetX + x, offsetY + y);
            canvas.drawOval(mBounds, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }

    /**
     * Only the right and bottom edges of mBounds follow the drag, while its left and top stay
     * where the caller put them. bounds is rebuilt from start and end, so it stays ordered in
     * every drag direction.
     */
    public void setEnd(float endX, float endY) {
        end.x = endX;
        end.y = endY;

        bounds.set((int)start.x, (int)start.y, (int)start.x, (int)start.y);
        bounds.union((int)end.x, (int)end.y);

        mBounds.right = endX;
        mBounds.bottom = endY;
    }
}
