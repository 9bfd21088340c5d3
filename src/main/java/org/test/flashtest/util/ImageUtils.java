/*
 * Reads image size and orientation from MediaStore rows or EXIF data, writes bitmaps to files and
 * rotates bitmaps. The query and EXIF helpers log ordinary failures instead of throwing and return
 * -1, so callers must treat -1 as "unknown", while 0, 90, 180 and 270 are clockwise angles. The
 * path-based EXIF reader shares a static set of paths that once overflowed the stack, and later
 * calls for those paths return 0 without parsing. rotate and makeImageFile may recycle the bitmap
 * they receive, so afterwards callers must use only the returned bitmap or one still known to be
 * valid.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.HashSet;

import org.test.flashtest.viewer.AniImageViewerActivity;

import app.image.ExifUtil;
import app.image.NoOp;

public class ImageUtils {
    /**
     * Caps the static set so it cannot grow without bound over many bad files; once 100 paths are
     * stored, further failing paths are not remembered and are parsed again on each call.
     */
    private static final int MAX_KEEP_SIZE_FOR_FILEPATH = 100;

    /**
     * Holds paths whose EXIF parsing threw StackOverflowError; every call to the path overload
     * shares it, and it lasts for the life of the process.
     */
    private static HashSet<String> gStackOverFlowFilePathList = new HashSet<String>();

    /**
     * Returns the size column of the single row the URI resolves to, or -1 when the query fails,
     * yields no cursor, or returns zero or several rows.
     */
    public static long getImageFileSize(Context context, Uri uri) {
        Cursor mImageCursor = null;
        try {
            mImageCursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.SIZE}, null, null, null);

            if (mImageCursor != null && mImageCursor.getCount() == 1) {
                mImageCursor.moveToFirst();
                return mImageCursor.getLong(0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (mImageCursor != null)
                mImageCursor.close();
        }
        return -1;
    }

    public static int getImageValidAngle(Context context, String imageFilePath) {
        int validAngle = -1;

        try {
            // A path that overflowed the stack before is reported as 0 (upright) rather than -1,
            // and ExifInterface is not opened on it again.
            if (gStackOverFlowFilePathList.contains(imageFilePath))
                return 0;

            ExifInterface exif = new ExifInterface(imageFilePath);
            // A missing tag gives -1, which matches no case, as do the flip and transpose
            // orientations, so all of them leave validAngle at -1.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    validAngle = 0;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    validAngle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    validAngle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    validAngle = 270;
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            DeviceUtil.SystemGc();
        } catch (StackOverflowError e) {
            LogUtil.e(e);
            if (gStackOverFlowFilePathList.size() < MAX_KEEP_SIZE_FOR_FILEPATH)
                gStackOverFlowFilePathList.add(imageFilePath);
        }

        return validAngle;
    }

    /**
     * Takes the angle from the MediaStore orientation column rather than from EXIF and returns the
     * stored integer as is; -1 means a failed query or no single matching row.
     */
    public static int getImageValidAngle(Context context, Uri uri) {
        int angle = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                angle = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return angle;
    }

    @RequiresApi(Build.VERSION_CODES.N)
    public static int getImageValidAngle(FileDescriptor fd) {
        int validAngle = -1;
        try {
            NoOp.noop();
            ExifInterface exif = ExifUtil.openExif(fd);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    validAngle = 0;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    validAngle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    validAngle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    validAngle = 270;
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            DeviceUtil.SystemGc();
        } catch (StackOverflowError e) {
            LogUtil.e(e);
        }

        return validAngle;
    }

    /**
     * Writes JPEG when meDissolveImage is true, otherwise PNG, at quality 100, which PNG ignores.
     * Returns true once compress returns without throwing; on an exception or OutOfMemoryError it
     * logs, shows the message as a short toast when there is one, and returns false.
     */
    public static boolean makeImageFile(Context context, File imageFile, Bitmap bitmap, boolean meDissolveImage, boolean destroyInputBitmap) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            if (meDissolveImage) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            // Recycling happens only after compress returned, so on failure the caller still holds
            // a usable bitmap.
            if (destroyInputBitmap) {
                bitmap.recycle();
            }
            result = true;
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
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * 비트맵을 주어진 각도로 회전하는 메서드, 새 비트맵이 만들어지면 원본은 recycle 됨
     */
    public static Bitmap rotate(Bitmap original, int degrees) {
        if ((degrees != 0) && (original != null)) {
            Matrix matrix = new Matrix();
            // The pivot is the bitmap centre; e.g. 90 degrees on a 400x300 bitmap pivots at
            // (200,150), and createBitmap sizes its output to the rotated bounds, giving 300x400.
            matrix.setRotate(degrees, (float) original.getWidth() / 2,
                    (float) original.getHeight() / 2);

            try {
                Bitmap result = Bitmap.createBitmap(original, 0, 0, original.getWidth(),
                        original.getHeight(), matrix, true);
                // createBitmap can hand back the same instance, and recycling it then would
                // destroy the result, so the original is recycled only when a new bitmap was made.
                if (result != original) {
                    if (!original.isRecycled()) {
                        original.recycle();
                    }
                    original = result;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
                // On OutOfMemoryError the original is returned unrotated and the viewer's static
                // animationDisabled flag is set to true.
                AniImageViewerActivity.animationDisabled = true;
            } finally {
                // Runs after success and failure alike, but only when a rotation was attempted;
                // degrees 0 or a null bitmap return the input at once.
                DeviceUtil.SystemGc();
            }
        }
        return original;
    }
}
