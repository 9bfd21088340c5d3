/*
 * Background thread that computes, for each folder in its list, the total byte size of the files
 * beneath it and the counts of files and subfolders, and reports them to a DeleteConfirmDialog.
 * run handles the roots in order: it calls computeSize, then onSizeProgress with the final totals,
 * then onFolderRead. computeSize walks the tree breadth-first with a queue and reports running
 * totals after each directory. The thread stops when cancel is called, when the dialog is stopped,
 * or when the dialog has been garbage-collected.
 */
package media;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.LogUtil;

/**
 * folder size calculator thread
 */
public class FolderSizeCalculator extends Thread {

    WeakReference ownerRef;

    /**
     * cancel flag
     */
    private volatile boolean cancelled;

    /**
     * folders
     */
    private ArrayList<File> roots;

    private File currentFile;
    int fileCount;
    int folderCount;
    long currentSize;

    /**
     * constructor
     *
     * @param owner owner
     * @param roots folder list
     */
    public FolderSizeCalculator(DeleteConfirmDialog owner, ArrayList<File> roots) {
        this.ownerRef = new WeakReference(owner);
        this.roots = roots;
        cancelled = false;
        // Runs one step below normal thread priority.
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Also latches cancelled once the owner is gone or stopped, so later checks return at once.
     */
    private boolean checkCancelled() {
        if (cancelled)
            return true;

        if (ownerRef != null && ownerRef.get() != null && !((DeleteConfirmDialog) ownerRef.get()).isStopped()) {
            // ok
        } else {
            cancelled = true;
            return true;
        }
        return false;
    }

    /**
     * 주어진 root의 전체 파일 사이즈 계산
     *
     * @param root 폴더
     * @return file size
     */
    public long computeSize(final File root) throws Exception {
        // Cancellation is signalled by throwing. run catches and logs the exception, which skips
        // the remaining roots.
        if (checkCancelled())
            throw new Exception("canceled by user");

        if (root.exists() == false)
            return 0;

        if (root.isDirectory() == false)
            return 0;

        // FIFO queue: directories are added at the tail and polled from the head. Example: a root
        // holding a 10-byte file and sub/ with a 5-byte file reports (root, 1 file, 1 folder, 10),
        // then (sub, 2 files, 1 folder, 15), and returns 15.
        LinkedList<File> list = new LinkedList<>();
        list.add(root);
        File curFile;
        long size = 0;

        while (list.isEmpty() == false) {
            if (checkCancelled())
                throw new Exception("canceled by user");

            curFile = list.poll();
            if (curFile != null) {
                File[] files = curFile.listFiles();

                // listFiles returns null for a directory it cannot list; such a directory is
                // skipped and adds nothing.
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            list.add(f);
                            ++folderCount;
                        } else if (f.isFile()) {
                            ++fileCount;
                            size += f.length();
                        }
                    }
                }
            }

            if (checkCancelled())
                throw new Exception("canceled by user");

            // 크기 전달
            ((DeleteConfirmDialog) ownerRef.get()).onSizeProgress(curFile, fileCount, folderCount, size);
        }

        return size;
    }

    /**
     * cancell operation
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (checkCancelled())
            return;

        try {
            for (int i = 0; i < roots.size(); i++) {
                currentFile = roots.get(i);
                currentSize = 0;
                // The counters are fields shared with computeSize. They are reset for each root so
                // that each root reports its own totals.
                fileCount = 0;
                folderCount = 0;
                currentSize = computeSize(currentFile);

                if (checkCancelled())
                    return;

                ((DeleteConfirmDialog) ownerRef.get()).onSizeProgress(currentFile, fileCount, folderCount, currentSize);

                // 폴더의 전체 사이즈 계산 완료를 알림
                ((DeleteConfirmDialog) ownerRef.get()).onFolderRead(currentFile);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
        }

        // Drops references once done, so the dialog is no longer reachable from this thread.
        try {
            roots = null;
            currentFile = null;
            if (ownerRef.get() != null) {
                ownerRef.clear();
            }
            ownerRef = null;
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
