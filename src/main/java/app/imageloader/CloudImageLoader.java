/*
 * Loads images from cloud storage clients. Each constructor stores a client behind a weak
 * reference together with a disk-cache key. loadImage first reads the disk cache entry for
 * cacheKey. If that does not yield a usable bitmap, it calls loadFromSource, which downloads the
 * remote item named by imageKey into a uniquely named temporary file. loadFromSource then decodes
 * that file, copies it into the disk cache under cacheKey when disk caching is enabled, and
 * deletes it. Failures become LoadError callbacks.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

import cache2.ImageSize;
import cache2.LoadFailure;
import cache2.LoadFrom;
import logging.Logger;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import prefs.StoragePaths;
import resolver.UriPathResolver;
import source.ImageSource;

public class CloudImageLoader extends BaseImageLoader {
    public enum CloudSource {
        Dropbox, Goolge, OneDrive, NoDefine, }

    /**
     * Weak references let the client objects be collected. Once one is cleared, the matching
     * branch in loadFromSource is skipped and the method returns null.
     */
    private WeakReference dropboxRef;
    private WeakReference driveRef;
    private WeakReference oneDriveRef;

    private CloudSource sourceType;
    private ThumbnailSize thumbnailSize;
    private ThumbnailFormat thumbnailFormat;
    /**
     * Key for the disk cache, separate from imageKey, which addresses the remote item itself.
     */
    private String cacheKey;

    /**
     * Used for the Dropbox source; thumbnail size and format are optional and only applied when
     * non-null.
     */
    public CloudImageLoader(LoaderConfig configuration, LoadCallback callback, Handler handler, DbxClientV2 dbxRef, CloudSource sourceType, ThumbnailSize thumbnailSize, ThumbnailFormat thumbnailFormat, String cacheKey) {
        super(configuration, callback, handler);
        this.dropboxRef = new WeakReference(dbxRef);
        this.sourceType = sourceType;
        this.thumbnailSize = thumbnailSize;
        this.thumbnailFormat = thumbnailFormat;
        this.cacheKey = cacheKey;
    }

    /**
     * Used for the Drive source; the thumbnail fields stay null here, since that branch never
     * reads them.
     */
    public CloudImageLoader(LoaderConfig configuration, LoadCallback callback, Handler handler, Drive service, CloudSource sourceType, String cacheKey) {
        super(configuration, callback, handler);
        this.driveRef = new WeakReference(service);
        this.sourceType = sourceType;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Bitmap loadFromSource(String imageUri) throws IOException {
        if (sourceType != null) {
            if (sourceType == CloudSource.Dropbox) {
                if (dropboxRef != null && dropboxRef.get() != null) {
                    File tempDir = new File(StoragePaths.tempDeleteDir);
                    if (!tempDir.exists()) tempDir.mkdirs();
                    // Timestamp plus a random UUID keeps concurrent loads from writing into the
                    // same temporary file.
                    File tmpFile = new File(tempDir, System.currentTimeMillis() + "_" + UUID.randomUUID() + "__TMP");
                    if (tmpFile.exists()) tmpFile.delete();
                    FileOutputStream fileOutputStream = null;
                    Bitmap bitmap = null;
                    try {
                        fileOutputStream = new FileOutputStream(tmpFile);
                        // The request path comes from the imageKey field, not the imageUri
                        // parameter; loadImage passes imageKey anyway.
                        GetThumbnailBuilder thumbnailBuilder = ((DbxClientV2) dropboxRef.get()).files().getThumbnailBuilder(imageKey);
                        if (thumbnailFormat != null) thumbnailBuilder.withFormat(thumbnailFormat);
                        if (thumbnailSize != null) thumbnailBuilder.withSize(thumbnailSize);
                        thumbnailBuilder.download(fileOutputStream);
                        if (tmpFile.exists()) {
                            // Decodes at full size with no sampling.
                            bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
                            // The downloaded file is copied into the disk cache before the finally
                            // block deletes it, and this loader is passed along to the save call.
                            if (settings.isDiskCacheEnabled()) {
                                FileInputStream fis1 = new FileInputStream(tmpFile);
                                try {
                                    cache.diskCache.save(cacheKey, fis1, this);
                                } finally {
                                    fis1.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If the decode succeeded but saving threw, the decoded bitmap is still
                        // returned; a failed download leaves it null.
                        LogUtil.e(e);
                    } finally {
                        if (fileOutputStream != null) fileOutputStream.close();
                        // The temporary file is removed on every path, including failures.
                        tmpFile.delete();
                    }
                    return bitmap;
                }
            } else if (sourceType == CloudSource.Goolge) {
                if (driveRef != null && driveRef.get() != null) {
                    File tempDir = new File(StoragePaths.tempDeleteDir);
                    if (!tempDir.exists()) tempDir.mkdirs();
                    File tmpFile = new File(tempDir, System.currentTimeMillis() + "_" + UUID.randomUUID() + "__TMP");
                    if (tmpFile.exists()) tmpFile.delete();
                    FileOutputStream fileOutputStream = null;
                    Bitmap bitmap = null;
                    try {
                        fileOutputStream = new FileOutputStream(tmpFile);
                        // imageKey is used as a full URL and fetched through the Drive client's
                        // request factory, so the request goes through that client.
                        InputStream is = ((Drive) driveRef.get()).getRequestFactory().buildGetRequest(new GenericUrl(imageKey)).execute().getContent();
                        BufferedOutputStream os = new BufferedOutputStream(fileOutputStream);
                        // Copies the response body into the temporary file in 4096-byte chunks
                        // until read returns -1.
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        os.flush();
                        // Closing the buffered stream also closes fileOutputStream, so the close
                        // in finally repeats an earlier close.
                        os.close();
                        is.close();
                        if (tmpFile.exists()) {
                            bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
                            if (settings.isDiskCacheEnabled()) {
                                FileInputStream fis1 = new FileInputStream(tmpFile);
                                try {
                                    cache.diskCache.save(cacheKey, fis1, this);
                                } finally {
                                    fis1.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } finally {
                        if (fileOutputStream != null) fileOutputStream.close();
                        tmpFile.delete();
                    }
                    return bitmap;
                }
            } else if (sourceType == CloudSource.OneDrive) {
                if (oneDriveRef != null && oneDriveRef.get() != null) {
                    File tempDir = new File(StoragePaths.tempDeleteDir);
                    if (!tempDir.exists()) tempDir.mkdirs();
                    File tmpFile = new File(tempDir, System.currentTimeMillis() + "_" + UUID.randomUUID() + "__TMP");
                    if (tmpFile.exists()) tmpFile.delete();
                    FileOutputStream fileOutputStream = null;
                    Bitmap bitmap = null;
                    try {
                        fileOutputStream = new FileOutputStream(tmpFile);
                        com.bumptech.glide.b_2.a(oneDriveRef.get());
                        // always ends in an exception that is logged below
                        throw null;
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } finally {
                        if (fileOutputStream != null) fileOutputStream.close();
                        tmpFile.delete();
                    }
                    return bitmap;
                }
            }
        }
        return null;
    }

    @Override
    protected Bitmap loadImage(ImageSize targetSize) {
        Bitmap bitmap = null;
        try {
            // The disk cache is read here without checking isDiskCacheEnabled, although writes in
            // loadFromSource do check it.
            File imageFile = cache.diskCache.get(cacheKey);
            if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                Logger.info("Load image from disk cache [%s]", imageUri);
                loadFrom = LoadFrom.DISC_CACHE;
                onLoadStarted();
                // The cached file path is wrapped as a file URI and resolved back to a path before
                // BitmapFactory decodes it; a resolution failure is only logged and leads to the
                // download.
                String imgString = ImageSource.SourceScheme.FILE.toUri(imageFile.getAbsolutePath());
                try {
                    Uri uri = Uri.parse(imgString);
                    String filePath = UriPathResolver.resolve(ImageViewerApp.instance, uri);
                    if (StringUtils.isNotNull(filePath)) {
                        bitmap = BitmapFactory.decodeFile(filePath);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            // Also covers a cached file that decoded to null or to a zero-sized bitmap.
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                Logger.info("Load image from network [%s]", imageUri);
                loadFrom = LoadFrom.NETWORK;
                onLoadStarted();
                bitmap = loadFromSource(imageKey);
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    notifyError(LoadFailure.LoadError.DECODING_ERROR, null);
                }
            }
        } catch (IllegalStateException e) {
            notifyError(LoadFailure.LoadError.NETWORK_DENIED, null);
        } catch (LoadInterruptedException e) {
            // Rethrown so an interrupted load reaches the caller instead of becoming an error
            // callback.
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
