/*
 * Loads and scales images to a target canvas in two stages. decodeUri and decodeFile first decode
 * only the bounds, pick an integer subsampling factor with calcSampleSize, then decode the reduced
 * bitmap. resizeBitmap then draws a bitmap onto a new ARGB_8888 bitmap, using cropRect as the
 * source region and fitRect as the destination. CROP fills the whole canvas by cutting the
 * centered excess from the source, while FIT keeps the whole source and shrinks one output side to
 * match its aspect ratio.
 */
package org.test.flashtest.resizeimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.test.flashtest.util.BitmapDecodeConfig;
import org.test.flashtest.util.LogUtil;

public abstract class BitmapResizer {

    public static enum ScaleMode {
        CROP, FIT
    }

    /**
     * In FIT mode the result keeps the source aspect ratio and touches the canvas on its limiting
     * side: a 400x200 source in a 100x100 canvas has ratio 2 > 1, so the result is 100x50. In CROP
     * mode the whole canvas is returned.
     */
    public static Rect fitRect(int srcWidth, int srcHeight, int canvasWidth, int canvasHeight, ScaleMode mode) {
        if (mode==ScaleMode.FIT) {
            float ratio = (float)srcWidth / (float)srcHeight;
            if (ratio > ((float)canvasWidth / (float)canvasHeight)) {
                return new Rect(0, 0, canvasWidth, (int)(canvasWidth / ratio));
            } else {
                return new Rect(0, 0, (int)(canvasHeight * ratio), canvasHeight);
            }
        } else {
            return new Rect(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Integer division truncates, so the subsampled image stays at least as large as the canvas on
     * the side that decides the scale. A source smaller than the canvas yields 0, which
     * BitmapFactory treats like 1, and a zero canvas side throws ArithmeticException.
     */
    public static int calcSampleSize(int srcWidth, int srcHeight, int canvasWidth, int canvasHeight, ScaleMode mode) {
        int sc = 1;
        if (mode==ScaleMode.FIT) {
            // FIT divides along the limiting side: 4000x2000 into 1000x1000 has 2 > 1, so sc =
            // 4000/1000 = 4.
            if (((float)srcWidth / (float)srcHeight) > ((float)canvasWidth / (float)canvasHeight)) {
                sc = srcWidth / canvasWidth;
            } else {
                sc = srcHeight / canvasHeight;
            }
        } else {
            // CROP divides along the other side, because that side survives the crop in full:
            // 4000x2000 into 1000x1000 gives sc = 2000/1000 = 2.
            if (((float)srcWidth / (float)srcHeight) > ((float)canvasWidth / (float)canvasHeight)) {
                sc = srcHeight / canvasHeight;
            } else {
                sc = srcWidth / canvasWidth;
            }
        }
        return sc;
    }

    /**
     * In CROP mode this returns a centered window of the source with the canvas aspect ratio:
     * 400x200 into 100x100 gives width 200 and offset 100, so (100,0,300,200). In FIT mode the
     * whole source is returned.
     */
    public static Rect cropRect(int srcWidth, int srcHeight, int canvasWidth, int canvasHeight, ScaleMode mode) {
        if (mode == ScaleMode.CROP) {
            float canvasRatio = (float) canvasWidth / (float) canvasHeight;
            if ((float) srcWidth / (float) srcHeight > canvasRatio) {
                int width = (int) (srcHeight * canvasRatio);
                int offset = (srcWidth - width) / 2;
                return new Rect(offset, 0, offset + width, srcHeight);
            } else {
                int height = (int) (srcWidth / canvasRatio);
                int offset = (srcHeight - height) / 2;
                return new Rect(0, offset, srcWidth, offset + height);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    public static Bitmap resizeBitmap(Bitmap in, int dstWidth, int dstHeight, ScaleMode mode) {
        Rect src = cropRect(in.getWidth(), in.getHeight(), dstWidth, dstHeight, mode);
        Rect dst = fitRect(in.getWidth(), in.getHeight(), dstWidth, dstHeight, mode);
        // The output size comes from fitRect, so in FIT mode one side may be smaller than
        // requested. The input bitmap is left untouched and remains the caller's.
        Bitmap out = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(in, src, dst, paint);
        return out;
    }

    /**
     * Any exception is logged and yields null, as does a null descriptor, and the descriptor is
     * closed in finally on every path. The result is only subsampled, not resized to the exact
     * size.
     */
    public static Bitmap decodeUri(Context context, Uri imgUri, int dstWidth, int dstHeight, ScaleMode mode) {
        ParcelFileDescriptor parcelFD = null;
        try {
            BitmapFactory.Options workOptions = new BitmapFactory.Options();
            workOptions.inJustDecodeBounds = true;
            parcelFD =  context.getContentResolver().openFileDescriptor(imgUri,"r");
            FileDescriptor imageSource = parcelFD.getFileDescriptor();
            if (imageSource != null) {
                BitmapFactory.decodeFileDescriptor(imageSource, null, workOptions);
                int sc = calcSampleSize(workOptions.outWidth, workOptions.outHeight, dstWidth, dstHeight, mode);
                workOptions.inSampleSize = sc;
                // Clearing the bounds-only flag makes the second decode return pixels instead of
                // just filling outWidth and outHeight.
                workOptions.inJustDecodeBounds = false;
                Bitmap b = BitmapFactory.decodeFileDescriptor(imageSource, null, workOptions);
                return b;
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            if (parcelFD != null) {
                try {
                    parcelFD.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
        }
        return null;
    }

    /**
     * Has no exception handling, unlike decodeUri. The bounds pass must run first, because
     * outWidth and outHeight are only known after it.
     */
    public static Bitmap decodeFile(String filePath, int dstWidth, int dstHeight, ScaleMode mode) {
        BitmapFactory.Options workOptions = null;
        if (BitmapDecodeConfig.enabled) {
            workOptions = BitmapDecodeConfig.createOptions();
        } else {
            workOptions = new BitmapFactory.Options();
        }
        workOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, workOptions);
        int sc = calcSampleSize(workOptions.outWidth, workOptions.outHeight, dstWidth, dstHeight, mode);
        workOptions.inSampleSize = sc;
        workOptions.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(filePath, workOptions);
        return b;
    }
}
