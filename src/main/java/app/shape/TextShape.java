package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** A text drawn with its paint along its path (onPath) or from the point (startX, startY). */
public class TextShape extends BaseShape {

    public final boolean onPath;
    public final float startX, startY;
    public final String text;

    public TextShape(Path path, Paint paint, boolean onPath, float startX, float startY, String text) {
        super(paint);
        this.path = path;
        this.onPath = onPath;
        this.startX = startX;
        this.startY = startY;
        this.text = text;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        boolean shifted = offsetX + x != 0 || offsetY + y != 0;
        if (shifted) {
            canvas.save();
            canvas.translate(offsetX + x, offsetY + y);
        }
        if (onPath)
            canvas.drawTextOnPath(text, path, 0, 0, paint);
        else
            canvas.drawText(text, startX, startY, paint);
        if (shifted)
            canvas.restore();
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }
}
