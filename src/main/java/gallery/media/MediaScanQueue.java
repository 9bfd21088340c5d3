/*
 * Queues add-file, add-folder and delete requests on a lazily built singleton and runs them one at
 * a time on its ScanWorker thread. The static entry points go through getInstance, so the first
 * request creates the instance and starts the thread. The worker keeps at most one pending task
 * per file, takes tasks in arrival order and hands each to handleAddFile, handleAddFolder or
 * handleDelete, which end in MediaScanner calls; isBusy combines the queue state with
 * MediaScanner's own flag.
 */
package gallery.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import bc.MediaScanner;
import app.recyclebin.StorageFileUtils;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

// Serializes media scan requests on a single background worker thread.
public class MediaScanQueue {

  class ScanTask {

    ScanAction action;

    File file;

    public ScanTask(ScanAction pAction, File pFile) {
      this.action = pAction;
      this.file = pFile;
    }

  }

  class ScanWorker extends Thread {
    private AtomicBoolean running = new AtomicBoolean(true);
    private AtomicBoolean waiting = new AtomicBoolean(false);
    private ArrayList pending = new ArrayList();
    /**
     * Mirrors the files in pending so enqueue can test for a duplicate without walking the list;
     * both collections are guarded by this worker's monitor.
     */
    private HashSet queuedFiles = new HashSet();

    public boolean hasPending() {
      synchronized (this) {
        // Counts as busy while tasks are queued and also whenever the worker is not parked in
        // wait(), which includes the time spent dispatching a task.
        if (this.pending.size() > 0 || !this.waiting.get()) {
          return true;
        }
      }
      return false;
    }

    // A file already queued is replaced by the new request.
    public void enqueue(ScanAction scanAction, File scannedFile) {
      synchronized (this) {
        // After the worker has stopped, requests are dropped without error.
        if (this.running.get()) {
          if (this.queuedFiles.contains(scannedFile)) {
            this.queuedFiles.remove(scannedFile);
            // The old task is removed so the file moves to the back with the newer action; queue
            // [ADD a, ADD b] followed by DELETE a becomes [ADD b, DELETE a].
            for (int i = 0; i < this.pending.size(); i++) {
              if (((ScanTask) this.pending.get(i)).file.equals(scannedFile)) {
                this.pending.remove(i);
                break;
              }
            }
          }
          this.pending.add(new ScanTask(scanAction, scannedFile));
          this.queuedFiles.add(scannedFile);
          notify();
        }
      }
    }

    public void dispatch(ScanTask task) throws IOException {
      switch (task.action) {
        case ADD_FILE:
          MediaScanQueue.this.handleAddFile(ImageViewerApp.getInstance(), task.file);
          return;
        case ADD_FOLDER:
          MediaScanQueue.this.handleAddFolder(ImageViewerApp.getInstance(), task.file);
          return;
        case DELETE:
          MediaScanQueue.this.handleDelete(ImageViewerApp.getInstance(), task.file);
          return;
        default:
          break;
      }
    }

    // Runs queued tasks until stopped; the queue is cleared and the worker stopped on exit.
    public void run() {
      try {
        while (true) {
          ScanTask task;
          synchronized (this) {
            if (!this.running.get()) {
              break;
            }
            try {
              // Waits only on an empty queue; after waking, running and emptiness are checked
              // again because a stop, an interruption or a spurious wakeup can also end the wait.
              if (this.pending.isEmpty()) {
                this.waiting.set(true);
                wait();
              }
            } catch (InterruptedException e) {
              LogUtil.e(e);
            }
            this.waiting.set(false);
            if (!this.running.get()) {
              break;
            }
            if (this.pending.isEmpty()) {
              continue;
            }
            task = (ScanTask) this.pending.remove(0);
            // Dropped from queuedFiles before dispatch, so a request for the same file arriving
            // during the scan is queued again rather than merged.
            this.queuedFiles.remove(task.file);
          }
          // Runs outside the lock so enqueue is not blocked by a long scan; an IOException affects
          // only this task.
          try {
            dispatch(task);
          } catch (IOException e) {
            LogUtil.e(e);
          }
        }
      } catch (Exception e) {
        LogUtil.e(e);
      } finally {
        // Any other exception ends the loop; marking the worker stopped here turns later enqueue
        // calls into no-ops.
        synchronized (this) {
          this.waiting.set(false);
          this.pending.clear();
          this.running.set(false);
        }
      }
    }
  }

  public static enum ScanAction {
    ADD_FILE, ADD_FOLDER, DELETE;
  }

  private static volatile MediaScanQueue instance;

  private ScanWorker worker = new ScanWorker();

  private MediaScanQueue() {
    this.worker.start();
  }

  private static void enqueue(ScanAction pAction, File pFile) {
    instance.getInstance().worker.enqueue(pAction, pFile);
  }

  public static void addFile(File pFile) {
    instance.enqueue(ScanAction.ADD_FILE, pFile);
  }

  public static void addFolder(File pFolder) {
    instance.enqueue(ScanAction.ADD_FOLDER, pFolder);
  }

  public static void deleteFile(File pFile) {
    instance.enqueue(ScanAction.DELETE, pFile);
  }

  /**
   * Synchronized so racing first calls build only one instance and one worker thread.
   */
  private static synchronized MediaScanQueue getInstance() {
    if (instance == null) {
      instance = new MediaScanQueue();
    }
    return instance;
  }

  public static boolean isBusy() {
    // Does not create the instance, so before any request only MediaScanner's flag is consulted.
    if ((instance != null) && (instance.worker.hasPending())) {
      return true;
    }
    return MediaScanner.isScanning();
  }

  public void handleAddFile(final Context context, File targetFile) throws IOException {
    if (!targetFile.exists()) {
      return;
    }
    String path = StorageFileUtils.resolvePath(targetFile);
    if (TextUtils.isEmpty(path)) {
      return;
    }
    MediaScanner.scanFile(path);
  }

  // Collects the paths of all entries below the folder and scans them in one batch.
  public void handleAddFolder(final Context context, File folder) throws IOException {
    if (!folder.exists()) {
      return;
    }
    if (TextUtils.isEmpty(StorageFileUtils.resolvePath(folder))) {
      return;
    }
    LinkedList pendingDirs = new LinkedList();
    // The walk is seeded only when isArchive reports true for the folder; otherwise the queue
    // stays empty and no scan is issued.
    if (StorageFileUtils.isArchive(folder)) {
      pendingDirs.add(folder);
    }
    final ArrayList allPaths = new ArrayList();
    final ArrayList filePaths = new ArrayList();
    // Breadth-first walk: files and directories both go into allPaths, directories are also queued
    // for listing, and a null listing is skipped.
    while (pendingDirs.size() > 0) {
      File[] children = ((File) pendingDirs.removeFirst()).listFiles();
      if (children == null) {
        continue;
      }
      for (File child : children) {
        if (!child.isDirectory()) {
          String path = StorageFileUtils.resolvePath(child);
          allPaths.add(path);
          filePaths.add(path);
        } else {
          allPaths.add(StorageFileUtils.resolvePath(child));
          pendingDirs.add(child);
        }
      }
    }
    if (allPaths.size() > 0) {
      context.getContentResolver();
      MediaScanner.scanFiles((String[]) allPaths.toArray(new String[allPaths.size()]), new MediaScanner.ScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
          try {
            filePaths.contains(path);
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }
      });
    }
  }

  public void handleDelete(Context context, File targetFile) {
    String path;
    try {
      // A resolve failure is logged and treated like an empty path, so nothing is scanned; unlike
      // handleAddFile, the file's existence is not checked.
      path = StorageFileUtils.resolvePath(targetFile);
    } catch (IOException e) {
      LogUtil.e(e);
      path = null;
    }
    if (TextUtils.isEmpty(path)) {
      return;
    }
    MediaScanner.scanFile(path);
  }
}
