package app.comic.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.archive.ArchiveExtractor;
import app.archive.listeners.AlzProgressListener;
import app.notes.DelimitedSplitter;
import decorder.scapDec.UnEgg;
import entries.ComicEntry;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.viewer.comic.SelectionHelper;

/**
 * Page source for alz and egg archives, read through the egg library (UnEgg): the pages are the
 * image entries of its listing ("name|packed size|size|encrypted flag" a line, the line number
 * being the entry's index), each extracted on demand into the comic cache folder. cancelled stops
 * the listing and, through AlzProgressListener, a running extraction. Without the library the
 * listing is empty and the source has no pages.
 */
public class AlzReader extends ComicArchive {
    public boolean cancelled = false;

    private File file;
    private String password = "";
    private SelectionHelper pages = new SelectionHelper();
    private HashMap<String, ComicEntry> entryMap = new HashMap<String, ComicEntry>();

    public AlzReader(Activity activity, int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    public void open(File file) {
        this.file = file;
        cancelled = false;
        pages.clear();
        entryMap.clear();
        String[] list = UnEgg.getFileInfoListTask(file.getAbsolutePath());
        if (list == null) {
            return;
        }
        ArrayList<File> files = new ArrayList<File>();
        for (int ix = 0; ix < list.length && !cancelled; ix++) {
            String line = list[ix];
            if (line == null || line.length() == 0) {
                continue;
            }
            ComicEntry entry = new ComicEntry();
            entry.index = ix;
            DelimitedSplitter st = new DelimitedSplitter(line, "|");
            int i = 0;
            while (st.hasNext()) {
                String elem = st.nextElement();
                if (i == 0) {
                    entry.setPath(elem.replace('\\', '/'));
                } else if (i == 1) {
                    entry.compressedSize = NumberUtil.parseLong(elem);
                } else if (i == 2) {
                    entry.size = NumberUtil.parseLong(elem);
                } else if (i == 3) {
                    entry.encrypted = NumberUtil.parseInt(elem) == 1;
                }
                i++;
            }
            if ((FileUtil.getMediaTypeOfFileName(entry.path) & 0xf0) == 16) {
                files.add(new File(entry.path));
                entryMap.put(entry.path, entry);
            }
        }
        if (sortOrder != null) {
            sortOrder.sort(files);
        }
        for (File f : files) {
            pages.add(f.getPath());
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

    @Override
    public boolean isCached(int position) {
        ComicEntry entry = entryMap.get(getPath(position));
        return entry != null && entry.extracted;
    }

    /** Extracts the page's entry into the cache folder (once) and decodes it from there. */
    @Override
    public synchronized Bitmap loadBitmap(Context context, String path, app.image.DisplayOptions options,
                                          com.nostra13.universalimageloader.core.assist.ImageSize maxSize) {
        ComicEntry entry = entryMap.get(path);
        if (entry == null) {
            return null;
        }
        File outFile = new File(cacheFolderPath, entry.path);
        try {
            if (!(entry.extracted && outFile.isFile())) {
                ArchiveExtractor extractor = new ArchiveExtractor();
                if (!extractor.loadArchiveInfo(file)) {
                    return null;
                }
                extractor.outputDir = cacheFolderPath;
                extractor.password = password;
                UnEgg.clearListener();
                UnEgg.addListener(new AlzProgressListener(this));
                int[] err = new int[1];
                entry.extracted = extractor.extractSelected(err, new long[]{entry.index}) && outFile.isFile();
                if (!entry.extracted) {
                    return null;
                }
            }
            return app.image.ImageLoader.getInstance().loadImageSync(Uri.fromFile(outFile).toString(), maxSize, options);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        } finally {
            UnEgg.clearListener();
        }
    }

    @Override
    public void clear() {
        pages.clear();
        entryMap.clear();
    }

    @Override
    public void cancel() {
        cancelled = true;
        UnEgg.cancelTask();
    }
}
