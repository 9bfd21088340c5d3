/*
 * Stores bitmaps and raw streams as files in a cache directory, naming each file by running the
 * key through the supplied name generator. Both write paths first fill a sibling ".tmp" file and
 * rename it onto the final name only when the write succeeded, deleting the temp file otherwise,
 * so a half-written file never sits at the cache path. getCacheFile picks the directory, falling
 * back to backupDir when cacheDir cannot be created. get returns that path without checking that
 * anything was stored there.
 */
package app.imagecache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cache.ImageCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public abstract class DiskImageCache implements ImageCache {
	/**
	 * 32 * 1024 = 32768 bytes, used both as the BufferedOutputStream size and as the chunk size
	 * passed to copyStream.
	 */
	protected static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb
    public static final Bitmap.CompressFormat DEFAULT_FORMAT = Bitmap.CompressFormat.PNG;
    protected static final int DEFAULT_COMPRESS_QUALITY = 100;

    protected int bufferSize = DEFAULT_BUFFER_SIZE;

    protected Bitmap.CompressFormat compressFormat = DEFAULT_FORMAT;

    protected int quality = DEFAULT_COMPRESS_QUALITY;
    
    protected final File cacheDir;
    
    protected final File backupDir;
    
    protected final FileNameGenerator fileNameGenerator;

    /**
     * cacheDir and fileNameGenerator are required; backupDir may be null, and then getCacheFile
     * has no fallback directory.
     */
    public DiskImageCache(File cacheDir, File backupDir, FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }
        this.cacheDir = cacheDir;
        this.backupDir = backupDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public boolean put(String key, Bitmap bitmap) throws FileNotFoundException {
        File imageFile = getCacheFile(key);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        boolean savedSuccessfully = false;
        try {
            savedSuccessfully = bitmap.compress(compressFormat, quality, os);
        } catch (Throwable e) {
            IoUtils.closeSilently(os);
            // Clean up temp
            tmpFile.delete();
            throw e;
        }
        IoUtils.closeSilently(os);
        // The rename runs only after compress reports success, and a failed rename counts as a
        // failed save, so the temp file is deleted.
        if (savedSuccessfully && !tmpFile.renameTo(imageFile)) {
            savedSuccessfully = false;
        }
        if (!savedSuccessfully) {
            tmpFile.delete();
        }
        // The bitmap is recycled whether or not the save succeeded, so callers must not draw it
        // after put returns.
        bitmap.recycle();
        return savedSuccessfully;
    }

    @Override
    public boolean putStream(String key, InputStream is, IoUtils.CopyListener listener) throws IOException {    	
        File imageFile = getCacheFile(key);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        boolean savedSuccessfully = false;
        try {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
            try {
                savedSuccessfully = IoUtils.copyStream(is, os, listener, bufferSize);                
            } finally {
                IoUtils.closeSilently(os);
            }
        } finally {
            if (savedSuccessfully && !tmpFile.renameTo(imageFile)) {
                savedSuccessfully = false;
            }
            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        return savedSuccessfully;
    }
    
    /**
     * The directories are created as a side effect. If cacheDir is missing, mkdirs fails and
     * backupDir exists or can be made, the file goes under backupDir. If both fail, the path under
     * cacheDir is still returned.
     */
    public File getCacheFile(String key) {
    	String filename = fileNameGenerator.generate(key);    	
    	File dir = cacheDir;
    	if (!cacheDir.exists() && !cacheDir.mkdirs()) {
    		if (backupDir != null && (backupDir.exists() || backupDir.mkdirs())) {
    			dir = backupDir;
	    	}
    	}
    	return new File(dir, filename);
    }
    
    @Override
    public File get(String key) {
    	return getCacheFile(key);
    }
}
