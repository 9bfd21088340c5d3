/*
 * Holds the state of one grid item: its source (a local File or a DropboxEntry), display texts,
 * load and selection flags, and the decoded bitmap. The bitmap can be held strongly or through
 * soft and weak references. Each constructor fills a different subset of fields. release drops
 * every bitmap reference and cleans up the file when it is a DeletableFile.
 */
package app.grid;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import app.dropbox.browser.DropboxEntry;
import files.DeletableFile;

/**
 * Cache entry, associates a position/file to a particular {@link Bitmap} reference, sample size and state (i.e. is it
 * selected?).
 *
 */
public class CacheEntry {

    /**
     * Bitmap reference
     */
    public Bitmap bitmap;
    /**
     * Alternative holders of the bitmap; release clears each reference before nulling the field.
     */
    public SoftReference softBitmapRef;
    public WeakReference weakBitmapRef;
    
    public BitmapDrawable bitmapDrawable;

    public boolean loading = false;

    /**
     * File reference
     */
    public File file;
    public DropboxEntry sourceItem;  

    public String cacheKey = "";

    public String folderPath = "";

    public long lastModified = 0;

    public String absolutePath = "";

    /**
     * item loading type
     */
    public int kind;

    public int index;
    public int rotation = -1;

    public String name = "";
    public String displayName = "";
    public String subtitle = "";
    public String summary = "";

    public int sampleSize;

    public boolean selected;
    public boolean isPending = false;
    public boolean isFailed = false;
    public boolean isCancelled = false;

    public boolean isVisible = false;
    public boolean isDirectory = false;
    public int exifOrientation = -1;

  /**
   * Here the caller supplies kind, while the DropboxEntry constructors derive it; displayName
   * starts equal to name.
   */
  public CacheEntry(File file, int kind, int index, boolean selected, String name) {
    this.file = file;
    this.kind = kind;
    this.index = index;
    this.selected = selected;
    this.name = name;
    this.displayName = name;
  }

  /**
   * file must be non-null, since its path and name are read at once.
   */
  public CacheEntry(File file) {
    this.file = file;
    this.absolutePath = file.getAbsolutePath();
    this.name = file.getName();
    this.displayName = this.name;
  }

  /**
   * Also copies the lower-case path and uses the extension as subtitle; item must be non-null.
   */
  public CacheEntry(DropboxEntry item) {
    this.sourceItem = item;
    // folders use kind 2, files kind 1
    if (item.folder) {
      this.kind = 2;
    } else {
      this.kind = 1;
    }
    this.name = item.name;
    this.displayName = this.name;
    this.absolutePath = item.pathLower;
    this.subtitle = item.extension;
  }
  
  /**
   * Like the single-argument form, but the name and index come from the caller and subtitle stays
   * empty.
   */
  public CacheEntry(DropboxEntry item, String name, int index) {
    this.sourceItem = item;
    // folders use kind 2, files kind 1
    if (item.folder) {
      this.kind = 2;
    } else {
      this.kind = 1;
    }
    this.index = index;
    this.name = name;
    this.displayName = name;
    this.absolutePath = item.pathLower;
  }
  
  /**
   * Every bitmap field is nulled after clearing, but file is kept, so a second call repeats only
   * the cleanup on a DeletableFile.
   */
  public void release() {
    if (this.file != null) {
      if (this.file instanceof DeletableFile) {
        ((DeletableFile)this.file).cleanup();
      }
    }
    this.bitmap = null;
    if (this.softBitmapRef != null) {
      this.softBitmapRef.clear();
    }
    this.softBitmapRef = null;
    if (this.weakBitmapRef != null) {
      this.weakBitmapRef.clear();
    }
    this.weakBitmapRef = null;
    this.bitmapDrawable = null;
  }
}
