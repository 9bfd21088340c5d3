package app.comic.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.viewer.comic.SelectionHelper;

/**
 * Page source for a folder of images: the pages are the absolute paths of the folder's image
 * files (of the folder itself, or of the folder a picked image stands in), in the viewer's sort
 * order when it applied one. Pages are decoded straight from their files.
 */
public class FolderSource extends ComicArchive {
    private SelectionHelper pages = new SelectionHelper();
    private volatile boolean cancelled;

    public FolderSource(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    public void open(File file) {
        pages.clear();
        cancelled = false;
        File folder = file.isDirectory() ? file : file.getParentFile();
        File[] list = folder == null ? null : folder.listFiles();
        if (list == null) {
            return;
        }
        ArrayList<File> files = new ArrayList<File>();
        for (File f : list) {
            if (cancelled) {
                return;
            }
            if (f.isFile() && (FileUtil.getMediaTypeOfFileName(f.getName()) & 0xf0) == 16) {
                files.add(f);
            }
        }
        if (sortOrder != null) {
            sortOrder.sort(files);
        }
        for (File f : files) {
            pages.add(f.getAbsolutePath());
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public String getPath(int position) {
        if (position < 0 || position >= pages.size()) return null;
        return pages.get(position);
    }

    @Override
    public int indexOf(String path) {
        return pages.indexOfPath(path);
    }

    /** The pages are files already. */
    @Override
    public boolean isCached(int position) {
        return position >= 0 && position < pages.size();
    }

    @Override
    public Bitmap loadBitmap(Context context, String path, app.image.DisplayOptions options,
                             com.nostra13.universalimageloader.core.assist.ImageSize maxSize) {
        File f = new File(path);
        if (!f.isFile()) {
            return null;
        }
        return app.image.ImageLoader.getInstance().loadImageSync(Uri.fromFile(f).toString(), maxSize, options);
    }

    @Override
    public void clear() {
        pages.clear();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
