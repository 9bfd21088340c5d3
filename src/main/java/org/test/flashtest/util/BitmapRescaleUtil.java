/*
 * Decodes images from files, streams or resources and shrinks them. File decoding makes two
 * passes: the first reads only the bounds, and the second decodes with a power-of-two inSampleSize
 * from calculateScale. The chosen size is the larger of the requested width and height.
 * scaleBitmap then resizes the result to fit one target side while keeping the aspect ratio. When
 * it makes a new bitmap it recycles the source, so callers must use only the returned bitmap.
 * Decode errors, including Throwables such as out-of-memory, are logged and turn into null.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapRescaleUtil {
    private static final int BUFFER_SIZE = 65536;

    /**
     * Halves both sides together for as long as each halved side stays at or above imageSize. For
     * imageSize 500 on a 4000x3000 image: 2000/1500 passes (scale 2), 1000/750 passes (scale 4),
     * then 500/375 fails because 375 < 500, so it returns 4, giving 1000x750.
     */
    private static int calculateScale(int imageSize, int width, int height) {
        int scale = 1;
        int _width = width / 2;
        while (_width >= imageSize) {
            _width /= 2;
            int _height = height / 2;
            if(_height < imageSize) {
                return scale;
            }
            height = _height;
            scale *= 2;
        }
        return scale;
    }

    /**
     * Close failures are logged and swallowed so they never hide the caller's result.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                LogUtil.e( ex);
            }
        }
    }

    public static Bitmap decodeFile(File file, int width, int height) {
        int size;
        // Subsampling is driven by the larger requested side, so both decoded sides stay at least
        // that large where the image allows.
        if (width > height) {
            size = width;
        } else {
            size = height;
        }
        Bitmap b = null;
        if ((b = decodeFile(file, size)) != null) {
        }

        return b;
    }

    public static Bitmap decodeFileAndScale(File file, int width, int height, boolean stretch) {
        Bitmap b = null;

        b = decodeFile(file, width, height);
        if (b == null) {
            return null;
        }

        // A failed decode returns null before scaling; otherwise the subsampled bitmap goes on to
        // the exact resize.
        return scaleBitmap(b, width, height, stretch);
    }

    private static void decodeFileToPopulateOptions(File file, BitmapFactory.Options options) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight; no pixel
            // memory is allocated.
            BitmapFactory.decodeStream(fis, null, options);
        } catch(Throwable t) {
            LogUtil.e( t);
        } finally {
            closeQuietly(fis);
        }
    }

    public static Bitmap decodeInputStream(InputStream is) {
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeStream(is, null, null);
        } catch (Throwable t) {
            LogUtil.e( t);
        } finally {
            // The stream is always closed here, including streams the caller passed in.
            closeQuietly(is);
        }
        return b;
    }

    public static Bitmap decodeResourceBitmap(Context ctx, int width, int height, int resId) {
        Bitmap b = null;
        try {
            // Decodes the resource at full size; width and height play no part.
            b = BitmapFactory.decodeResource(ctx.getResources(), resId);
        } catch (Throwable t) {
            LogUtil.e( t);
        }
        return b;
    }

    public static Bitmap decodeResourceBitmapAndScale(Context ctx, int width, int height,
            int resId, boolean stretch) {
        Bitmap b = null;

        try {
            b = BitmapFactory.decodeResource(ctx.getResources(), resId);
            // A null decode makes scaleBitmap throw, and the catch turns that into a null result.
            b = scaleBitmap(b, width, height, stretch);
        } catch (Throwable t) {
            LogUtil.e( t);
            b = null;
        }
        return b;
    }

    private static int evaluateScale(File file, int size) {
        int scale = 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only pass, so the sample size is known before any pixels are decoded.
        opts.inJustDecodeBounds = true;
        decodeFileToPopulateOptions(file, opts);
        scale = calculateScale(size, opts.outWidth, opts.outHeight);
        return scale;
    }

    private static Bitmap decodeFile(File file, int size) {
        Bitmap b = null;

        FileInputStream fis = null;
        BitmapFactory.Options opts;

        try {
            int scale = evaluateScale(file, size);
            opts = new BitmapFactory.Options();
            // inSampleSize 4 decodes a quarter of each side, one sixteenth of the pixels; the 64
            // KB inTempStorage buffer is reused during decoding.
            opts.inSampleSize = scale;
            opts.inTempStorage = new byte[BUFFER_SIZE];

            fis = new FileInputStream(file);
            b = BitmapFactory.decodeStream(fis, null, opts);
            return b;
        } catch(Throwable t){
            LogUtil.e( t);
        } finally {
            closeQuietly(fis);
        }

        return null;
    }

    private static void recycle(Bitmap b) {
        try {
            // The guard makes recycling a null or already recycled bitmap do nothing.
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        } catch (Exception ex) {
            LogUtil.e( ex);
        }
    }

    public static Bitmap scaleBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight) {
        return scaleBitmap(sourceBitmap, targetWidth, targetHeight, false);
    }

    private static void updateLastModifiedForCache(File file) {
        long now = System.currentTimeMillis();
        // Touches the file's modification time with the current clock.
        file.setLastModified(now);
    }

    public static Bitmap scaleBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight, boolean stretch) {
        int originalHeight = sourceBitmap.getHeight();
        int originalWidth = sourceBitmap.getWidth();
        Bitmap scaledBitmap = null;

        // already fits and no stretching requested: keep the source bitmap
        if (!stretch && originalHeight <= targetHeight && originalWidth <= targetWidth) {
            return sourceBitmap;
        }

        int previewHeight;
        int previewWidth;
        // Tall images are fitted to the target height and others to the target width; the other
        // side follows the aspect ratio and is not clamped. For a 3000x4000 source and an 800x600
        // target: 600/4000 = 0.15, giving 450x600.
        if (originalHeight > originalWidth) {
            previewHeight = (int) (originalHeight * (targetHeight / (float) originalHeight));
            previewWidth = (int) (originalWidth * (targetHeight / (float) originalHeight));
        } else {
            previewWidth = (int) (originalWidth * (targetWidth / (float) originalWidth));
            previewHeight = (int) (originalHeight * (targetWidth / (float) originalWidth));
        }
        try {
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, previewWidth, previewHeight, true);
        } catch (Throwable t) {
            LogUtil.e( t);
        }

        // Whenever the result is a different object the source is recycled; if scaling threw, the
        // result is null, so the source is recycled and null is returned.
        if (scaledBitmap != sourceBitmap) {
            recycle(sourceBitmap);
        }
        return scaledBitmap;
    }
}
