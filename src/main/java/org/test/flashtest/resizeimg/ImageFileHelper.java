/*
 * Static helpers for the resize feature that save a bitmap to a file, register a written file in
 * the MediaStore images table, and decode an image from a content Uri or a file path to a target
 * size. The two *Scaled methods leave both stages to BitmapResizer: a subsampled decode, then an
 * exact resize. The two *WithSize methods work out a power-of-two sample size themselves. They
 * decode once at that size and stretch the result onto a new ARGB_8888 bitmap of exactly the
 * requested width and height. Caught failures are logged and returned as false or null.
 */
package org.test.flashtest.resizeimg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.image.ImageInfo;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;

/**
 * It holds only static methods, so it is used without an instance.
 */
public abstract class ImageFileHelper {

    /**
     * Returns true only when compress reports success, and recycles the bitmap in that case alone,
     * so the caller must not draw it after a true result. The stream is closed in finally on every
     * exit. Exceptions and OutOfMemoryError are logged and, when they carry a message, shown as a
     * short toast.
     */
    public static boolean saveBitmap(Context context, ImageInfo imgInfo, Bitmap bitmap) {
        OutputStream output = null;
        try {
            try {
                output = new FileOutputStream(imgInfo.file);
            } catch (FileNotFoundException e) {
                LogUtil.e(e);
                // try the second sdcard
                String parent = imgInfo.file.getParentFile().getAbsolutePath();
                // The fallback stream is requested only when LollipopFileMgr treats the parent
                // folder as the second external SD card. A failure there returns false at once,
                // and the finally block still runs.
                if (LollipopFileMgr.isSecondExternalSDFolder(context, parent)) {
                    try {
                        output = LollipopFileMgr.getOutputStreamForFileCopy(context, imgInfo.file.getParentFile(), imgInfo.file.getName());
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                        return false;
                    }
                }
            }
            // 18: PNG media type
            boolean saved;
            // Every media type other than 18 is written as JPEG at quality 100. The PNG encoder is
            // lossless, so it ignores the quality value.
            if (imgInfo.getMediaType() != 18) {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            } else {
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            if (!saved) {
                return false;
            }
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Adds a row for destFile to the external images table and returns the new row's Uri. Name,
     * size and path come from destFile, and MIME type and orientation come from pickImgInfo.
     * Returns null only when the insert throws NullPointerException or IllegalArgumentException.
     */
    public static Uri insertIntoMediaStore(ContentResolver resolver, String title, File destFile, long createTimemillSec,
            ImageInfo pickImgInfo) {
        try {
            Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(Images.Media.TITLE, title);
            values.put(Images.Media.DISPLAY_NAME, destFile.getName());
            values.put(Images.Media.DATE_TAKEN, createTimemillSec);
            // DATE_TAKEN is stored in milliseconds and DATE_MODIFIED in seconds, hence the
            // division: 5,000 ms becomes 5.
            values.put(Images.Media.DATE_MODIFIED, createTimemillSec / 1000);
            values.put(Images.ImageColumns.MIME_TYPE, pickImgInfo.getMimeType());
            // The size is read at this point, so destFile must already be fully written before the
            // call.
            values.put(Images.Media.SIZE, destFile.length());
            values.put(Images.Media.DATA, destFile.getPath());
            values.put(Images.ImageColumns.ORIENTATION, pickImgInfo.rotation);
            return resolver.insert(uri, values);
        } catch (NullPointerException e) {
            LogUtil.e(e);
        } catch (IllegalArgumentException e) {
            LogUtil.e(e);
        }
        return null;
    }

    /**
     * Two stages: a subsampled decode, then an exact scale by BitmapResizer. Returns null if either
     * stage throws.
     */
    public static Bitmap decodeUriScaled(Context context, Uri uri, int dstWidth, int dstHeight, BitmapResizer.ScaleMode scaleCallback) {
        Bitmap result = null;
        try {
            Bitmap sampledSrc = BitmapResizer.decodeUri(context, uri, dstWidth, dstHeight,
                    scaleCallback);

            // Recycling the source when resizeBitmap has returned that same object would destroy
            // the result the caller receives.
            result = BitmapResizer.resizeBitmap(sampledSrc, dstWidth, dstHeight, scaleCallback);
            if (result != sampledSrc) {
                // the scaled result may be the source bitmap itself
                sampledSrc.recycle();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }

    /**
     * Decodes uri in two passes over one file descriptor: first a bounds-only pass for the source
     * size, then a real decode at a power-of-two inSampleSize. The decoded image is then drawn,
     * with filtering, onto a new dstWidth by dstHeight bitmap, so the aspect ratio is not kept.
     * dimens needs at least two slots and gets the original width and height only on success.
     * Returns null on failure.
     */
    public static Bitmap decodeUriWithSize(Context context, Uri uri, int dstWidth, int dstHeight, int[] dimens) {
        Bitmap bmp = null;
        ParcelFileDescriptor prFd = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;

            prFd = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = prFd.getFileDescriptor();

            if (fd != null) {
                BitmapFactory.decodeFileDescriptor(fd, null, option);

                int srcWidth = option.outWidth;
                int srcHeight = option.outHeight;
                int srcLongness = Math.max(srcWidth, srcHeight);
                int dstLongness = Math.max(dstWidth, dstHeight);
                int sampleSize = 1;
                int factor = 2;
                // Doubles the sample size while the longer source side, divided by the next
                // candidate, would still exceed the longer target side. For a 4000x3000 source and
                // an 800x600 target: 4000/2=2000 gives 2, 4000/4=1000 gives 4, and 4000/8=500
                // stops, so the decode is about 1000x750.
                for (;;) {
                    int x = sampleSize * factor;
                    int scaledLonginess = srcLongness / x;
                    if (scaledLonginess > dstLongness) {
                        sampleSize = x;
                    } else {
                        break;
                    }
                }
                // The bounds flag must be cleared before the second decode, otherwise it again
                // returns no pixels.
                option.inJustDecodeBounds = false;
                option.inSampleSize = sampleSize;

                Bitmap src = BitmapFactory.decodeFileDescriptor(fd, null, option);

                Rect rFrom = new Rect(0, 0, src.getWidth(), src.getHeight());
                Rect rTo = new Rect(0, 0, dstWidth, dstHeight);
                bmp = Bitmap.createBitmap(rTo.width(), rTo.height(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bmp);

                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                canvas.drawBitmap(src, rFrom, rTo, paint);

                // These are the sizes from the bounds pass, not the sizes of the sampled bitmap.
                dimens[0] = srcWidth;
                dimens[1] = srcHeight;

                src.recycle();
            } else {
                prFd.close();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
        } finally {
            if (prFd != null) {
                try {
                    prFd.close();
                } catch (Exception e) {
                }
            }
            // A garbage collection request runs on every exit path, after the descriptor has been
            // closed.
            try {
                DeviceUtil.SystemGc();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return bmp;
    }

    /**
     * Same two-stage path as decodeUriScaled, but it reads from a file path; context is not used
     * here.
     */
    public static Bitmap decodeFileScaled(Context context, String pathName, int dstWidth, int dstHeight, BitmapResizer.ScaleMode scaleCallback) {
        Bitmap result = null;
        try {
            Bitmap sampledSrc = BitmapResizer.decodeFile(pathName, dstWidth, dstHeight,
                    scaleCallback);

            result = BitmapResizer.resizeBitmap(sampledSrc, dstWidth, dstHeight, scaleCallback);
            if (result != sampledSrc) {
                // the scaled result may be the source bitmap itself
                sampledSrc.recycle();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }

    /**
     * File-path counterpart of decodeUriWithSize, with the same sampling loop, exact-size stretch
     * and dimens contract. decodeFile opens the file itself, so there is no descriptor to close.
     */
    public static Bitmap decodeFileWithSize(Context context, String pathName, int dstWidth, int dstHeight, int[] dimens) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(pathName, option);

            int srcWidth = option.outWidth;
            int srcHeight = option.outHeight;
            int srcLongness = Math.max(srcWidth, srcHeight);
            int dstLongness = Math.max(dstWidth, dstHeight);
            int sampleSize = 1;
            int factor = 2;
            // The sample size stays 1 unless the longer source side is more than twice the longer
            // target side. For example, 1500 against 800 gives 1500/2=750, which stops the loop at
            // once.
            for (;;) {
                int x = sampleSize * factor;
                int scaledLonginess = srcLongness / x;
                if (scaledLonginess > dstLongness) {
                    sampleSize = x;
                } else {
                    break;
                }
            }
            option.inJustDecodeBounds = false;
            option.inSampleSize = sampleSize;

            // If this returns null, the next line throws, the catch below handles it, and bmp
            // stays null.
            Bitmap src = BitmapFactory.decodeFile(pathName, option);

            Rect rFrom = new Rect(0, 0, src.getWidth(), src.getHeight());
            Rect rTo = new Rect(0, 0, dstWidth, dstHeight);
            bmp = Bitmap.createBitmap(rTo.width(), rTo.height(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmp);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            canvas.drawBitmap(src, rFrom, rTo, paint);

            dimens[0] = srcWidth;
            dimens[1] = srcHeight;

            src.recycle();
        } catch (Exception e) {
            LogUtil.e(e);
            ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
        } finally {
            try {
                DeviceUtil.SystemGc();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return bmp;
    }

}
