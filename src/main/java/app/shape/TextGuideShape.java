package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/**
 * The guide the user draws for a text: its start point places a straight text, its path carries
 * a text written along it (onPath). It is shown while drawn, then the text dialog replaces it with
 * a TextShape.
 */
public class TextGuideShape extends BaseShape {

    public PointF start;
    public boolean onPath;
    public boolean smooth;

    public TextGuideShape(Path path, Paint paint, boolean smooth, float x, float y) {
        super(paint);
        this.path = path;
        this.smooth = smooth;
        this.start = new PointF(x, y);
        this.bounds.set((int) x, (int) y, (int) x, (int) y);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }
}
