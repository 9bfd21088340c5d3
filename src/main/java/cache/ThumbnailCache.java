package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The thumbnails the browsers have made, by file path, kept in memory up to an eighth of the heap
 * (the least recently used go first). The browsers clear it when they change folders.
 */
public class ThumbnailCache {

    private static ThumbnailCache instance;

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

    public static synchronized ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    public Bitmap get(String path) {
        return path == null ? null : cache.get(path);
    }

    public void put(String path, Bitmap bitmap) {
        if (path != null && bitmap != null) {
            cache.put(path, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
