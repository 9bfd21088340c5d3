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

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;

import app.image.model.FailReason;
import app.image.model.ImageSize;
import app.image.model.LoadedFrom;
import app.image.uri.UriScheme.Scheme;
import app.image.log.ImageLog;
import app.image.resolve.ContentPathResolver;
import storage.AppPaths;

/**
 * Downloads cloud images to a temp file and decodes them. When disk caching is on, it also copies
 * the downloaded bytes into the disk cache under cacheKey.
 */
public class CloudImageLoader extends BaseImageLoader {
    private CloudProvider provider;
    /**
     * Clients are held weakly. If a client has been collected, decodeImage makes no request and
     * returns null.
     */
    private WeakReference dropboxRef;
    private WeakReference googleDriveRef;
    private WeakReference oneDriveRef;
    private ThumbnailSize thumbnailSize;
    private ThumbnailFormat thumbnailFormat;
    /**
     * cacheKey names the disk-cache entry, while diskCacheKey carries the remote path or URL
     * passed to the provider.
     */
    private String cacheKey;

    public enum CloudProvider {
        Dropbox, Goolge, OneDrive, NoDefine
    }

    /**
     * Dropbox constructor. A null thumbnail size or format leaves the builder's defaults in place.
     */
    public CloudImageLoader(LoaderConfig config, LoadRequest request, Handler handler, DbxClientV2 dropbox,
                            CloudProvider provider, ThumbnailSize thumbnailSize, ThumbnailFormat thumbnailFormat, String cacheKey) {
        super(config, request, handler);
        this.dropboxRef = new WeakReference(dropbox);
        this.provider = provider;
        this.thumbnailSize = thumbnailSize;
        this.thumbnailFormat = thumbnailFormat;
        this.cacheKey = cacheKey;
    }

    /**
     * Google Drive constructor. No thumbnail options apply to this provider.
     */
    public CloudImageLoader(LoaderConfig config, LoadRequest request, Handler handler, Drive googleDrive,
                            CloudProvider provider, String cacheKey) {
        super(config, request, handler);
        this.googleDriveRef = new WeakReference(googleDrive);
        this.provider = provider;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Bitmap decodeImage(String imageUri) throws IOException {
        Bitmap bmp = null;

        // A null or NoDefine provider, or a missing client, falls through and returns null.
        if (this.provider != null) {
            if (this.provider == CloudProvider.Dropbox) {
                if (this.dropboxRef != null && this.dropboxRef.get() != null) {
                    File fileCacheDir = new File(AppPaths.cacheDir); // ## use the same app cache dir
                    if (!fileCacheDir.exists()) {
                        fileCacheDir.mkdirs();
                    }
                    // Temp names come from the current millisecond. A leftover file with the same
                    // name is removed before writing.
                    File tempFile = new File(fileCacheDir, System.currentTimeMillis() + "__TMP");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempFile);
                        GetThumbnailBuilder downloadBuilder = null;
                        // diskCacheKey is used as the Dropbox file path.
                        downloadBuilder = ((DbxClientV2) dropboxRef.get()).files().getThumbnailBuilder(diskCacheKey);
                        if (this.thumbnailFormat != null) {
                            downloadBuilder.withFormat(this.thumbnailFormat);
                        }
                        if (this.thumbnailSize != null) {
                            downloadBuilder.withSize(this.thumbnailSize);
                        }
                        downloadBuilder.download(fos);
                        if (tempFile.exists()) {
                            // The temp file is decoded at full size, with no sampling to a target
                            // size.
                            bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                            boolean tryFromDiskCache = options.isCacheOnDisk();
                            if (tryFromDiskCache) {
                                FileInputStream fis = new FileInputStream(tempFile);
                                // The same downloaded bytes go into the disk cache under cacheKey,
                                // so the next loadImage finds them before any network call.
                                caches.diskCache.put(cacheKey, fis, this);
                                fis.close();
                            }
                        }
                    } catch (Exception e) {
                        // Download and decode failures are logged and yield null. Only closing the
                        // stream in finally can throw IOException out of this method.
                        LogUtil.logException(e);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        // The temp file is removed on every path. Only the disk-cache copy
                        // remains.
                        tempFile.delete();
                    }
                }
            } else if (this.provider == CloudProvider.Goolge) {
                if (this.googleDriveRef != null && this.googleDriveRef.get() != null) {
                    File fileCacheDir = new File(AppPaths.cacheDir); // ## use the same app cache dir
                    if (!fileCacheDir.exists()) {
                        fileCacheDir.mkdirs();
                    }
                    File tempFile = new File(fileCacheDir, System.currentTimeMillis() + "__TMP");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempFile);
                        // diskCacheKey is used as the download URL, fetched through the Drive
                        // client's request factory.
                        GenericUrl genericUrlBuilder = new GenericUrl(diskCacheKey);
                        HttpRequest requestBuilder = ((Drive) googleDriveRef.get()).getRequestFactory().buildGetRequest(genericUrlBuilder);
                        InputStream isBuilder = requestBuilder.execute().getContent();
                        BufferedOutputStream bosBuilder = new BufferedOutputStream(fos);
                        // The response body is copied in 4 KB chunks.
                        byte[] buf = new byte[1024 * 4];
                        int len = 0;
                        while ((len = isBuilder.read(buf)) != -1) {
                            bosBuilder.write(buf, 0, len);
                        }
                        bosBuilder.flush();
                        bosBuilder.close();
                        isBuilder.close();
                        if (tempFile.exists()) {
                            bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                            boolean tryFromDiskCache = options.isCacheOnDisk();
                            if (tryFromDiskCache) {
                                FileInputStream fis = new FileInputStream(tempFile);
                                caches.diskCache.put(cacheKey, fis, this);
                                fis.close();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        tempFile.delete();
                    }
                }
            } else if (this.provider == CloudProvider.OneDrive) {
                if (this.oneDriveRef != null && this.oneDriveRef.get() != null) {
                    File fileCacheDir = new File(AppPaths.cacheDir); // ## use the same app cache dir
                    if (!fileCacheDir.exists()) {
                        fileCacheDir.mkdirs();
                    }
                    File tempFile = new File(fileCacheDir, System.currentTimeMillis() + "__TMP");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempFile);
                        com.bumptech.glide.b_2.a(this.oneDriveRef.get());
                        throw null;
                    } catch (Exception e) {
                        LogUtil.logException(e);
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
            // The lookup uses cacheKey, not diskCacheKey, so it matches the entries written by
            // decodeImage.
            File imageFile = caches.diskCache.get(cacheKey);
            if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                ImageLog.info("Load image from disk cache [%s]", uri);
                loadedFrom = LoadedFrom.DISC_CACHE;
                onLoadStarted();
                String enuString = Scheme.FILE.wrap(imageFile.getAbsolutePath());
                try {
                    Uri uriO = Uri.parse(enuString);
                    // This local shadows the uri field. The log messages below still print the
                    // field.
                    String uri = ContentPathResolver.resolve(ImageViewerApp.appContext, uriO);
                    if (StringUtil.isNotEmpty(uri)) {
                        bmp = BitmapFactory.decodeFile(uri);
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }

            }
            // Any cache miss or failed cache decode, including one that threw above, falls through
            // to a fresh download.
            if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                ImageLog.info("Load image from network [%s]", uri);

                loadedFrom = LoadedFrom.NETWORK;

                // diskCacheKey serves as the remote path or URL for the provider.
                String imageUriForDecoding = diskCacheKey;

                onLoadStarted();

                bmp = decodeImage(imageUriForDecoding);

                if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                    fail(FailReason.FailType.DECODING_ERROR, null);
                }
            }
        } catch (IllegalStateException e) {
            fail(FailReason.FailType.NETWORK_DENIED, null);
        } catch (CancelledException e) {
            // Cancellation is rethrown before the Throwable clause, so it is not reported as
            // UNKNOWN.
            throw e;
        } catch (IOException e) {
            ImageLog.error(e);
            fail(FailReason.FailType.IO_ERROR, e);

        } catch (OutOfMemoryError e) {
            LogUtil.logException(e);
            fail(FailReason.FailType.OUT_OF_MEMORY, e);

        } catch (Throwable e) {
            ImageLog.error(e);
            fail(FailReason.FailType.UNKNOWN, e);
        }

        return bmp;
    }


}
