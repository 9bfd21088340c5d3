package app.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * An eraser stroke: its paint clears the pixels under the path. While it is drawn, an overlay
 * shows its track in grey on the screen only, since the cleared pixels show nothing.
 */
public class EraserShape extends FreehandShape {

    private final Paint overlayPaint;

    public EraserShape(Path path, Paint paint) {
        super(path, paint, null);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setStrokeJoin(Paint.Join.ROUND);
        overlayPaint.setStrokeCap(Paint.Cap.ROUND);
        overlayPaint.setStrokeWidth(paint.getStrokeWidth());
        overlayPaint.setColor(Color.GRAY);
        overlayPaint.setAlpha(80);
    }

    public void drawOverlay(Canvas canvas) {
        canvas.drawPath(path, overlayPaint);
    }
}
