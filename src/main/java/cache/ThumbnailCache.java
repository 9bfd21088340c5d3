package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The thumbnails of the root explorer's pictures, by path, in memory: at most an eighth of the
 * heap, the least recently used dropped first. The explorer clears it when it leaves a listing.
 */
public class ThumbnailCache {

    private static final ThumbnailCache instance = new ThumbnailCache();

    private final LruCache<String, Bitmap> cache;

    private ThumbnailCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static ThumbnailCache getInstance() {
        return instance;
    }

    public Bitmap get(String path) {
        return cache.get(path);
    }

    public void put(String path, Bitmap bitmap) {
        if (path != null && bitmap != null)
            cache.put(path, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
