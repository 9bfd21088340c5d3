/*
 * Loads images that live inside archive files. When the archive type is ZIP, loadFromSource
 * resolves the archive URI to a local file and extracts an entry into the temporary directory. It
 * then re-encodes a bounded-size copy into the disk cache under imageKey and decodes the result
 * through the base loader. The extracted file is deleted afterwards. loadImage tries the disk
 * cache first, rejects cached bitmaps that are too small for the target, and otherwise falls back
 * to extraction, turning each kind of failure into a LoadError callback.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import archive.ArchiveExtractor;
import cache2.ImageSize;
import cache2.LoadFailure;
import cache2.LoadFrom;
import cache2.SampleMode;
import cache2.ScaleMode;
import decode.ImageRequest;
import logging.Logger;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import prefs.StoragePaths;
import resolver.UriPathResolver;
import source.ImageSource;

public class ArchiveImageLoader extends BaseImageLoader {
    /**
     * Only ZIP is acted on in loadFromSource; RAR, SEVEN_ZIP, NoDefine and a null type all produce
     * a null bitmap.
     */
    public enum ArchiveType {
        ZIP, RAR, SEVEN_ZIP, NoDefine, }
    private ArchiveType archiveType;
    public ArchiveImageLoader(LoaderConfig configuration, LoadCallback callback, Handler handler, ArchiveType archiveType) {
        super(configuration, callback, handler);
        this.archiveType = archiveType;
    }
    /**
     * Decodes the extracted image at no more than the cache's maximum size and stores it in the
     * disk cache under targetUri. Returns true only when a bitmap was decoded and the cache put
     * reported success; a null decode or an IOException yields false.
     */
    private boolean decodeAndCache(String imageUri, String targetUri, int width, int height) {
        boolean result = false;
        try {
            ImageSize targetImageSize = new ImageSize(width, height);

            // Copies the loader's settings but forces IN_SAMPLE_INT sampling, so the decoder
            // subsamples by an integer factor instead of loading full resolution.
            DisplayOptions newDo = new DisplayOptions.DisplayOptionsBuilder().withSettings(settings).withSampleMode(SampleMode.IN_SAMPLE_INT).build();
            ImageRequest request = new ImageRequest(this.imageUri, imageUri, imageUri, targetImageSize, ScaleMode.FIT_INSIDE,
                    getConfig(),
                    newDo);

            Bitmap bmpSource = decoder.decode(request);
            if (bmpSource != null) {
                // The bitmap is recycled right after the put because only the disk copy is used
                // from here on. It must not be returned or touched again.
                result = cache.diskCache.put(targetUri, bmpSource);
                bmpSource.recycle();
                // This lookup only feeds the size log line; it does not affect the result.
                File targetFile = cache.diskCache.get(targetUri);
                if (targetFile != null) {
                    LogUtil.d(BaseImageLoader.TAG, "## targetFile size=" + targetFile.length());
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        return result;
    }

    @Override
    protected Bitmap loadFromSource(String imageUri) {
        Bitmap bitmap = null;
        // With no usable archive type nothing is extracted, and the method returns null.
        if (archiveType != null && archiveType != ArchiveType.NoDefine) {
            File tempDir = new File(StoragePaths.tempDeleteDir);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File targetFile = null;
            try {
                Uri uri = Uri.parse(imageUri);
                // The archive URI is turned into a filesystem path; a missing file raises
                // IOException, which the catch below logs, leaving bitmap null.
                String filePath = UriPathResolver.resolve(ImageViewerApp.instance, uri);
                File archiveFile = new File(filePath);
                if (!archiveFile.exists()) throw new IOException("Archive file not found: " + filePath);

                // Only ZIP archives are extracted
                switch (archiveType) {
                    case ZIP:
                        // Extracts into the shared temporary directory; the returned file is
                        // deleted in the finally block.
                        targetFile = ArchiveExtractor.extract(archiveFile, tempDir);
                        break;
                }

                if (targetFile != null && targetFile.exists() && targetFile.exists()) {
                    String imageUriExtract = Uri.fromFile(targetFile).toString();
                    String imgString = ImageSource.SourceScheme.FILE.toUri(targetFile.getAbsolutePath());
                    // When disk caching is on and the re-encode succeeds, decoding reads the
                    // smaller cached copy instead of the raw extracted file. Otherwise, for
                    // example with disk cache disabled, the extracted file URI built just above is
                    // decoded directly.
                    if (settings.isDiskCacheEnabled() && decodeAndCache(imageUriExtract, imageKey, cache.getMaxWidth(), cache.getMaxHeight())) {
                        File tmpFile = cache.diskCache.get(imageKey);
                        if (tmpFile != null) {
                            imgString = ImageSource.SourceScheme.FILE.toUri(tmpFile.getAbsolutePath());
                        }
                    }
                    bitmap = super.loadFromSource(imgString);
                    if (bitmap == null || (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)) {
                        Logger.info("Decoding failed for extracted image [%s]", imageUriExtract);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                    if (targetFile != null && targetFile.exists()) {
                        targetFile.delete();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap loadImage(ImageSize targetSize) {
        Bitmap bitmap = null;
        try {
            if (settings.isDiskCacheEnabled()) {
                File imageFile = cache.diskCache.get(imageKey);
                if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                    Logger.info("Load image from disk cache [%s]", imageKey);
                    loadFrom = LoadFrom.DISC_CACHE;
                    onLoadStarted();
                    String imgString = ImageSource.SourceScheme.FILE.toUri(imageFile.getAbsolutePath());
                    bitmap = super.loadFromSource(imgString);
                    // Cached bitmaps that are too small for the target are discarded
                    if (bitmap != null && targetSize != null) {
                        int bmpWidth = bitmap.getWidth();
                        int bmpHeight = bitmap.getHeight();
                        // A cached bitmap is kept if both sides are at least 2048, or if either
                        // side reaches half the target. For a 1080x1920 target, 400x900 fails both
                        // tests (400 < 540, 900 < 960) and is dropped, while 600x300 passes
                        // because 600 >= 540.
                        if (!(bmpWidth >= 2048 && bmpHeight >= 2048) && !(bmpWidth >= targetSize.getWidth() / 2 || bmpHeight >= targetSize.getHeight() / 2)) {
                            bitmap = null;
                        }
                    }
                }
            }
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                Logger.info("Load image from network [%s]", imageUri);
                loadFrom = LoadFrom.NETWORK;
                onLoadStarted();
                // Extraction is driven by imageKey, and its result also becomes the disk cache
                // entry for the next call.
                bitmap = loadFromSource(imageKey);
                if (bitmap != null) {
                    if (settings.isMemoryCacheEnabled()) {
                        // The memory cache is keyed by imageUri, while the disk cache above uses
                        // imageKey.
                        cache.memoryCache.put(imageUri, bitmap);
                    }
                }
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    notifyError(LoadFailure.LoadError.DECODING_ERROR, null);
                }
            }
        } catch (IllegalStateException e) {
            notifyError(LoadFailure.LoadError.NETWORK_DENIED, null);
        } catch (BaseImageLoader.LoadInterruptedException e) {
            // Rethrown rather than reported, so an interrupted load propagates to the caller
            // instead of becoming an error callback.
            throw e;
        } catch (IOException e) {
            Logger.warn(e);
            notifyError(LoadFailure.LoadError.IO_ERROR, e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            notifyError(LoadFailure.LoadError.OUT_OF_MEMORY, e);
        } catch (Throwable e) {
            Logger.warn(e);
            notifyError(LoadFailure.LoadError.UNKNOWN, e);
        }
        return bitmap;
    }
}
