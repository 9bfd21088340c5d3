package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A freehand stroke: its path drawn with the pen's paint over an optional outline paint (the
 * outline and neon brushes). The painter grows bounds as the path grows.
 */
public class FreehandShape extends BaseShape {

    public Paint outlinePaint;

    public FreehandShape(Path path, Paint paint, Paint outlinePaint) {
        super(paint);
        this.path = path;
        this.outlinePaint = outlinePaint;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        boolean shifted = offsetX + x != 0 || offsetY + y != 0;
        if (shifted) {
            canvas.save();
            canvas.translate(offsetX + x, offsetY + y);
        }
        if (outlinePaint != null)
            canvas.drawPath(path, outlinePaint);
        canvas.drawPath(path, paint);
        if (shifted)
            canvas.restore();
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }
}
