/*
 * Places a colour-tinted copy of an image file on the canvas, sized by dragging from an anchor to
 * a cursor. The constructor loads the image, turns it into a solid silhouette of the given colour
 * and recycles the loaded copy. setCursor fits a rectangle with the bitmap's aspect ratio inside
 * the anchor-to-cursor box and stores it as both destRect and bounds. draw then scales the whole
 * bitmap into destRect.
 */
package app.shape;

import android.graphics.Bitmap;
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

public class ImageShape extends BaseShape {

    /**
     * Both must be set by the caller before setCursor, which writes cursor's fields in place.
     */
    public PointF anchor;
    public PointF cursor;
    Bitmap bitmap;
    /**
     * Width and height of the target size requested from ImageLoader.
     */
    final int size = 400;

    /**
     * Target rectangle for draw; it stays empty until setCursor runs with a loaded bitmap.
     */
    Rect destRect = new Rect();

    public ImageShape( int color,
                      Paint paint,
                      File resource) {

        super(paint);

        Uri overlayPath = Uri.fromFile(resource);
        DisplayOptions options = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisc().build();
        ImageSize targetSize = new ImageSize(size, size);
        ImageLoader il = ImageLoader.getInstance();

        Bitmap bm = il.loadImageSync(overlayPath.toString(), targetSize, options);

        if (bm != null && !bm.isRecycled()) {

            bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paintd = new Paint();
            Canvas cd = new Canvas(bitmap);
            paintd.setFilterBitmap(true);
            // DST_IN keeps the filled colour only where the loaded image has alpha, so the result
            // is a single-colour silhouette of the image.
            paintd.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            cd.drawColor(color);
            cd.drawBitmap(bm, 0, 0, paintd);

            bm.recycle();
        }

    }
    @Override
    public boolean isEditable() {
        return true;
    }
    @Override
    public void draw(Canvas canvas) {

        // Skips drawing when the bitmap failed to load or has been recycled.
        if (bitmap == null || bitmap.isRecycled()) return;

        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        Rect src = new Rect(0, 0, (int)w, (int)h);

        if (offsetX + x == 0 && offsetY + y == 0) {
            canvas.drawBitmap(bitmap, src, destRect, paint);
        } else {
            canvas.save();
            canvas.translate(offsetX + x, offsetY + y);
            canvas.drawBitmap(bitmap, src, destRect, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Example: a 400 x 200 bitmap with anchor (0, 0) and cursor (200, 150) gives ratios 0.5 and
     * 0.75. The smaller ratio, 0.5, yields a 200 x 100 rectangle (0, 0, 200, 100) that fits inside
     * the dragged box.
     */
    public void setCursor(float x, float y) {

        cursor.x = x;
        cursor.y = y;

        if (bitmap != null && !bitmap.isRecycled()) {

            float w = bitmap.getWidth();
            float h = bitmap.getHeight();

            // keep the aspect ratio of the bitmap
            float ax = (cursor.x - anchor.x) / w;
            float ay = (cursor.y - anchor.y) / h;
            float min = Math.min(Math.abs(ax), Math.abs(ay));

            w = w * min;
            h = h * min;

            float left, right, top, bottom;

            // When the cursor is left of or above the anchor, the rectangle grows from the anchor
            // in that direction, so the anchor stays a fixed corner.
            if (anchor.x <= cursor.x) {
                left = anchor.x;
                right = left + w;
            }
            else {
                left = anchor.x - w;
                right = anchor.x;
            }

            if (anchor.y <= cursor.y) {
                top = anchor.y;
                bottom = top + h;
            }
            else {
                top = anchor.y - h;
                bottom = anchor.y;
            }

            destRect.set((int)left, (int)top, (int)right, (int)bottom);

            bounds.set((int)left, (int)top, (int)right, (int)bottom);
        }
        else {

            // Without a usable bitmap only the hit box is updated, spanning anchor and cursor;
            // destRect keeps its previous value.
            bounds.set((int)anchor.x, (int)anchor.y, (int)anchor.x, (int)anchor.y);
            bounds.union((int)cursor.x, (int)cursor.y);
        }

    }

}
