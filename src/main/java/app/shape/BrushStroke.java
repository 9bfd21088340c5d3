/*
 * Paints a freehand stroke by stamping a tinted brush bitmap along a list of recorded touch
 * points. Each constructor builds the brush, either from a drawable resource or from an image
 * file, and tints it through createBrush. It also seeds the point list and a zero-size bounds
 * rectangle with the start point. Each setEnd call goes through addPointIfFar, which appends the
 * point only after enough movement and widens the bounds. draw then walks consecutive point pairs
 * in drawStroke and stamps the brush at evenly spaced positions, skipping stamps that fall outside
 * those bounds.
 */
package app.shape;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import app.image.DisplayOptions;
import app.image.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;

public class BrushStroke extends BaseShape {

    /**
     * Tinted stamp made by createBrush; it stays null when no source bitmap was loaded, and draw
     * then paints nothing.
     */
    private Bitmap brush;

    private PointF start, end;
    /**
     * Movement threshold in pixels on either axis before a new point is kept; a move of 3 px right
     * and 3 px down is dropped, while 4 px on one axis is kept.
     */
    final float minDistance = 4;
    private float lastX, lastY;
    /**
     * Raw list of PointF in touch order; the first entry is the start point added by a
     * constructor.
     */
    private ArrayList points = new ArrayList();

    /**
     * Stamps each segment between neighbouring points; a stroke holding only its start point draws
     * nothing, because at least two points are needed.
     */
    private void drawStroke(Canvas canvas) {
        int pointsSize = points.size();
        if (pointsSize > 1) {
            for (int i = 1; i < pointsSize; i++) {
                PointF p0 = (PointF) points.get(i - 1);
                PointF p1 = (PointF) points.get(i);
                // With the control point halfway between p0 and p1, the Bezier below reduces to
                // the straight segment itself, so stamps are evenly spaced along it.
                PointF midPoint = scale(addPoints(p1, p0), 0.5f);
                // number of brush stamps that fit between the two points
                int steps = (int) (distance(p0, p1) / brush.getWidth());
                // Points closer than one brush width give zero steps. For a 20 px brush, points 15
                // px apart give zero. Such a segment is given one step, so p0 is still stamped.
                if (steps == 0) {
                    steps = 1;
                }

                // t takes the values 0, 1/steps, up to (steps-1)/steps and never reaches 1, so p1
                // is stamped as the next segment's p0. For a 50 px segment and a 20 px brush,
                // steps is 2 and stamps land at p0 and at the midpoint.
                float t = 0.0f;
                for (int j = 0; j < steps; j++) {
                    // quadratic Bezier point through the midpoint
                    PointF location = addPoints(addPoints(scale(p0, (float) Math.pow(1 - t, 2)), scale(midPoint, 2.0f * (1 - t) * t)), scale(p1, t * t));
                    // Stamps whose top-left corner falls outside the grown bounds are skipped; the
                    // bitmap's top-left is placed at the curve point, so each stamp extends right
                    // and down from it.
                    if (bounds.contains((int) location.x, (int) location.y))
                        canvas.drawBitmap(brush, location.x, location.y, paint);
                    t += 1.0f / steps;
                }
            }
        }
    }

    /**
     * Makes brush a copy of src whose pixels are the given colour, keeping only src's alpha. src
     * is recycled afterwards, so callers must not use it again; a null src leaves brush unchanged.
     */
    private void createBrush(int color, Bitmap src) {
        if (src != null) {
            brush = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            Canvas c = new Canvas(brush);
            paint.setFilterBitmap(false);
            // DST_IN keeps the colour filled just before, scaled by the source alpha, which turns
            // src into a solid-colour silhouette.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawColor(color);
            c.drawBitmap(src, 0, 0, paint);
            if (!src.isRecycled()) {
                src.recycle();
            }
        }
    }

    /**
     * Records (x, y) as a stroke point only when it has moved at least minDistance from the last
     * kept point on either axis, then widens bounds with a 10 px margin.
     */
    private void addPointIfFar(float x, float y) {
        // lastX and lastY start at the start point, so the first call measures from there.
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        Rect rect = new Rect();

        if (dx >= minDistance || dy >= minDistance) {
            PointF point = new PointF(x, y);
            points.add(point);
            lastX = x;
            lastY = y;
            // grow the bounds around the new point
            if (x > bounds.right - 10) {
                bounds.right = (int) x + 10;
            } else if (x < bounds.left + 10) {
                bounds.left = (int) x - 10;
            }
            if (y > bounds.bottom - 10) {
                bounds.bottom = (int) y + 10;
            } else if (y < bounds.top + 10) {
                bounds.top = (int) y - 10;
            }

            // Left and top are clamped at zero; right and bottom have no upper clamp.
            if (bounds.left < 0) {
                bounds.left = 0;
            }

            if (bounds.top < 0) {
                bounds.top = 0;
            }
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Builds the brush from a drawable resource scaled to a brushSize square, and starts the
     * stroke, its last point and its zero-size bounds at (x, y).
     */
    public BrushStroke(Context context,
                       int color,
                       int brushSize,
                       int resource,
                       float x,
                       float y,
                       Paint paint) {

        super(paint);
        this.start = new PointF(x, y);
        this.end = new PointF(x, y);
        this.bounds.set((int) x, (int) y, (int) x, (int) y);
        this.lastX = x;
        this.lastY = y;
        points.add(new PointF(x, y));
        Resources resources = context.getResources();
        Bitmap overlay = BitmapFactory.decodeResource(resources, resource);

        Bitmap scaled = Bitmap.createScaledBitmap(overlay, brushSize, brushSize, true);

        // createScaledBitmap can hand back the same bitmap when no scaling is needed, so the
        // decoded original is recycled only when a new bitmap was made.
        if (scaled != overlay) {
            if (overlay != null && !overlay.isRecycled()) {
                overlay.recycle();
            }
        }
        // createBrush recycles scaled, so neither decoded bitmap outlives this constructor.
        createBrush(color, scaled);
    }

    @Override
    public void draw(Canvas canvas) {
        if (brush != null) {
            if (offsetX + x == 0 && offsetY + y == 0) {
                drawStroke(canvas);
            } else {
                canvas.save();
                canvas.translate(offsetX + x, offsetY + y);
                drawStroke(canvas);
                canvas.restore();
            }
        }
    }

    public PointF addPoints(PointF p0, PointF p1) {
        return new PointF(p0.x + p1.x, p0.y + p1.y);
    }

    /**
     * Euclidean distance built from subtract, length and dot; from (0, 0) to (3, 4) it gives 5.
     */
    public float distance(PointF p0, PointF p1) {
        return length(subtract(p0, p1));
    }

    public float dot(PointF p0, PointF p1) {
        return p0.x * p1.x + p0.y * p1.y;
    }

    public float length(PointF p) {
        return (float) Math.sqrt(lengthSquared(p));
    }

    public float lengthSquared(PointF p) {
        return dot(p, p);
    }

    public PointF scale(PointF p0, float scale) {
        return new PointF(p0.x * scale, p0.y * scale);
    }

    public PointF subtract(PointF p0, PointF p1) {
        return new PointF(p0.x - p1.x, p0.y - p1.y);
    }

    public Bitmap getBrush() {
        return brush;
    }

    /**
     * end always holds the latest position, even when addPointIfFar drops that position as too
     * close.
     */
    public void setEnd(float endX, float endY) {
        end.x = endX;
        end.y = endY;

        addPointIfFar(endX, endY);
    }

    /**
     * Works like the resource constructor, but loads the brush image synchronously from a file
     * through ImageLoader, with memory and disk caching and a brushSize square target. If the load
     * yields null, brush stays null.
     */
    public BrushStroke(Context context,
                       int color,
                       int brushSize,
                       File resource,
                       float x,
                       float y,
                       Paint paint) {

        super(paint);
        this.start = new PointF(x, y);
        this.end = new PointF(x, y);
        this.bounds.set((int) x, (int) y, (int) x, (int) y);
        this.lastX = x;
        this.lastY = y;
        points.add(new PointF(x, y));
        Uri overlayPath = Uri.fromFile(resource);
        DisplayOptions options = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisc().build();
        ImageSize targetSize = new ImageSize(brushSize, brushSize);
        ImageLoader il = ImageLoader.getInstance();

        Bitmap bitmap = il.loadImageSync(overlayPath.toString(), targetSize, options);
        createBrush(color, bitmap);
    }
}
