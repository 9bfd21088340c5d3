package drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * A large image shown by the viewer: a preview bitmap, turned by the file's angle, stands for the
 * whole picture; when the view is zoomed in past the preview's own resolution (and the image is
 * not turned), the visible part is decoded again from the file at the needed detail and drawn
 * over it. The last detail tile is kept in a cache shared by all drawables (clearCache frees it).
 */
public class ZoomBitmapDrawable extends Drawable {
    private static Bitmap cachedTile;
    private static final Rect cachedTileRegion = new Rect();
    private static int cachedTileSample;
    private static BitmapRegionDecoder cachedTileDecoder;

    private final WeakReference<ImageView> viewRef;
    private final BitmapRegionDecoder decoder;
    private final Bitmap preview;
    private final int angle;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];

    public ZoomBitmapDrawable(ImageView view, BitmapRegionDecoder decoder, Bitmap preview, int angle) {
        this.viewRef = new WeakReference<ImageView>(view);
        this.decoder = decoder;
        this.preview = preview;
        this.angle = ((angle % 360) + 360) % 360;
    }

    /** The preview bitmap (null when it could not be loaded). */
    public Bitmap getBitmap() {
        return preview;
    }

    private boolean turned() {
        return angle == 90 || angle == 270;
    }

    @Override
    public int getIntrinsicWidth() {
        if (preview == null) return -1;
        return turned() ? preview.getHeight() : preview.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        if (preview == null) return -1;
        return turned() ? preview.getWidth() : preview.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (preview == null || preview.isRecycled()) {
            return;
        }
        Rect bounds = getBounds();
        drawMatrix.reset();
        drawMatrix.postTranslate(-preview.getWidth() / 2f, -preview.getHeight() / 2f);
        drawMatrix.postRotate(angle);
        drawMatrix.postTranslate(getIntrinsicWidth() / 2f, getIntrinsicHeight() / 2f);
        drawMatrix.postScale(bounds.width() / (float) getIntrinsicWidth(), bounds.height() / (float) getIntrinsicHeight());
        drawMatrix.postTranslate(bounds.left, bounds.top);
        canvas.drawBitmap(preview, drawMatrix, paint);
        if (angle == 0) {
            drawDetail(canvas, bounds);
        }
    }

    private void drawDetail(Canvas canvas, Rect bounds) {
        if (decoder == null || decoder.isRecycled()) {
            return;
        }
        ImageView view = viewRef.get();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        int fullWidth = decoder.getWidth();
        int fullHeight = decoder.getHeight();
        Matrix screen = canvas.getMatrix();
        screen.getValues(values);
        // Screen pixels per preview pixel; above 1 the preview is magnified.
        float shownScale = values[Matrix.MSCALE_X] * bounds.width() / (float) preview.getWidth();
        if (shownScale <= 1.0f) {
            return;
        }
        // The visible part of the drawable, in full-image pixels.
        Matrix inverse = new Matrix();
        if (!screen.invert(inverse)) {
            return;
        }
        RectF visible = new RectF(0, 0, view.getWidth(), view.getHeight());
        inverse.mapRect(visible);
        if (!visible.intersect(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
            return;
        }
        float toFull = fullWidth / (float) bounds.width();
        Rect region = new Rect((int) ((visible.left - bounds.left) * toFull), (int) ((visible.top - bounds.top) * toFull),
                (int) Math.ceil((visible.right - bounds.left) * toFull), (int) Math.ceil((visible.bottom - bounds.top) * toFull));
        if (!region.intersect(0, 0, fullWidth, fullHeight) || region.isEmpty()) {
            return;
        }
        // Full-image pixels per screen pixel, rounded down to a power of two.
        float fullPerScreen = toFull / values[Matrix.MSCALE_X];
        int sample = 1;
        while (sample * 2 <= fullPerScreen) {
            sample *= 2;
        }
        Bitmap tile;
        synchronized (ZoomBitmapDrawable.class) {
            if (cachedTile != null && !cachedTile.isRecycled() && cachedTileDecoder == decoder
                    && cachedTileSample == sample && cachedTileRegion.contains(region)) {
                tile = cachedTile;
                region.set(cachedTileRegion);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                try {
                    tile = decoder.decodeRegion(region, options);
                } catch (RuntimeException | OutOfMemoryError e) {
                    tile = null;
                }
                if (tile == null) {
                    return;
                }
                if (cachedTile != null && cachedTile != tile) {
                    cachedTile.recycle();
                }
                cachedTile = tile;
                cachedTileRegion.set(region);
                cachedTileSample = sample;
                cachedTileDecoder = decoder;
            }
        }
        RectF dst = new RectF(bounds.left + region.left / toFull, bounds.top + region.top / toFull,
                bounds.left + region.right / toFull, bounds.top + region.bottom / toFull);
        canvas.drawBitmap(tile, null, dst, paint);
    }

    /** Frees the shared detail tile. */
    public static void clearCache() {
        synchronized (ZoomBitmapDrawable.class) {
            if (cachedTile != null) {
                cachedTile.recycle();
                cachedTile = null;
            }
            cachedTileDecoder = null;
            cachedTileRegion.setEmpty();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
