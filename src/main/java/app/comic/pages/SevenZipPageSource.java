/*
 * Serves comic pages from a 7z archive through the Un7Zip bridge. open stores the file and lists
 * its entries. If listing reports code 20 and no password is set, open posts a password dialog to
 * the UI thread, then waits on this object until the dialog callback relists with the entered
 * password and wakes it; cancel and clear can also wake it. loadBitmap extracts one entry by its
 * index into the cache folder and decodes it. Un7Zip listeners are shared, so each operation
 * clears them before adding its own, then clears them and cancels the task in finally.
 */
package app.comic.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import decorder.scapDec.Un7Zip;

import archive2.SevenZipArchive;
import archive2.ArchiveBase;

import entries.ComicEntry;

import app.notes.DelimitedSplitter;

import app.dialog.DialogHelper2;

import dialog.ResultCallback2;

import app.archive.listeners.SevenZipProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.comic.SelectionHelper;
import org.test.flashtest.zip.seven.ISevenNotify;

public class SevenZipPageSource extends ComicArchive {
    public String name;
    public long totalSize;
    public long progress;
    /**
     * bytesRead is reset to 0 before each extraction, and the progress listener receives this
     * object.
     */
    public long bytesRead;

    /**
     * This flag is checked while listing and inside onFilesListed. cancel sets it, and open clears
     * it.
     */
    public boolean cancelled = false;

    private File file;
    private String password = "";
    private boolean needsPassword = false;
    /**
     * True while a password dialog is posted or showing; requestPassword refuses to open a second
     * one during that time.
     */
    private AtomicBoolean passwordBusy = new AtomicBoolean(false);
    /**
     * Set to true after a page is decoded from a cache file, and to false when an extraction
     * fails.
     */
    private boolean fromCache;
    /**
     * Raw rows from onFilesListed. Each row holds "|"-separated fields: path, size, compressed
     * size, directory flag, crc and index.
     */
    private String[] entryNames = null;
    private SelectionHelper pages = new SelectionHelper();
    /**
     * Maps a path to its ComicEntry, including directory entries made up for every ancestor
     * folder; pages holds only image paths.
     */
    private HashMap entryMap = new HashMap();
    private Activity activity;

    public SevenZipPageSource(Activity activity, int zoomLevel) {
        this.activity = activity;
        this.zoomLevel = zoomLevel;
    }

    private void notifyWaiters() {
        // notify must be called while holding this object's monitor. Without it, the call throws
        // IllegalMonitorStateException instead of waking the thread blocked in awaitNotify.
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    private void listEntries(String inputPassword) {
        // All results are reset first, so any early return leaves zero pages and needsPassword set
        // only by this listing.
        this.entryMap.clear();
        this.pages.clear();
        this.needsPassword = false;
        this.entryNames = null;
        ArrayList<String> parents = new ArrayList<>(); //$NON-NLS-1$
        ArrayList<String> entryNameList = new ArrayList<>();
        SevenZipArchive archive = new SevenZipArchive();
        archive.destDir = this.file.getParentFile().getAbsolutePath();
        if (StringUtils.isNotNull(inputPassword)) {
            archive.password = inputPassword;
        }
        try {
            if (!archive.setArchive(this.file)) {
                LogUtil.d("Zipper", "7Zip 파일 목록 조회 실패"); //$NON-NLS-1$
                return;
            }
            // Listeners from earlier operations are removed, so callbacks from this listing reach
            // only the listener below.
            Un7Zip.clearListener();
            Un7Zip.addListener(new ISevenNotify() {

                @Override
                public void onError(int errorCode) {
                }

                @Override
                public void onFilesListed(String[] fileNames) {
                    // The native lister hands over every row here; the rows are parsed only after
                    // the list call returns.
                    entryNames = fileNames;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                        return;
                    }
                }

                @Override
                public void onFileStart(String fileName) {
                }

                @Override
                public void onFileEnd(String fileName) {
                }

                @Override
                public void onProgress(int percentDone) {
                }

            });
            int rv = -1;
            if (StringUtils.isNotNull(archive.password)) {
                rv = archive.listWithPassword(ArchiveBase.modeFlat, archive.password);
            } else {
                rv = archive.list(ArchiveBase.modeFlat);
            }
            // Any non-zero result ends the listing with no pages; only code 20 sets needsPassword,
            // and open reacts to that flag.
            if (rv != 0) {
                if (20 == rv) {
                    this.needsPassword = true;
                }
                LogUtil.d("Zipper", "Failed to List (7zip)"); //$NON-NLS-1$
                return;
            }
        } catch (Exception e) {
            // If an exception follows a completed onFilesListed callback, parsing still continues
            // below with the rows already received.
            LogUtil.e(e);
        } finally {
            try {
                Un7Zip.clearListener();
                Un7Zip.cancelTask();
            } catch (Exception e) {
                // do nothing
            }
        }
        if (this.entryNames == null) return;
        // Whenever an earlier name compares lower, it is swapped with the later one, so the rows
        // end up in descending order. For example, ["a","c","b"] becomes [c,a,b] after i=0 and
        // [c,b,a] after i=1.
        for (int i = 0; i < this.entryNames.length; i++) {
            //sort
            for (int j = i + 1; j < this.entryNames.length; j++) {
                if (this.entryNames[i].compareTo(this.entryNames[j]) < 0) {
                    String temp = this.entryNames[i];
                    this.entryNames[i] = this.entryNames[j];
                    this.entryNames[j] = temp;
                }
            }
        }
        boolean isImage = false;
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < this.entryNames.length; i++) {
            // A cancel stops parsing between rows; the checks further down then return before
            // pages is filled.
            if (cancelled) break;
            String entryName = this.entryNames[i];
            if (entryName == null || entryName.length() == 0) continue;
            ComicEntry ae = new ComicEntry();
            int j = 0;
            DelimitedSplitter st = new DelimitedSplitter(entryName, "|"); //$NON-NLS-1$
            // Field positions are counted by j; fields past index 5 are ignored.
            while (st.hasNext()) {
                String elem = st.nextElement();
                switch (j) {
                    case 0:
                        //elem = 파일 풀경로
                        if ((FileUtil.getMediaTypeOfFileName(elem) & 0xf0) == 16) {
                            ae.setPath(elem);
                            isImage = true;
                        } else {
                            isImage = false;
                        }
                        break;
                    case 1:
                        // The size fields go through NumberUtil before they are stored on the
                        // entry.
                        ae.size = NumberUtil.parseLong(elem);
                        break;
                    case 2:
                        ae.compressedSize = NumberUtil.parseLong(elem);
                        ae.sizeText = Formatter.formatFileSize(this.activity, ae.compressedSize);
                        break;
                    case 3:
                        //IsDir
                        int dir = NumberUtil.parseInt(elem);
                        if (dir == 1) {
                            // A directory path gets a trailing slash so it matches the form used
                            // for the synthetic parent entries.
                            ae.directory = true;
                            if (!ae.path.endsWith("/")) { //$NON-NLS-1$
                                ae.path += "/"; //$NON-NLS-1$
                            }
                        } else {
                            ae.directory = false;
                        }
                        break;
                    case 4:
                        ae.crc = NumberUtil.parseLong(elem);
                        break;
                    case 5:
                        //index
                        ae.index = NumberUtil.parseInt(elem);
                        break;
                }
                j++;
            }//while

            if (!isImage) {
                continue;
            }

            {
                // Walks up from the image's folder, adding a trailing slash to each ancestor, and
                // stops at the first one already recorded. For "vol1/ch2/p01.jpg" this collects
                // "vol1/ch2/" and then "vol1/".
                parents.clear();
                String parentPath = this.parentPath(ae.path);
                while (parentPath != null && parentPath.length() > 0) {
                    parentPath += "/"; //$NON-NLS-1$
                    if (entryNameList.contains(parentPath)) {
                        /* we've already seen this entry -- all parents
                        ** will already have been processed.
                        */
                        break;
                    }
                    parents.add(parentPath);
                    parentPath = this.parentPath(parentPath);
                }//while

                if (parents.size() > 0) {
                    // Ancestors are recorded root first, so "vol1/" goes in before "vol1/ch2/".
                    for (int y = parents.size() - 1; y >= 0; y--) {
                        ComicEntry dirEntry = new ComicEntry(true, parents.get(y), ""); //$NON-NLS-1$
                        this.entryMap.put(dirEntry.path, dirEntry);
                        entryNameList.add(parents.get(y));
                    }
                }

                // Wrapping the path in File lets sortOrder sort the pages; page paths are then
                // read back through File.getPath.
                files.add(new File(ae.path));
                this.entryMap.put(ae.path, ae);
                entryNameList.add(ae.path);
            }
        }//for
        if (cancelled) {
            return;
        }
        // Without a sortOrder, pages keep the descending order from the swap loop above.
        if (this.sortOrder != null) {
            this.sortOrder.sort(files);
        }
        if (cancelled) {
            return;
        }

        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            this.pages.add(f.getPath());
        }
    }

    /**
     * If password is needed, request it from the user, setting up a
     * notification to continue once we have it.
     *
     * @return Whether we need to wait for the password.
     */
    private boolean requestPassword(final Runnable done) {
        // Returns false without prompting when a dialog is already pending or when no password is
        // needed, so callers wait only when a prompt was actually posted.
        if (this.passwordBusy.get()) return false;
        if (this.needsPassword && TextUtils.isEmpty(this.password)) {
            this.passwordBusy.set(true);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SevenZipPageSource.this.activity == null) {
                        return;
                    }
                    if (!SevenZipPageSource.this.activity.isFinishing()) {
                        String title = SevenZipPageSource.this.activity.getString(R.string.title_inputpassword);
                        String msg = SevenZipPageSource.this.activity.getString(R.string.msg_inputpassword);
                        DialogHelper2.showPasswordPromptDialog(activity, title, msg, "", "", true, new ResultCallback2() { //$NON-NLS-1$ //$NON-NLS-2$

                            @Override
                            public void run(Object result) {
                                onResult((String) result);
                            }

                            public void onResult(String result) {
                                try {
                                    // An empty answer stores an empty password and shows a toast;
                                    // open's callback then skips relisting.
                                    if (TextUtils.isEmpty(result)) {
                                        SevenZipPageSource.this.password = "";
                                        ToastUtil.show(SevenZipPageSource.this.activity, SevenZipPageSource.this.activity.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                                    } else {
                                        SevenZipPageSource.this.password = result;
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                } finally {
                                    // The finally block clears the busy flag and runs done even if
                                    // storing the result throws, so open's waiting thread is still
                                    // woken.
                                    SevenZipPageSource.this.passwordBusy.set(false);
                                    if (done != null) {
                                        done.run();
                                    }
                                }
                            }
                        });
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private void awaitNotify() {
        // Blocks until notifyWaiters runs on this monitor. If the wait is interrupted, the
        // exception is logged and the method returns.
        synchronized (this) {
            try {
                wait();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Strips one trailing separator, then cuts at the last one. "a/b/" gives "a", and a top-level
     * name such as "p.jpg" gives "", which ends the ancestor loop.
     */
    private String parentPath(String entryPath) {
        if (entryPath.endsWith(File.separator)) {
            entryPath = entryPath.substring(0, entryPath.length() - 1);
        }
        int slash = entryPath.lastIndexOf(File.separator);
        if (slash == -1 || slash == entryPath.length() - 1) {
            return ""; //$NON-NLS-1$
        }
        return entryPath.substring(0, slash);
    }

    @Override
    public void clear() {
        this.pages.clear();
        this.entryMap.clear();
        // Also releases a thread blocked in open waiting for a password.
        notifyWaiters();
    }

    @Override
    public void cancel() {
        // The flag is read by the listing loops and by onFilesListed, which cancels the native
        // task.
        this.cancelled = true;
        notifyWaiters();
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
        // Out-of-range positions give null; isCached relies on this.
        if (position < 0 || position >= this.pages.size()) return null;
        if (position == 0) {
            ComicEntry entry = (ComicEntry) this.entryMap.get(this.pages.get(0));
            if (entry != null && entry.encrypted) {
                TextUtils.isEmpty(this.password);
            }
        }
        return this.pages.get(position);
    }

    @Override
    public synchronized Bitmap loadBitmap(Context context, String path, app.image.DisplayOptions dconfig, com.nostra13.universalimageloader.core.assist.ImageSize maxSize) {
        ComicEntry entry = (ComicEntry) this.entryMap.get(path);
        // An entry extracted earlier is decoded straight from its cache file while that file still
        // exists.
        if (entry.extracted) {
            File outFile = getCacheFile(entry.path);
            if (outFile.exists() && outFile.isFile()) {
                this.fromCache = true;
                Uri uri = Uri.fromFile(outFile);
                Bitmap bitmap = app.image.ImageLoader.getInstance().loadImageSync(uri.toString(), maxSize, dconfig);
                return bitmap;
            }
        }
        // A one-element id array asks the native code to extract only this entry's archive index.
        long[] ids = new long[1];
        ids[0] = entry.index;
        File cacheFolder = new File(cacheFolderPath);
        SevenZipArchive archive = new SevenZipArchive();
        archive.destDir = cacheFolder.getAbsolutePath();
        Bitmap bitmap = null;
        try {
            if (!archive.setArchive(this.file)) {
                LogUtil.d("Zipper", "7Zip 파일 압축해제 실패"); //$NON-NLS-1$
                return bitmap;
            }
            // The current password is applied here, and is empty until the user has entered one.
            archive.password = this.password;

            // The progress counter starts from zero for each extraction.
            this.bytesRead = 0;

            Un7Zip.clearListener();
            final SevenZipProgressListener progressListener = new SevenZipProgressListener(this);
            Un7Zip.addListener(progressListener);

            int rv = -1;
            rv = archive.extractSelected(ids, ArchiveBase.modeFlat, "");
            Un7Zip.removeListener(progressListener);

            // On success, the output is expected at the cache file for the entry path; the entry
            // is marked extracted only if that file is present.
            if (0 == rv) {
                File outFile = getCacheFile(entry.path);
                if (outFile.exists() && outFile.isFile()) {
                    this.fromCache = true;
                    Uri uri = Uri.fromFile(outFile);
                    bitmap = app.image.ImageLoader.getInstance().loadImageSync(uri.toString(), maxSize, dconfig);
                    entry.extracted = true;
                }
            } else {
                this.fromCache = false;
                // Code 20 clears the password and sets needsPassword, and this call returns null.
                // A prompt is posted, and once it is answered the activity is asked to reload page
                // 0.
                if (20 == rv) {
                    LogUtil.d("Zipper", "Enter Password:"); //$NON-NLS-1$
                    archive.setOverwrite(true);
                    this.needsPassword = true;
                    this.password = "";
                    if (this.activity.isFinishing() == false) {
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SevenZipPageSource.this.activity.isFinishing()) {
                                    return;
                                }
                                // With no pages listed there is nothing to retry, so no prompt is
                                // shown.
                                if (getCount() == 0) return;
                                SevenZipPageSource.this.requestPassword(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (SevenZipPageSource.this.activity != null && SevenZipPageSource.this.activity.isFinishing() == false) {
                                            if (SevenZipPageSource.this.activity instanceof ComicViewerFastActivity) {
                                                ((ComicViewerFastActivity) SevenZipPageSource.this.activity).requestLoadPage(0);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else if (255 == rv) {
                    this.fromCache = true;
                    File outFile = getCacheFile(entry.path);
                    if (outFile.exists() && outFile.isFile()) {
                        this.fromCache = true;
                        Uri uri = Uri.fromFile(outFile);
                        bitmap = app.image.ImageLoader.getInstance().loadImageSync(uri.toString(), maxSize, dconfig);
                        entry.extracted = true;
                    }
                    return bitmap;
                } else {
                    // password 리셋되도록 빈칸으로 해줌
                    this.password = "";
                    return bitmap;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            try {
                Un7Zip.clearListener();
                Un7Zip.cancelTask();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    @Override
    public boolean isCached(int position) {
        if (position < 0 || position >= this.pages.size()) return false;
        String filePath = getPath(position);
        if (StringUtils.isNotNull(filePath)) {
            ComicEntry entry = (ComicEntry) this.entryMap.get(filePath);
            if (entry == null) {
                return false;
            }
            // Only entries that loadBitmap marked extracted count as cached.
            if (entry.extracted) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void open(File file) {
        this.file = file;
        // cancelled is reset before listing, so an earlier cancel does not cut this listing short.
        this.cancelled = false;
        this.listEntries("");
        // requestPassword is called only when listing set needsPassword and no password is stored;
        // the thread waits only if a dialog was actually posted.
        if (this.needsPassword && TextUtils.isEmpty(this.password) && this.requestPassword(new Runnable() {
            @Override
            public void run() {
                if (SevenZipPageSource.this.activity != null && SevenZipPageSource.this.activity.isFinishing() == false) {
                    // The listing is repeated only for a non-empty password; the waiting thread is
                    // woken either way.
                    if (StringUtils.isNotNull(SevenZipPageSource.this.password)) {
                        SevenZipPageSource.this.listEntries(SevenZipPageSource.this.password);
                    }
                }
                SevenZipPageSource.this.notifyWaiters();
            }
        })) {
            this.awaitNotify();
        }
    }
}
