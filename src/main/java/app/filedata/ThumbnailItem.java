/*
 * Mutable holder for one list or grid entry: its source file, name, path, display texts, selection
 * flags and a bitmap or drawable. The constructors that take a bitmap set extra to an empty string
 * and set flagged to true unless a flag is passed. The no-argument constructor sets its text
 * fields to empty strings and leaves both images null.
 */
package app.filedata;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.ref.SoftReference;

public class ThumbnailItem {
    public String title;
    public String subtitle;
    public int index = 0;
    public File file;
    public boolean selected = false;
    public boolean checked = false;
    public boolean loaded = false;
    public int imageIndex = -1;

    public int viewType = 0;

    public File sourceFile;
    public String name;
    public String path;

    public String extra;

    public String label;

    public Bitmap bitmap;

    public BitmapDrawable drawable;

    /**
     * Soft reference, so a thumbnail held only here can be reclaimed under memory pressure, and
     * get can then return null.
     */
    public SoftReference thumbnailRef;

    public String tag;

    public int orientation = -1;
    public int width;

    public boolean flagged;

    /**
     * Rebinds the item to another file and position, leaving its bitmap, flags and display texts
     * unchanged.
     */
    public void update(File sf, String name, String path, int idx) {
        this.sourceFile = sf;
        this.name = name;
        this.path = path;
        this.index = idx;
    }

    public ThumbnailItem(Bitmap bitmap, File srcFile, String name, String path, String tag) {
        this.sourceFile = srcFile;
        this.bitmap = bitmap;
        this.name = name;
        this.path = path;
        this.tag = tag;
        this.flagged = true;
        this.extra = "";
    }

    public ThumbnailItem(Bitmap bitmap, File srcFile, String name, String path, int width, String tag) {
        this.sourceFile = srcFile;
        this.bitmap = bitmap;
        this.name = name;
        this.path = path;
        this.width = width;
        this.tag = tag;
        this.flagged = true;
        this.extra = "";
    }

    public ThumbnailItem(Bitmap bitmap, File srcFile, String name, String path, boolean flagged) {
        this.sourceFile = srcFile;
        this.bitmap = bitmap;
        this.name = name;
        this.path = path;
        this.flagged = flagged;
        this.extra = "";
    }

    public ThumbnailItem() {
        this.sourceFile = null;
        this.name = "";
        this.path = "";
        this.extra = "";
        this.label = "";
        this.bitmap = null;
        this.drawable = null;
        this.tag = "";
    }
}
