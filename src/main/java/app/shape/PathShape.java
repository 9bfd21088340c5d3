/*
 * Draws a five-pointed star outline as a closed path whose size follows a drag from a start point.
 * The constructor builds a zero-size star at the start, and each setEnd call rebuilds the path and
 * the bounds from scratch. The star fits in a box size wide and 0.95 times size tall, where size
 * is the smaller of the drag's width and height. That box is placed on whichever side of the start
 * the drag went, and draw renders the path field with the shape's paint.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import brush.SerializablePath;

public class PathShape extends BaseShape {

    /**
     * end is recorded by setEnd, but the geometry reads only start and the endX and endY
     * arguments.
     */
    private PointF start, end;

    /**
     * Since end equals start here, width, height and size are all 0, and every vertex sits on the
     * start point until the first setEnd.
     */
    public PathShape(
            float x,
            float y,
            Paint paint) {

        super(paint);
        this.start = new PointF(x, y);
        this.end = new PointF(x, y);
        this.bounds.set((int) x, (int) y, (int) x, (int) y);
        float width = Math.abs(this.end.x - this.start.x);
        float height = Math.abs(this.end.y - this.start.y);
        float size = Math.min(width, height);

        // WINDING fill counts the overlapping centre of the self-crossing star as inside, so a
        // filled paint also covers the middle pentagon.
        this.path = new SerializablePath();
        this.path.setFillType(Path.FillType.WINDING);

        // Vertex offsets in units of size, after subtracting 0.5 on both axes, are (0, 0.34), (1,
        // 0.34), (0.18, 0.95), (0.5, 0) and (0.82, 0.95). Joined in this order they cross to form
        // the star, with (0.5, 0) as its top point.
        this.path.moveTo(start.x + ((size * 0.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
        this.path.lineTo(start.x + ((size * 1.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
        this.path.lineTo(start.x + ((size * 0.68f) - (size * 0.50f)), start.y + ((size * 1.45f) - (size * 0.50f)));
        this.path.lineTo(start.x + ((size * 1.00f) - (size * 0.50f)), start.y + ((size * 0.50f) - (size * 0.50f)));
        this.path.lineTo(start.x + ((size * 1.32f) - (size * 0.50f)), start.y + ((size * 1.45f) - (size * 0.50f)));

        this.path.lineTo(start.x + ((size * 0.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
        this.path.close();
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

        this.path.reset();

        // Example: start (100, 100) and end (160, 180) give width 60, height 80 and size 60, so
        // the star spans x 100 to 160 and y 100 to 157.
        float width = Math.abs(endX - start.x);
        float height = Math.abs(endY - start.y);
        // A tie on either axis, such as endX equal to start.x, makes size 0, so whichever branch
        // matches first produces the same single point.
        float size = Math.min(width, height);

        // the star is mirrored according to the drag direction
        if ((endX >= start.x) && (endY >= start.y)) {
            this.path.moveTo(start.x + ((size * 0.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
            this.path.lineTo(start.x + ((size * 1.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
            this.path.lineTo(start.x + ((size * 0.68f) - (size * 0.50f)), start.y + ((size * 1.45f) - (size * 0.50f)));
            this.path.lineTo(start.x + ((size * 1.00f) - (size * 0.50f)), start.y + ((size * 0.50f) - (size * 0.50f)));
            this.path.lineTo(start.x + ((size * 1.32f) - (size * 0.50f)), start.y + ((size * 1.45f) - (size * 0.50f)));

            this.path.lineTo(start.x + ((size * 0.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
            // Bounds cover x offsets 0 to 1 and y offsets 0 to 0.95 times size, matching the
            // star's outermost vertices.
            this.bounds.set((int)(start.x + ((size * 0.50f) - (size * 0.50f))), (int)(start.y + ((size * 0.50f) - (size * 0.50f))),
                    (int)(start.x + ((size * 1.5f) - (size * 0.50f))), (int)(start.y + ((size * 1.45f) - (size * 0.50f))));

        } else if ((start.x >= endX) && (start.y >= endY)) {
            // Dragging up-left negates the first case's x offsets and shifts y by -1.45 instead of
            // -0.5, so the star sits left of and above start but still points up. Start (100, 100)
            // and end (60, 40) give size 40 and bounds (60, 62, 100, 100).
            this.path.moveTo(start.x + ((size * 1.50f) - (size * 1.50f)), start.y + ((size * 0.84f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 0.50f) - (size * 1.50f)), start.y + ((size * 0.84f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 1.32f) - (size * 1.50f)), start.y + ((size * 1.45f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 1.00f) - (size * 1.50f)), start.y + ((size * 0.50f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 0.68f) - (size * 1.50f)), start.y + ((size * 1.45f) - (size * 1.45f)));

            this.path.lineTo(start.x + ((size * 1.50f) - (size * 1.50f)), start.y + ((size * 0.84f) - (size * 1.45f)));
            this.bounds.set((int)(start.x + ((size * 0.5f) - (size * 1.50f))), (int)(start.y + ((size * 0.50f) - (size * 1.45f))),
                    (int)(start.x + ((size * 1.5f) - (size * 1.50f))), (int)(start.y + ((size * 1.45f) - (size * 1.45f))));
        } else if ((start.x >= endX) && (endY >= start.y)) {
            // Down-left uses the x offsets of the up-left case and the y offsets of the down-right
            // case.
            this.path.moveTo(start.x + ((size * 1.50f) - (size * 1.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
            this.path.lineTo(start.x + ((size * 0.50f) - (size * 1.50f)), start.y + (size * 0.84f) - (size * 0.50f));
            this.path.lineTo(start.x + ((size * 1.32f) - (size * 1.50f)), start.y + ((size * 1.45f) - (size * 0.50f)));
            this.path.lineTo(start.x + ((size * 1.00f) - (size * 1.50f)), start.y + ((size * 0.50f) - (size * 0.50f)));
            this.path.lineTo(start.x + ((size * 0.68f) - (size * 1.50f)), start.y + ((size * 1.45f) - (size * 0.50f)));

            this.path.lineTo(start.x + ((size * 1.50f) - (size * 1.50f)), start.y + ((size * 0.84f) - (size * 0.50f)));
            this.bounds.set((int)(start.x + ((size * 0.50f) - (size * 1.50f))), (int)(start.y + ((size * 0.50f) - (size * 0.50f))),
                    (int)(start.x + ((size * 1.5f) - (size * 1.50f))), (int)(start.y + (size * 1.45f) - (size * 0.50f)));

        } else if ((endX >= start.x) && (start.y >= endY)) {
            // Up-right uses the x offsets of the down-right case and the y offsets of the up-left
            // case.
            this.path.moveTo(start.x + ((size * 0.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 1.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 0.68f) - (size * 0.50f)), start.y + ((size * 1.45f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 1.00f) - (size * 0.50f)), start.y + ((size * 0.50f) - (size * 1.45f)));
            this.path.lineTo(start.x + ((size * 1.32f) - (size * 0.50f)), start.y + ((size * 1.45f) - (size * 1.45f)));

            this.path.lineTo(start.x + ((size * 0.50f) - (size * 0.50f)), start.y + ((size * 0.84f) - (size * 1.45f)));
            this.bounds.set((int)(start.x + ((size * 0.50f) - (size * 0.50f))), (int)(start.y + ((size * 0.50f) - (size * 1.45f))),
                    (int)(start.x + ((size * 1.5f) - (size * 0.50f))), (int)(start.y + ((size * 1.45f) - (size * 1.45f))));
        }

        // The four conditions together cover every sign of the drag, so a fresh outline has always
        // been built before it is closed here.
        this.path.close();
    }
}
