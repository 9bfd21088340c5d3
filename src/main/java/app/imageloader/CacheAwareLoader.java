/*
 * Loads a bitmap by trying the disk cache first and, on a miss, an empty file or a cached copy too
 * small for the target, fetching it through a ComicArchive and saving the result back to disk. The
 * disk cache is keyed by the inherited uri, while the fetch uses the separate url field;
 * memoryCacheKey only appears in logs. Each exception class maps to an ErrorType passed to
 * fireFailEvent, and the bitmap, possibly null, is returned either way.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import cache2.ImageSize;
import cache2.LoadFailure.ErrorType;
import cache2.LoadFrom;
import app.comic.pages.ComicArchive;
import download.Downloader;
import logging.Logger;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

/**
 * I use these classes to use fetcher on disk cache miss.
 */
public class CacheAwareLoader extends BaseImageLoader {
    private ComicArchive fetcher;
    private String url;
    
    public CacheAwareLoader(LoaderEngine engine, LoadingInfo holder, Handler handler, ComicArchive fetcher, String url) {
        super(engine, holder, handler);
        this.fetcher = fetcher;
        this.url = url;
    }
    
    /**
     * Returns whether anything was written; a null bitmap leaves the cache untouched.
     */
    private boolean saveBitmap(Bitmap bmp, String diskCacheKey) throws IOException {
        if (bmp != null) {
            configuration.diskCache.save(diskCacheKey, bmp);
            return true;
        }
        return false;
    }
    
    @Override
    protected Bitmap decodeBitmap(ImageSize size) {
        Bitmap bitmap = null; 
        try {
            if (displayOptions.isCacheOnDisk()) {
                File imageFile = configuration.diskCache.get(uri); 
                if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                    Logger.debug("Load image from disk cache [%s]", memoryCacheKey);
                    loadedFrom = LoadFrom.DISC_CACHE;
                    checkTaskNotActual();
                    bitmap = super.loadThumbnail(Downloader.Scheme.FILE.wrap(imageFile.getAbsolutePath()));
                }
            } 
            
            // reload when the cached bitmap is of low quality
            if(bitmap != null && size != null) {
                int threshold = 2048;
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                
                // A cached copy is dropped only if one side is under 2048 and both sides are under
                // half the target. For a 2000x1600 target, 800x600 is dropped (800 < 1000, 600 <
                // 800) but 1200x900 is kept since 1200 is not under 1000.
                if((w < threshold || h < threshold) && 
                    (w < size.getWidth()/2 && h < size.getHeight()/2)) {
                    
                    LogUtil.d("ImageLoader", String.format(
                        "Cached bitmap rejected due to low quality - URI: %s, Bitmap: %dx%d, Target: %dx%d, Threshold: %d",
                        uri, w, h, size.getWidth(), size.getHeight(), threshold));
                    
                    bitmap = null;
                }
            }
            
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                Logger.debug("Load image from network [%s]", memoryCacheKey);
                loadedFrom = LoadFrom.NETWORK;
                checkTaskNotActual();
                // The fetch gets a copy of the display options with memory and disk caching off;
                // the disk write is done here instead.
                DisplayOptions options = new DisplayOptions.Builder().cloneFrom(displayOptions).cacheInMemory(false).cacheOnDisk(false).build();
                bitmap = fetcher.fetchBitmap(ImageViewerApp.instance,url, options, size);
                if (displayOptions.isCacheOnDisk()) {
                    saveBitmap(bitmap, uri);
                }
                // The failure event fires, but the null or empty bitmap is still returned.
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    fireFailEvent(ErrorType.DECODING_ERROR, null);
                }
            }
            
        } catch (TaskCancelledException e) {
            // the cancellation is passed on unchanged
            throw rethrow(e);
        } catch (IllegalStateException e) {
            fireFailEvent(ErrorType.NETWORK_DENIED, null);
        } catch (IOException e) {
            Logger.error(e);
            fireFailEvent(ErrorType.IO_ERROR, e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            fireFailEvent(ErrorType.OUT_OF_MEMORY, e);
        } catch (Throwable e) {
            Logger.error(e);
            fireFailEvent(ErrorType.UNKNOWN, e);
        }
        
        return bitmap;
    }

    /**
     * T is erased, so the unchecked cast lets any Throwable pass unchanged without being declared.
     * The RuntimeException return type lets callers write throw rethrow(e) as a terminating
     * statement; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
