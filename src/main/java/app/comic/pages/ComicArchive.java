package app.comic.pages;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import callback.FileSortOrder;
import prefs.StoragePaths;

/**
 * A source of the comic viewer's pages (a folder, or the images inside an archive): it opens a
 * file, lists its pages as paths, decodes one page to a bitmap, and keeps extracted pages in the
 * comic cache folder. zoomLevel is the decode size the viewer asked for; sortOrder, when the
 * viewer applies one, orders the pages.
 */
public abstract class ComicArchive {

    protected int zoomLevel;
    protected FileSortOrder sortOrder;
    protected String cacheFolderPath = StoragePaths.comicDir;

    public void applyOptions(FileSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** The cache file a page (or a named temp file) is extracted to; the folder is made if missing. */
    protected File getCacheFile(String name) {
        File folder = new File(cacheFolderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, new File(name).getName());
    }

    public abstract void open(File file);

    public abstract int getCount();

    public abstract String getPath(int position);

    public abstract int indexOf(String path);

    public abstract boolean isCached(int position);

    public abstract Bitmap loadBitmap(Context context, String path, app.image.DisplayOptions options,
                                      com.nostra13.universalimageloader.core.assist.ImageSize maxSize);

    public abstract void clear();

    public abstract void cancel();
}
