/*
 * Loads images from cloud storage for the image loader engine, reading first from a disk cache
 * entry under cacheKey and otherwise from the provider. loadImage looks up cacheKey and decodes
 * that file directly; on a miss or an empty result it calls decodeImage with diskCacheKey, which
 * holds the remote path or URL. decodeImage picks a branch by provider and downloads into a
 * temporary file in the app cache directory. It decodes that file with BitmapFactory, copies the
 * download into the disk cache under cacheKey for Dropbox and Goolge, and deletes the temp file.
 * Provider clients are held through weak references, so a collected client yields a null bitmap.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.services.drive.Drive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import com.nostra13.universalimageloader.utils.IoUtils;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.utils.L;
import resolver.UriPathResolver;

public class CloudImageLoader extends BaseImageLoader {
    /**
     * Selects the download branch in decodeImage; null or NoDefine gives a null bitmap.
     */
    private CloudProvider provider;
    /**
     * Held weakly so the loader does not keep the client alive; once it is collected, the Dropbox
     * branch skips the download.
     */
    private WeakReference dropboxRef;
    private WeakReference googleDriveRef;
    private WeakReference oneDriveRef;
    /**
     * Optional Dropbox thumbnail settings; each is applied to the request only when it is
     * non-null.
     */
    private ThumbnailSize thumbnailSize;
    private ThumbnailFormat thumbnailFormat;
    /**
     * Disk cache key that loadImage reads and decodeImage writes. It is kept apart from
     * diskCacheKey, which names the remote item.
     */
    private String cacheKey;

    public enum CloudProvider {
        Dropbox, Goolge, OneDrive, NoDefine
    }

    /**
     * Dropbox constructor; googleDriveRef stays null.
     */
    public CloudImageLoader(ImageLoaderEngine engine, LoadingInfo loadingInfo, Handler handler, DbxClientV2 dropbox,
                            CloudProvider provider, ThumbnailSize thumbnailSize, ThumbnailFormat thumbnailFormat, String cacheKey) {
        super(engine, loadingInfo, handler);
        this.dropboxRef = new WeakReference(dropbox);
        this.provider = provider;
        this.thumbnailSize = thumbnailSize;
        this.thumbnailFormat = thumbnailFormat;
        this.cacheKey = cacheKey;
    }

    /**
     * Google Drive constructor; it leaves the thumbnail settings null, and only the Dropbox branch
     * reads them.
     */
    public CloudImageLoader(ImageLoaderEngine engine, LoadingInfo loadingInfo, Handler handler, Drive googleDrive,
                            CloudProvider provider, String cacheKey) {
        super(engine, loadingInfo, handler);
        this.googleDriveRef = new WeakReference(googleDrive);
        this.provider = provider;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Bitmap decodeImage(String imageUri) throws IOException {
        Bitmap bmp = null;

        if (this.provider != null) {
            if (this.provider == CloudProvider.Dropbox) {
                if (this.dropboxRef != null && this.dropboxRef.get() != null) {
                    File fileCacheDir = ImageViewerApp.appContext.getCacheDir(); // ## use the same app cache dir
                    if (!fileCacheDir.exists()) {
                        fileCacheDir.mkdirs();
                    }
                    // Temp names come from the current millisecond and the thread id. A leftover file
                    // with the same name is removed before writing.
                    File tempFile = new File(fileCacheDir, System.currentTimeMillis() + "_" + Thread.currentThread().getId() + "__TMP");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        // The download goes to a file, not to memory, so BitmapFactory can decode
                        // it and the same bytes can be streamed into the disk cache.
                        fos = new FileOutputStream(tempFile);
                        GetThumbnailBuilder downloadBuilder = null;
                        // diskCacheKey is used as the Dropbox path whose thumbnail is requested.
                        downloadBuilder = ((DbxClientV2) dropboxRef.get()).files().getThumbnailBuilder(diskCacheKey);
                        if (this.thumbnailFormat != null) {
                            downloadBuilder.withFormat(this.thumbnailFormat);
                        }
                        if (this.thumbnailSize != null) {
                            downloadBuilder.withSize(this.thumbnailSize);
                        }
                        downloadBuilder.download(fos);
                        if (tempFile.exists()) {
                            // Decoded at the thumbnail's own size; no target scaling is applied.
                            bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                            boolean tryFromDiskCache = options.isCacheOnDisk();
                            if (tryFromDiskCache) {
                                FileInputStream fis = new FileInputStream(tempFile);
                                try {
                                    // Stored under cacheKey with the loader passed as the copy
                                    // listener; loadImage reads this entry on later loads.
                                    caches.diskCache.save(cacheKey, fis, this);
                                } finally {
                                    fis.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        // The temp file is deleted after the stream is closed, on success or
                        // failure.
                        tempFile.delete();
                    }
                }
            } else if (this.provider == CloudProvider.Goolge) {
                if (this.googleDriveRef != null && this.googleDriveRef.get() != null) {
                    File fileCacheDir = ImageViewerApp.appContext.getCacheDir(); // ## use the same app cache dir
                    if (!fileCacheDir.exists()) {
                        fileCacheDir.mkdirs();
                    }
                    File tempFile = new File(fileCacheDir, System.currentTimeMillis() + "_" + Thread.currentThread().getId() + "__TMP");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempFile);
                        // diskCacheKey is the full download URL; the request is built from the
                        // Drive client's request factory so it uses that client's HTTP setup.
                        GenericUrl genericUrlBuilder = new GenericUrl(diskCacheKey);
                        HttpRequest requestBuilder = ((Drive) googleDriveRef.get()).getRequestFactory().buildGetRequest(genericUrlBuilder);
                        InputStream isBuilder = requestBuilder.execute().getContent();
                        try {
                            BufferedOutputStream bosBuilder = new BufferedOutputStream(fos);
                            // The response body is copied in 4 KB chunks.
                            byte[] buf = new byte[1024 * 4];
                            int len = 0;
                            while ((len = isBuilder.read(buf)) != -1) {
                                bosBuilder.write(buf, 0, len);
                            }
                            // Flushed and closed before decoding so that the file on disk is
                            // complete.
                            bosBuilder.flush();
                            bosBuilder.close();
                        } finally {
                            isBuilder.close();
                        }
                        if (tempFile.exists()) {
                            // Same decode-then-cache sequence as the Dropbox branch.
                            bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                            boolean tryFromDiskCache = options.isCacheOnDisk();
                            if (tryFromDiskCache) {
                                FileInputStream fis = new FileInputStream(tempFile);
                                try {
                                    caches.diskCache.save(cacheKey, fis, this);
                                } finally {
                                    fis.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        tempFile.delete();
                    }
                }
            } else if (this.provider == CloudProvider.OneDrive) {
                // This branch fetches through the base downloader and skips the disk cache save,
                // so every load of the image goes to the network.
                if (this.oneDriveRef != null && this.oneDriveRef.get() != null) {
                    File fileCacheDir = ImageViewerApp.appContext.getCacheDir(); // ## use the same app cache dir
                    if (!fileCacheDir.exists()) {
                        fileCacheDir.mkdirs();
                    }
                    File tempFile = new File(fileCacheDir, System.currentTimeMillis() + "_" + Thread.currentThread().getId() + "__TMP");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempFile);
                        // diskCacheKey is the thumbnail's download URL.
                        InputStream is = getDownloader().getStream(diskCacheKey, null);
                        try {
                            IoUtils.copyStream(is, fos, this);
                        } finally {
                            is.close();
                        }
                        // Decoded without an existence check; a missing or partial file gives
                        // null.
                        bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        tempFile.delete();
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
            // The cache lookup always runs here, without checking options.isCacheOnDisk.
            File imageFile = caches.diskCache.get(cacheKey);
            if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                L.i("Load image from disk cache [%s]", uri);
                loadedFrom = LoadedFrom.DISC_CACHE;
                onLoadStarted();
                // The cached file is wrapped as a file URI and then resolved back to a path
                // through UriPathResolver before decoding.
                String enuString = Scheme.FILE.wrap(imageFile.getAbsolutePath());
                try {
                    Uri uriO = Uri.parse(enuString);
                    // This local uri shadows the loader's uri field, which the log lines use.
                    String uri = UriPathResolver.getPath(ImageViewerApp.appContext, uriO);
                    if (StringUtils.isNotNull(uri)) {
                        // Decoded at full size; targetSize is not used by this loader.
                        bmp = BitmapFactory.decodeFile(uri);
                    }
                } catch (Exception e) {
                    // A failure here is only logged; a null bitmap falls through to the network
                    // path.
                    LogUtil.e(e);
                }

            }
            if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                L.i("Load image from network [%s]", uri);

                loadedFrom = LoadedFrom.NETWORK;

                // diskCacheKey carries the remote path or URL that decodeImage downloads from.
                String imageUriForDecoding = diskCacheKey;

                onLoadStarted();

                bmp = decodeImage(imageUriForDecoding);

                if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                    // Any null result, whether from a swallowed exception, a collected client or
                    // an undecodable file, is reported as DECODING_ERROR.
                    fail(FailReason.FailType.DECODING_ERROR, null);
                }
            }
        } catch (IllegalStateException e) {
            // IllegalStateException is reported as NETWORK_DENIED.
            fail(FailReason.FailType.NETWORK_DENIED, null);
        } catch (CancelledException e) {
            // Cancellation is rethrown so that it is not reported as a failure.
            throw e;
        } catch (IOException e) {
            L.e(e);
            fail(FailReason.FailType.IO_ERROR, e);

        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            // Memory exhaustion is caught before Throwable so it is reported as OUT_OF_MEMORY.
            fail(FailReason.FailType.OUT_OF_MEMORY, e);

        } catch (Throwable e) {
            L.e(e);
            fail(FailReason.FailType.UNKNOWN, e);
        }

        return bmp;
    }


}
