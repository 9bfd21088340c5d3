package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import brush.SerializablePath;

/**
 * An arrow from the drag start to the drag end: a shaft size pixels wide ending in a head three
 * times as wide, whose length is a third of the arrow's (at least the head's width).
 */
public class ArrowShape extends BaseShape {

    private final PointF start, end;
    private final float size;

    public ArrowShape(float x, float y, float size, Paint paint) {
        super(paint);
        this.start = new PointF(x, y);
        this.end = new PointF(x, y);
        this.size = size;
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
        path.reset();
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            bounds.set((int) start.x, (int) start.y, (int) start.x, (int) start.y);
            return;
        }
        // unit vectors along the arrow (u) and across it (n)
        float ux = dx / len, uy = dy / len;
        float nx = -uy, ny = ux;
        float half = size / 2;
        float headLen = Math.min(len, Math.max(len / 3, size * 3));
        float headHalf = size * 1.5f;
        float bx = end.x - ux * headLen, by = end.y - uy * headLen;
        path.moveTo(start.x + nx * half, start.y + ny * half);
        path.lineTo(bx + nx * half, by + ny * half);
        path.lineTo(bx + nx * headHalf, by + ny * headHalf);
        path.lineTo(end.x, end.y);
        path.lineTo(bx - nx * headHalf, by - ny * headHalf);
        path.lineTo(bx - nx * half, by - ny * half);
        path.lineTo(start.x - nx * half, start.y - ny * half);
        path.close();
        int pad = (int) Math.ceil(headHalf);
        bounds.set((int) Math.min(start.x, end.x) - pad, (int) Math.min(start.y, end.y) - pad,
                (int) Math.max(start.x, end.x) + pad, (int) Math.max(start.y, end.y) + pad);
    }
}
