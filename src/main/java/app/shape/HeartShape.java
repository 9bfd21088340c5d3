package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import brush.SerializablePath;

/** A heart filling the box dragged from the start point to the end point. */
public class HeartShape extends BaseShape {

    private final PointF start, end;

    public HeartShape(float x, float y, Paint paint) {
        super(paint);
        this.start = new PointF(x, y);
        this.end = new PointF(x, y);
        this.path = new SerializablePath();
        this.bounds.set((int) x, (int) y, (int) x, (int) y);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (offsetX + x == 0 && offsetY + y == 0) {
            canvas.drawPath(path, paint);
        } else {
            canvas.save();
            canvas.translate(offsetX + x, offsetY + y);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }

    public void setEnd(float endX, float endY) {
        end.x = endX;
        end.y = endY;
        float left = Math.min(start.x, end.x), top = Math.min(start.y, end.y);
        float w = Math.abs(end.x - start.x), h = Math.abs(end.y - start.y);
        path.reset();
        // two lobes meeting at the top centre, curving down to the bottom tip
        path.moveTo(left + w / 2, top + h * 0.25f);
        path.cubicTo(left + w / 2, top, left, top, left, top + h * 0.3f);
        path.cubicTo(left, top + h * 0.6f, left + w / 2, top + h * 0.8f, left + w / 2, top + h);
        path.cubicTo(left + w / 2, top + h * 0.8f, left + w, top + h * 0.6f, left + w, top + h * 0.3f);
        path.cubicTo(left + w, top, left + w / 2, top, left + w / 2, top + h * 0.25f);
        path.close();
        bounds.set((int) left, (int) top, (int) (left + w), (int) (top + h));
    }
}
