/*
 * Serves comic pages from an archive read through ArchiveCallback. open lists the entries, keeps
 * only those whose media-type check passes, and records each name with backslashes turned into
 * forward slashes. The names go into two structures that must stay in step: pages holds them in
 * archive order, and entryMap maps each name to its entry. loadBitmap extracts the entry into a
 * cache file, decodes it with the image loader, and marks the entry cached once a bitmap comes
 * back. isCached reports that mark, and clear empties both structures and closes the archive.
 */
package app.comic.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.comic.SelectionHelper;

import zipentry.ArchiveEntry;

import zip.ArchiveCallback;

public class ArchivePageSource extends ComicArchive {
    private ArchiveCallback archive;
    private SelectionHelper pages = new SelectionHelper();
    private TreeMap entryMap = new TreeMap();

    public ArchivePageSource(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    private File extractToCache(String path) {
        FileOutputStream fout = null;
        File out = null;
        try {
            // An unknown path gives a null entry; the dereference just below then throws inside
            // the try, so the method returns null.
            ArchiveEntry ze = (ArchiveEntry) this.entryMap.get(path);
            // An entry counts as reusable only if it was decoded before, has a cache name, and
            // that cache file still exists; otherwise it is extracted again.
            if (ze.cached && !TextUtils.isEmpty(ze.cacheName)) {
                out = getCacheFile(ze.cacheName);
                if (out.exists() && out.isFile()) {
                    return out;
                }
            }
            // A fresh name is built from the current time, and it replaces any earlier cache name
            // on the entry.
            String fn = "Temp_" + System.currentTimeMillis();
            ze.cacheName = fn;
            out = getCacheFile(fn);
            fout = new FileOutputStream(out);
            this.archive.extractEntry(ze, fout);

            // The finally block closes the stream before the caller receives the file, so the
            // image loader reads the complete output.
            return out;
        } catch (Exception e) {
            LogUtil.e(e);
            // Any failure during lookup, file creation or extraction ends in null, which
            // loadBitmap treats as no page.
            out = null;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e2) {
                    LogUtil.e(e2);
                }
            }
        }
        return out;
    }

    @Override
    public boolean isCached(int position) {
        // Out-of-range positions are answered with false before getPath is called.
        if (position < 0 || position >= this.pages.size()) return false;
        String filePath = getPath(position);
        if (StringUtils.isNotNull(filePath)) {
            ArchiveEntry entry = (ArchiveEntry) this.entryMap.get(filePath);
            if (entry == null) {
                return false;
            }
            if (entry.cached) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        try {
            this.pages.clear();
            this.entryMap.clear();
            if (this.archive != null) {
                this.archive.close();
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public int indexOf(String path) {
        int position = this.pages.indexOfPath(path);
        return position;
    }

    @Override
    public String getPath(int position) {
        if (position < 0 || position >= this.pages.size()) return null;
        return this.pages.get(position);
    }

    @Override
    public Bitmap loadBitmap(Context context, String path, app.image.DisplayOptions option, com.nostra13.universalimageloader.core.assist.ImageSize maxSize) {
        File f = extractToCache(path); //zip-temp로 추출
        if (f != null && f.exists() && f.isFile()) {
            Uri uri = Uri.fromFile(f);
            Bitmap bitmap = app.image.ImageLoader.getInstance().loadImageSync(uri.toString(), maxSize, option);
            ArchiveEntry entry = (ArchiveEntry) this.entryMap.get(path);
            // cached is set only after a successful decode, so a failed decode leaves the entry to
            // be extracted again under a new temporary name on the next call.
            if (entry != null && bitmap != null) {
                entry.cached = true;
            }
            return bitmap;
        }
        return null;
    }

    @Override
    public void open(File file) {
        try {
            // Both structures are cleared first, so a reopen never mixes pages from an earlier
            // archive.
            this.pages.clear();
            this.entryMap.clear();
            if (file.exists() && file.isFile()) {
                try {
                    this.archive = new ArchiveCallback(file);
                    // An encrypted archive adds no entries and leaves zero pages.
                    if (!this.archive.isEncrypted()) {
                        List<ArchiveEntry> entryList = this.archive.getEntries();
                        for (ArchiveEntry ze : entryList) {
                            if (ze.isDirectory() || !ze.isValid()) {
                                continue;
                            }
                            String fileName = null;
                            if (ze.isUnicode()) {
                                fileName = ze.getUnicodeName();
                            } else {
                                fileName = ze.getName();
                            }
                            // Only entries whose media type, masked with 0xf0, equals 16 become
                            // pages; all other files are dropped.
                            if ((FileUtil.getMediaTypeOfFileName(fileName) & 0xf0) == 16) {
                                if (fileName.contains("\\")) {
                                    fileName = fileName.replace('\\', '/');
                                }
                                this.pages.add(fileName);
                                this.entryMap.put(fileName, ze);
                            }
                        }
                    }
                } catch (Exception e) {
                    // If an entry throws, the loop stops, and the pages already added stay in
                    // place.
                    LogUtil.e(e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void cancel() {
    }

}
