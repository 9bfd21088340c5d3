/*
 * Holds a path and a softly referenced bitmap loaded from it, so the bitmap is decoded once and
 * reused until memory pressure clears it or the path changes.
 */
package app.viewer;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.viewer.AniImageViewerActivity;

public class BitmapHolder {
    private int sampleSize;
    private String path;
    private SoftReference<Bitmap> bitmapRef; // bitmap

    public BitmapHolder(String path) {
        this.path = path;
        this.sampleSize = -1;
    }

    /**
     * load bitmap
     */
    public Bitmap loadBitmap(Context mContext, int sampleSize) {
        // Reuses the cached bitmap while the soft reference still holds it; on a hit the
        // sampleSize argument is ignored.
        Bitmap mLoadedBitmap = null;
        if (bitmapRef != null) {
            mLoadedBitmap = bitmapRef.get();
        }

        if (mLoadedBitmap == null) {
            try {
                mLoadedBitmap = BitmapUtil.rescaleBitmapCheckNativeAlloc(mContext, path, sampleSize);
            } catch (OutOfMemoryError me) {
                try {
                    // After running out of memory, tries once more with 600 in place of the
                    // requested value.
                    mLoadedBitmap = BitmapUtil.rescaleBitmapCheckNativeAlloc(mContext, path, 600);
                } catch (OutOfMemoryError e) {
                    // rescale failed..
                    AniImageViewerActivity.animationDisabled = true;
                }
                // If both attempts fail, the result is null and
                // AniImageViewerActivity.animationDisabled is set. A GC is requested after either
                // memory failure.
                DeviceUtil.SystemGc();
            }
            // A null result is wrapped as well, so isLoaded stays false and the next call tries
            // again.
            bitmapRef = new SoftReference<Bitmap>(mLoadedBitmap);
        }

        return mLoadedBitmap;
    }

    public String getPath() {
        return path;
    }

    public boolean isLoaded() {
        Bitmap loadedBitmap = null;
        if (bitmapRef != null) {
            loadedBitmap = bitmapRef.get();
        }
        return (loadedBitmap != null);
    }

    /**
     * Drops the cached bitmap so the next loadBitmap reads from the new path.
     */
    public void setPath(String path) {
        this.path = path;
        if (bitmapRef != null) {
            bitmapRef.clear();
            bitmapRef = null;
        }
    }
}
