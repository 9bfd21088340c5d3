/*
 * Lazily creates one process-wide bitmap memory cache, sized from the device's per-app memory
 * class, and wraps its put, get and clear. getInstance builds it on first use from the application
 * context.
 */
package app.filedata;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import app.image.BitmapCacheFactory;
import memorycache.BitmapCache;
import org.test.flashtest.ImageViewerApp;

public class ImageCache {
    public final BitmapCache cache;
    public static ImageCache instance;

    private ImageCache(Context context) {
        this.cache = createCache(context, 0);
    }

    /**
     * A cacheSize of 0 means derive it as a tenth of the memory class in bytes, using the large
     * memory class when the app requests a large heap. For a memory class of 64 MB this gives
     * 1024*1024*64/10 = 6,710,886 bytes.
     */
    private BitmapCache createCache(Context context, int cacheSize) {
        if (cacheSize == 0) {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = am.getMemoryClass();
            if (hasLargeMemoryClass() && isLargeHeap(context)) {
                memoryClass = largeMemoryClass(am);
            }
            cacheSize = 1024 * 1024 * memoryClass / 10;
        }
        return BitmapCacheFactory.createMemoryCache(ImageViewerApp.appContext, cacheSize);
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache(ImageViewerApp.appContext);
        }
        return instance;
    }

    private int largeMemoryClass(ActivityManager am) {
        return am.getLargeMemoryClass();
    }

    // the large memory class is always treated as available
    private boolean hasLargeMemoryClass() {
        return true;
    }

    private boolean isLargeHeap(Context context) {
        return 0 != (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_LARGE_HEAP);
    }

    /**
     * Null or already recycled bitmaps are skipped, so this method never puts them into the cache.
     */
    public void put(String key, Bitmap data) {
        if (data != null && ! data.isRecycled())
            this.cache.put(key, data);
    }

    public void clear() {
        this.cache.clear();
    }

    public Bitmap get(String key) {
        return this.cache.get(key);
    }
}
