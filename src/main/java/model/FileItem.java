package model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.ref.WeakReference;

import app.dropbox.browser.FileEntry;

/**
 * One row of a file listing: a local file (file) or a cloud entry (entry), with the values the
 * browsers and their adapters fill in for display. type is 1 for a file and 2 for a folder;
 * mediaType is the code of FileUtil.getMediaTypeOfFile.
 */
public class FileItem {
    public File file;
    public FileEntry entry;
    public String name;
    public String path;
    public String id;
    public int type;
    public int mediaType;
    public String extension;
    public String displayName;
    public String sizeText;
    public String modifiedText;
    public String infoText;
    public boolean infoFilled;
    public boolean selected;
    public boolean highlighted;
    /** -1 until the children of a folder are counted. */
    public int childCount = -1;
    public int position;
    public int count;
    public long size;
    /** Tree depth of a row of the depth listing; 0 at the top. */
    public int depth;
    /** The ".." row that leads to the parent folder. */
    public boolean isParentLink;
    /** The folder the user came back from. */
    public boolean lastVisited;
    public boolean dimmed;
    /** A media file of a folder row, shown as its thumbnail. */
    public File mediaFile;
    /** Password of an archive row. */
    public String password;
    public Bitmap thumbnail;
    public WeakReference<Bitmap> thumbnailRef;
    public Drawable apkIcon;

    public FileItem() {
    }

    public FileItem(File file) {
        this.file = file;
        this.name = file.getName();
        this.displayName = name;
        this.path = file.getAbsolutePath();
        this.type = file.isDirectory() ? 2 : 1;
    }

    /** A row with a given type and label, such as the ".." row of a folder's parent. */
    public FileItem(File file, int type, int mediaType, boolean infoFilled, String name) {
        this.file = file;
        this.type = type;
        this.mediaType = mediaType;
        this.infoFilled = infoFilled;
        this.name = name;
        this.displayName = name;
        this.path = file != null ? file.getAbsolutePath() : null;
    }

    public FileItem(Bitmap thumbnail, File file, String name, String path, String id) {
        this.thumbnail = thumbnail;
        this.file = file;
        this.name = name;
        this.path = path;
        this.id = id;
        this.type = file != null && file.isDirectory() ? 2 : 1;
    }

    public FileItem(Bitmap thumbnail, File file, String name, String path, int count, String id) {
        this(thumbnail, file, name, path, id);
        this.count = count;
    }

    public FileItem(FileEntry entry) {
        this.entry = entry;
        this.name = entry.name;
        this.displayName = entry.name;
        this.path = entry.pathLower;
        this.type = entry.isFolder ? 2 : 1;
    }

    /** A cloud row with its own label, such as "..". */
    public FileItem(FileEntry entry, String name, int mediaType) {
        this(entry);
        this.name = name;
        this.displayName = name;
        this.mediaType = mediaType;
    }

    /** Lets go of the row's images. */
    public void release() {
        thumbnail = null;
        thumbnailRef = null;
        apkIcon = null;
    }

    /** Points the item at a file found for it (the recent files list resolves media ids so). */
    public void setFile(File file, String name, String path, int mediaType) {
        this.file = file;
        this.name = name;
        this.path = path;
        this.mediaType = mediaType;
    }

    /** How many times media scanning was blocked (.nomedia) on this folder row. */
    public int scanBlockCount;

    /** The view that shows this item's thumbnail, while it still does. */
    public WeakReference<android.widget.ImageView> viewRef;

    /** A folder row of a media list: clicking it lists the folder's files of its category. */
    public boolean isFolderGroup;
    /** The media category of a media list row: 0 documents, 1 images, 2 audio, 3 video. */
    public int searchType;
}
