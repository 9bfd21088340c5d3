/*
 * Stores cached images as files in a directory, mapping each key to a file name through the
 * generator and falling back to a reserve directory when the main one can't be created. Both save
 * paths write to a sibling file with a ".tmp" suffix and rename it onto the final name only after
 * a successful write, deleting the temporary file otherwise, so a half-written file never sits at
 * a key's path. Lookups only compute the path; they don't check that the file exists.
 */
package cache;

import android.graphics.Bitmap;

import f7.LineChunkWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import p6.DiskCache;
import s6.FileNameGenerator;

public abstract class BaseDiskCache implements DiskCache {
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    /**
     * Used both as the output stream's buffer size and as the copy chunk size in save: 32 * 1024 =
     * 32768 bytes.
     */
    protected int bufferSize = 32 * 1024; // 32 Kb
    protected final File cacheDir;
    protected final File reserveCacheDir;
    protected final FileNameGenerator fileNameGenerator;
    protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    protected int quality = 100;

    /**
     * cacheDir and fileNameGenerator are required; reserveCacheDir may be null, in which case
     * getFile has no fallback directory.
     */
    public BaseDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }
        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public boolean save(String key, InputStream imageStream, LineChunkWriter.ProgressListener listener) throws IOException {
        File file = getFile(key);
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        boolean loaded = false;
        try {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
            try {
                loaded = LineChunkWriter.copyStream(imageStream, os, listener, bufferSize);
            } finally {
                LineChunkWriter.closeQuietly(os);
            }
        } finally {
            // Runs even when the copy throws: a true copy result still counts as failure if the
            // rename fails, and any failure removes the temporary file.
            if (loaded && !tmpFile.renameTo(file)) {
                loaded = false;
            }
            if (!loaded) {
                tmpFile.delete();
            }
        }
        return loaded;
    }

    @Override
    public boolean saveBitmap(String key, Bitmap bitmap) throws FileNotFoundException {
        File bmpFile = getFile(key);
        File tmpFile = new File(bmpFile.getAbsolutePath() + ".tmp");
        // Opened before the try, so a FileNotFoundException propagates with no temporary file to
        // clean up and skips the recycle below.
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        boolean savedSuccessfully = false;
        try {
            savedSuccessfully = bitmap.compress(compressFormat, quality, os);
        } finally {
            LineChunkWriter.closeQuietly(os);
            if (savedSuccessfully) {
                if (!tmpFile.renameTo(bmpFile)) {
                    savedSuccessfully = false;
                }
            }
            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        // Reached whenever compress returns normally, whether or not it succeeded, so callers must
        // not use the bitmap after this call.
        bitmap.recycle();
        return savedSuccessfully;
    }

    public File getFile(String key) {
        String fileName = fileNameGenerator.generate(key);
        File dir = cacheDir;
        // The reserve directory is tried only when cacheDir is missing and can't be created; if
        // the reserve is null or also unusable, the path still points into cacheDir.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        return new File(dir, fileName);
    }

    @Override
    public File get(String key) {
        return getFile(key);
    }
}
