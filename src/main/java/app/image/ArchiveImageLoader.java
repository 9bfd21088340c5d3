/*
 * Loads images stored inside archive files for the image loader engine. loadImage first tries the
 * disk cache entry for diskCacheKey; when that misses or the cached copy is too small for the
 * target, it calls decodeImage with diskCacheKey as the archive URI. decodeImage resolves that URI
 * to a file path and extracts ZIP archives into the app cache directory. It can write a scaled
 * copy into the disk cache under the same key, decodes through the base class and then deletes the
 * extracted file. The archiveIoFailed flag, set by decodeImage on I/O errors, stops loadImage from
 * reporting a second failure for the same load.
 */
package app.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.utils.L;
import resolver.UriPathResolver;
import app.image.archive.ArchiveExtractor;

public class ArchiveImageLoader extends BaseImageLoader {
    /**
     * Chosen by the caller; when it is null or NoDefine, decodeImage returns null without touching
     * any file.
     */
    private ArchiveType archiveType;
    /**
     * Set once decodeImage has reported IO_ERROR, so loadImage does not also report DECODING_ERROR
     * for the same load.
     */
    private boolean archiveIoFailed;

    public enum ArchiveType {
        ZIP, RAR, SEVEN_ZIP, NoDefine
    }

    public ArchiveImageLoader(ImageLoaderEngine engine, LoadingInfo loadingInfo, Handler handler, ArchiveType archiveType) {
        super(engine, loadingInfo, handler);
        this.archiveType = archiveType;
    }

    @Override
    protected Bitmap decodeImage(String uri) {
        Bitmap bmp = null;
        if (this.archiveType != null && this.archiveType != ArchiveType.NoDefine) {
            // Extraction goes into the app cache directory, which is created first if it is
            // missing.
            File extractDir = ImageViewerApp.appContext.getCacheDir();
            if (!extractDir.exists()) {
                extractDir.mkdirs();
            }
            File extractedFile = null;
            try {
                Uri uriO = Uri.parse(uri);
                // The incoming string is a URI; it is resolved to a filesystem path so that the
                // archive can be opened as a File.
                uri = UriPathResolver.getPath(ImageViewerApp.appContext, uriO);
                File archiveFile = new File(uri);
                // A missing archive becomes an IOException, which the catch below reports as
                // IO_ERROR and records in archiveIoFailed.
                if (!archiveFile.exists()) {
                    throw new IOException("Archive file not found: " + uri);
                }
                // only ZIP archives are extracted
                switch (this.archiveType) {
                    case ZIP:
                        extractedFile = ArchiveExtractor.extract(archiveFile, extractDir);
                        break;
                }
                // For RAR and SEVEN_ZIP the switch leaves extractedFile null, so nothing is
                // decoded and null is returned.
                if (extractedFile != null && extractedFile.exists()) {
                    if (extractedFile.exists()) {
                        // By default the extracted file itself is decoded; the disk cache copy
                        // replaces it below when one was written.
                        uri = Scheme.FILE.wrap(extractedFile.getAbsolutePath());
                        // With disk caching on, the extracted image is decoded to fit the cache's
                        // maximum size and stored under diskCacheKey, so the next loadImage can
                        // hit the cache after the extracted file is gone.
                        if (options.isCacheOnDisk()) {
                            String targetUri = Uri.fromFile(extractedFile).toString();
                            int maxWidth = caches.maxWidth();
                            int maxHeight = caches.maxHeight();
                            if (cacheScaledBitmap(targetUri, diskCacheKey, maxWidth, maxHeight)) {
                                File destFile = caches.diskCache.get(diskCacheKey);
                                if (destFile != null) {
                                    uri = Scheme.FILE.wrap(destFile.getAbsolutePath());
                                }
                            }
                        }
                        bmp = super.decodeImage(uri);
                        // A null or zero-sized bitmap counts as a decoding failure, even though
                        // the file was extracted.
                        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                            fail(FailReason.FailType.DECODING_ERROR, null);
                        }
                    }
                }
            } catch (IOException e) {
                LogUtil.e(e);
                archiveIoFailed = true;
                fail(FailReason.FailType.IO_ERROR, e);
            } catch (Exception e) {
                // Other exceptions are logged and swallowed here, so callers see only a null bitmap.
                LogUtil.e(e);
            } finally {
                // The extracted file is removed whether decoding succeeded or failed; only the
                // disk cache copy, if any, remains.
                if (extractedFile != null) {
                    try {
                        if (extractedFile.exists()) extractedFile.delete();
                    } catch (Exception ignore) {
                        LogUtil.e(ignore);
                    }
                }
            }
        }
        return bmp;
    }

    @Override
    protected Bitmap loadImage(ImageSize targetSize) {
        Bitmap bmp = null;
        try {
            boolean tryFromDiskCache = options.isCacheOnDisk();
            if (tryFromDiskCache) {
                File imageFile = caches.diskCache.get(diskCacheKey);
                // An empty cache file is treated as a miss.
                if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                    L.i("Load image from disk cache [%s]", diskCacheKey);
                    loadedFrom = LoadedFrom.DISC_CACHE;
                    onLoadStarted();
                    String enuString = Scheme.FILE.wrap(imageFile.getAbsolutePath());
                    bmp = super.decodeImage(enuString);
                    if (bmp != null && targetSize != null) {
                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        // A cached bitmap is checked only when at least one side is under 2048,
                        // and is dropped when both sides are under half the target. Example:
                        // target 1080x1920 gives limits 540x960; a 500x800 copy is dropped,
                        // 600x800 is kept, and 3000x3000 is never checked.
                        if (w < 2048 || h < 2048) {
                            // cached copy is too small for the target size
                            if (w < targetSize.getWidth() / 2 && h < targetSize.getHeight() / 2) {
                                bmp = null;
                            }
                        }
                    }
                }
            }
            // Reached on a cache miss, an empty cache file, a failed decode or a discarded
            // undersized copy.
            if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                L.i("Load image from network [%s]", uri);

                loadedFrom = LoadedFrom.NETWORK;

                // diskCacheKey doubles as the archive URI; decodeImage parses it with Uri.parse.
                String imageUriForDecoding = diskCacheKey;

                onLoadStarted();

                bmp = decodeImage(imageUriForDecoding);

                if (bmp != null && options.isCacheInMemory()) {
                    // The memory cache entry is keyed by the loader's uri, not by diskCacheKey.
                    caches.memoryCache.put(uri, bmp);
                }

                // When decodeImage already reported IO_ERROR, a null bitmap is not reported again
                // as DECODING_ERROR.
                if (!archiveIoFailed && (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0)) {
                    fail(FailReason.FailType.DECODING_ERROR, null);
                }
            }
        } catch (IllegalStateException e) {
            fail(FailReason.FailType.NETWORK_DENIED, null);
        } catch (CancelledException e) {
            // Cancellation is rethrown so it reaches the caller instead of being reported as a
            // failure.
            throw e;
        } catch (IOException e) {
            L.e(e);
            fail(FailReason.FailType.IO_ERROR, e);

        } catch (OutOfMemoryError e) {
            // Caught before Throwable so memory exhaustion is reported as OUT_OF_MEMORY rather
            // than UNKNOWN.
            LogUtil.e(e);
            fail(FailReason.FailType.OUT_OF_MEMORY, e);

        } catch (Throwable e) {
            L.e(e);
            fail(FailReason.FailType.UNKNOWN, e);
        }

        return bmp;
    }


    /**
     * Decodes targetUri to fit inside w by h and saves the result under toSaveKey. It returns the
     * disk cache's save result, or false when the decode returns null or an IOException is thrown.
     */
    private boolean cacheScaledBitmap(final String targetUri, String toSaveKey, int w, int h) {
        boolean isSuccess = false;
        try {


            // Copies the loader's options but forces IN_SAMPLE_INT, so the decoder subsamples by
            // an integer factor instead of scaling exactly.
            ImageSize targetSize = new ImageSize(w, h);
            // Apply guard options
            DisplayOptions guardOpt = new DisplayOptions.ImageOptionsBuilder()
                    .cloneFrom(options)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
            // The loader's uri is the decoding key, and targetUri is both the image URI and the
            // original URI.
            ImageDecodingInfo valueSizeInfo = new ImageDecodingInfo(uri,
                    targetUri, targetUri, targetSize, ViewScaleType.FIT_INSIDE, getDownloader(), guardOpt.getDisplayImageOptions());
            Bitmap valueSizeBmp = decoder.decode(valueSizeInfo);

            if (valueSizeBmp != null) {
                isSuccess = caches.diskCache.save(toSaveKey, valueSizeBmp);
                // The bitmap is recycled only after the save, because the later decode reads the
                // cached file rather than this bitmap.
                valueSizeBmp.recycle();
                File destFile = caches.diskCache.get(toSaveKey);
                if (destFile != null) {
                    LogUtil.d(BaseImageLoader.TAG, "## targetFile size=" + destFile.length());
                }
            }

        } catch (IOException e) {
            LogUtil.e(e);
        }
        return isSuccess;
    }

}
