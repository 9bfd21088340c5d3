/*
 * Checks on a worker thread whether a FileItem or FileListItem points to a zip archive that
 * ZipArchive.validate accepts or, failing that, to a file ArchiveVerifier reports as executable.
 * The outcome goes out through ExecuteListener. A zip match sets the item's mediaType to 94, and
 * an executable match sets it to 128. The item is held weakly, and the listener is shown before
 * the check, hidden after it, and then given onResult with the item, unless stopTask ran first.
 */
package org.test.flashtest.browser.task;

import java.lang.ref.WeakReference;

import archive.ArchiveVerifier;
import archive.ZipArchive;

import net.lingala.zip4j.exception.ZipException;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

import common.FileListItem;

import model.FileItem;

public class ExeFileExecuteTask extends CommonTask<Void, Void, Void> {

    private boolean stopped = false;

    private boolean isZipped = false;
    private boolean isExecutable = false;

    /**
     * Weak reference to the checked item; if the item is collected before the result is reported,
     * no result is sent.
     */
    private WeakReference targetRef;
    private ExecuteListener listener;

    public ExeFileExecuteTask(Object item, ExecuteListener listener) {
        targetRef = new WeakReference<>(item);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // onHide comes before onShow, so onShow is the last call the listener receives before the
        // check starts.
        super.onPreExecute();
        if (listener != null)
            listener.onHide();
        if (listener != null)
            listener.onShow();
    }

    /**
     * Only the first call takes effect: it hides the listener at once, and onPostExecute then
     * returns early, so no result follows.
     */
    public void stopTask() {
        if (!stopped) {
            stopped = true;
            cancel(false);
            if (listener != null) {
                listener.onHide();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Object target = targetRef == null ? null : targetRef.get();
        if (target == null)
            return null;
        // FileItem and FileListItem get identical handling; other types and items with no file leave
        // both flags false.
        if (target instanceof FileItem) {
            FileItem item2 = (FileItem) target;
            if (item2.file != null) {
                ZipArchive zipArchive = new ZipArchive(item2.file);
                try {
                    // validate signals rejection with zip4j's ZipException, which leaves isZipped
                    // false; other exceptions are not caught here.
                    zipArchive.validate();
                    isZipped = true;
                    item2.mediaType = 94;
                } catch (ZipException e) {
                    LogUtil.e(e);
                }

                // The executable check runs only when the zip check failed, so a file can match at
                // most one of the two.
                if (!isZipped) {
                    isExecutable = new ArchiveVerifier(item2.path).isExecutable();
                    if (isExecutable) {
                        item2.mediaType = 128;
                    }
                }
            }
        } else if (target instanceof FileListItem) {
            FileListItem item2 = (FileListItem) target;
            if (item2.file != null) {
                ZipArchive zipArchive = new ZipArchive(item2.file);
                try {
                    zipArchive.validate();
                    isZipped = true;
                    item2.mediaType = 94;
                } catch (ZipException e) {
                    LogUtil.e(e);
                }

                if (!isZipped) {
                    isExecutable = new ArchiveVerifier(item2.path).isExecutable();
                    if (isExecutable) {
                        item2.mediaType = 128;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (stopped)
            return;
        try {
            if (listener != null)
                listener.onHide();
            if (targetRef.get() == null)
                return;
            // onResult receives true if either check matched; the mediaType now stored on the item
            // tells which one did.
            if (isZipped || isExecutable) {
                if (listener != null) {
                    listener.onResult(true, targetRef.get());
                }
            } else {
                if (listener != null) {
                    listener.onResult(false, targetRef.get());
                }
            }
            targetRef.clear();
        } finally {
            // stopped is set on every path through this method, so a later stopTask does not hide
            // the listener a second time.
            stopped = true;
        }

    }

    public interface ExecuteListener {
        void onShow();

        void onResult(boolean isZipOrExe, Object value);

        void onHide();
    }

}
