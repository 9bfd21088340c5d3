/*
 * Presents a storage-access-framework document, identified by a content Uri, as a java.io.File so
 * file-browsing code can handle these documents like ordinary files. The File path is derived from
 * the tree Uri, while reads, writes, creation, deletion, renaming and listing are delegated to
 * OTGTreeDocumentFile through the Context and its content resolver. Children built by listFiles
 * carry the metadata from the listing and a reference to this object as their parent, which
 * getParentFile returns without further queries. Only the file size is fetched lazily after
 * construction.
 */
package org.test.flashtest.util.otg;

import settings.AppSettings;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MD5Checksum;
import org.test.flashtest.util.StringUtils;

import prefs.StoragePaths;

public class OtgFile extends File implements Serializable {
    public static final String DIRECTORY_MIME_TYPE = "vnd.android.document/directory";

    private Context mContext;
    private OtgFile mParent;
    private Uri mUri;
    private boolean mIsDir;
    private String mName;
    private long mLastModified;
    private String mMimeType;
    private long mSize;
    /**
     * Document flag bits from the provider listing; hasThumbnail tests the thumbnail-support bit,
     * so it is 0 for objects built with the short constructor.
     */
    private int mFlags;
    /**
     * Ensures the provider is asked for the size at most once, even when it reports 0.
     */
    private boolean mIsCheckedFileSize;

    /**
     * Leaves lastModified, size and flags at 0 and the MIME type null; with no parent,
     * getParentFile falls back to path-based lookup.
     */
    public OtgFile(Context context, Uri uri, boolean isDir, String name) {
        super(OTGFileUtils.getFullPathFromTreeUri(context, uri));
        mContext = context;
        mUri = uri;
        mIsDir = isDir;
        mName = name;
        mParent = null;
    }

    public OtgFile(Context context, OtgFile parent, Uri uri, boolean isDir, String name, long lastModified, String type, long size, int flags) {
        super(OTGFileUtils.getFullPathFromTreeUri(context, uri));
        mContext = context;
        mParent = parent;
        mUri = uri;
        mIsDir = isDir;
        mName = name;
        mLastModified = lastModified;
        mMimeType = type;
        mSize = size;
        mFlags = flags;

        // A directory MIME type forces mIsDir to true even when isDir was passed as false.
        if (DIRECTORY_MIME_TYPE.equals(mMimeType))
            mIsDir = true;
    }

    @Override
    public boolean canRead() {
        return OTGTreeDocumentFile.canReadFile(mContext, mUri, false);
    }

    @Override
    public boolean canWrite() {
        return OTGTreeDocumentFile.canWriteFile(mContext, mUri);
    }

    public boolean createDirectory(String displayName) {
        Uri outDocumentFile = OTGTreeDocumentFile.createFile(mContext.getContentResolver(), mUri, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
        return outDocumentFile != null;
    }

    public boolean createFile(String displayName) {
        Uri outDocumentFile = OTGTreeDocumentFile.createFile(mContext.getContentResolver(), mUri, "application/octet-stream", displayName);
        return outDocumentFile != null;
    }

    @Override
    public boolean delete() {
        return OTGTreeDocumentFile.deleteFile(mContext.getContentResolver(), mUri);
    }

    @Override
    public boolean exists() {
        return OTGTreeDocumentFile.existsFile(mContext.getContentResolver(), mUri);
    }

    @NonNull
    @Override
    public String getAbsolutePath() {
        return getPath();
    }

    @Override
    public String getCanonicalPath() {
        return getPath();
    }

    /**
     * Builds a temp-directory path named by the MD5 of this path plus the lowercased extension,
     * creating the directory if missing. For "Photo.JPG" the result ends in ".jpg", while "name."
     * gets no extension because the dot is the last character. Returns an empty string if hashing
     * throws.
     */
    public String getCopyedFilePathOnSD() {
        File appRootDir = new File(StoragePaths.tempDeleteDir);
        if (!appRootDir.exists())
            appRootDir.mkdirs();
        String ext = "";
        int index = getName().lastIndexOf('.');
        if (index >= 0 && index < getName().length() - 1) {
            ext = getName().substring(index + 1).toLowerCase();
        }
        String deletedFilePath = "";
        try {
            deletedFilePath = new File(appRootDir, MD5Checksum.md5(getAbsolutePath())).getAbsolutePath();
            if (StringUtils.isNotNull(ext)) {
                deletedFilePath += "." + ext;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return deletedFilePath;
    }

    @NonNull
    @Override
    public String getName() {
        return mName;
    }

    @Override
    public File getParentFile() {
        if (mParent != null)
            return mParent;

        // A path equal to a storage root, ignoring case, has no parent, so upward navigation stops
        // there.
        for (File rootDir : AppSettings.storageRoots) {
            if (this.getAbsolutePath().equalsIgnoreCase(rootDir.getAbsolutePath())) {
                return null;
            }
        }
        File parent = super.getParentFile();
        // When plain file access cannot read the parent, it is resolved as a document folder and
        // wrapped as a directory; otherwise a plain File is returned.
        if (parent != null && !parent.canRead()) {
            DocumentFile df = OTGFileUtils.getDocumentFolder(mContext, parent);
            if (df != null) {
                return new OtgFile(mContext, df.getUri(), true, df.getName());
            }
        }
        return super.getParentFile();
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean hasThumbnail() {
        return (mFlags & DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL) != 0;
    }

    @Override
    public boolean isDirectory() {
        return mIsDir;
    }

    @Override
    public boolean isFile() {
        return !mIsDir;
    }

    @Override
    public long lastModified() {
        return mLastModified;
    }

    @Override
    public long length() {
        // Directories never trigger a query. A file listed with size 0 is queried once, and later
        // calls return that cached result even if it is still 0.
        if (mSize == 0 && isFile() && !mIsCheckedFileSize) {
            mIsCheckedFileSize = true;
            mSize = OTGTreeDocumentFile.lengthOfFile(mContext, mUri);
        }
        return mSize;
    }

    @Override
    public File[] listFiles() {
        List<File> outFiles = new ArrayList<File>();
        OTGTreeDocumentFile.TreeFile[] treeFiles = OTGTreeDocumentFile.listFiles(mContext, mUri);
        // Returns null rather than an empty array when there are no children or the listing fails,
        // so callers must check for null.
        if (treeFiles != null && treeFiles.length > 0) {
            for (OTGTreeDocumentFile.TreeFile tf : treeFiles) {
                outFiles.add(new OtgFile(mContext, this, tf.uri, tf.isDir, tf.fileName, tf.lastModified, tf.type, tf.size, tf.flags));
            }
            return outFiles.toArray(new OtgFile[outFiles.size()]);
        } else
            return null;
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        File[] files = listFiles();
        // A null filter returns the full listing, and a null listing passes through unchanged.
        if (files == null || filter == null) {
            return files;
        }
        List<File> kept = new ArrayList<File>();
        for (File f : files) {
            if (filter.accept(f)) {
                kept.add(f);
            }
        }
        return kept.toArray(new OtgFile[kept.size()]);
    }

    public int listFilesCount() {
        return OTGTreeDocumentFile.listFilesCount(mContext, mUri);
    }

    /**
     * Drops the parent reference so a chain of listed parents can be reclaimed; getParentFile then
     * resolves the parent from the path.
     */
    public void release() {
        mParent = null;
    }

    /**
     * Success only means the provider returned a new Uri; mUri and mName in this object keep their
     * old values.
     */
    public boolean renameTo(String displayName) {
        Uri uri = OTGTreeDocumentFile.renameTo(mContext.getContentResolver(), mUri, displayName);
        return uri != null;
    }
}
