package rootfile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * One row of the root explorer's list or grid: a file of a root listing, or the ".." row
 * (isParent), with the texts and the thumbnail the row shows.
 */
public class GridItem {
    public String name;
    public boolean isDirectory;
    public boolean isParent;
    public FileInfo file;

    public int mediaType;
    public String extension;
    public String attrText;
    public String dateInfo;
    public String sizeText;
    public int childCount = -1;
    public int position;

    public boolean selected;
    public boolean highlighted;
    public boolean matched;
    public boolean dimmed;

    public Bitmap thumbnail;
    public BitmapDrawable apkIcon;
    public WeakReference<ImageView> thumbRef;

    public GridItem(String name, boolean isDirectory, FileInfo file) {
        this.name = name;
        this.isDirectory = isDirectory;
        this.file = file;
    }

    public GridItem(String name, boolean isDirectory, boolean isParent) {
        this.name = name;
        this.isDirectory = isDirectory;
        this.isParent = isParent;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file != null ? file.getPath() : "";
    }

    public String getParentPath() {
        return file != null ? file.getParent() : "";
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isLink() {
        return file != null && file.isLink();
    }

    public long getSize() {
        return file != null ? file.getSize() : 0;
    }

    public long getModified() {
        return file != null ? file.lastModified() : 0;
    }
}
