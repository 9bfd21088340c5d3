/*
 * Restores a list of recycle-bin items to their locations while showing a horizontal progress bar.
 * onCreate configures the dialog and starts a space check over the items' files; only when space
 * suffices does it start RestoreTask, which walks each item, directories breadth-first through
 * FileNode children, restores every node under the chosen conflict policy, passes the item's
 * location to deleteEmptyFolder and finally applies any batched MediaStore operations. Progress
 * travels as name, total and count strings to the bar. Cancelling stops whichever task is running,
 * dismissing sets a flag that ends the task at its next check, and a result callback runs only if
 * the task was not stopped.
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.trash.MoveTarget;
import trash.TrashItem;
import app.trash.MetaFile;
import app.trash.FileNode;

import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;

import trashcan.task.CalculateUsableSpaceTask;

import app.storage.Storage;

import dialog.ResultCallback2;

@Deprecated
public class RestoreFileProgressDialog extends ProgressDialog {

  /**
   * Background restore with no input, string progress values and no result; outcome is kept in
   * failed, errorMessage and lastError for onPostExecute.
   */
  class RestoreTask extends CommonTask<Void, String, Void> {
    private final String tag = Storage.class.getSimpleName();

    private RecycleBinManager helper;

    /**
     * Shared with FileNode.restore so a restore in progress can observe a stop request.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    private boolean overwrite;

    private String errorMessage = "";

    private boolean failed = false;

    /**
     * Handed to onFailure; a bare IOException when a node fails without throwing.
     */
    private Exception lastError;

    public RestoreTask(RecycleBinManager helper, boolean overwrite) {
      this.helper = helper;
      this.overwrite = overwrite;
    }

    /**
     * True once the dialog is dismissed, stopTask was called or the task was cancelled; checked
     * between items and between nodes.
     */
    private boolean __isStop() {
      return dismissed || stopped.get() || isCancelled();
    }

    /**
     * Sends all queued operations in one MediaStore batch; errors are logged, and the list is
     * cleared either way so nothing is applied twice.
     */
    private void applyPendingOperations() {
      if (pendingOperations.size() > 0) {
        try {
          ContentResolver contentResolver = ImageViewerApp.getInstance().getContentResolver();
          ContentProviderResult[] results = contentResolver.applyBatch(
              MediaStore.AUTHORITY, pendingOperations);
          if (results != null && results.length > 0) {
            LogUtil.d(tag, "" + results[0].count);
          }
        } catch (Exception e) {
          LogUtil.e(e);
        }
        pendingOperations.clear();
      }
    }

    /**
     * Breadth-first walk: each directory's child count is added to total, files are restored at
     * once and subdirectories queued; a node with no children is restored itself. Example: a root
     * holding two files and an empty subfolder adds 3 to total, restores the files, then restores
     * the subfolder on the next pass.
     */
    private boolean processTree(FileNode root) throws IOException {
      LinkedList<FileNode> leftedFiles = new LinkedList<FileNode>();
      leftedFiles.add(root);
      while (leftedFiles.size() > 0) {
        FileNode fn = leftedFiles.removeFirst();
        FileNode[] fnList = fn.listChildren();
        if (fnList != null && fnList.length > 0) {
          // total grows as directories are opened, so the bar's maximum rises during the restore.
          total += fnList.length;
          publishProgress(fn.getFile().getName(),
              String.valueOf(total), String.valueOf(progress));
          for (FileNode f : fnList) {
            boolean success = true;
            if (!f.isDirectory()) {
              success = processNode(f);
              if (!success) {
                return false;
              }
            } else {
              leftedFiles.add(f);
            }
            if (__isStop()) {
              return false;
            }
          }
        } else {
          boolean success = processNode(fn);
          if (!success) {
            return false;
          }
        }
      }
      return true;
    }

    private boolean processNode(FileNode fileNode) throws IOException {
      boolean success = true;
      // Counted before restoring, so skipped and failed nodes also advance the bar.
      progress++;
      publishProgress(fileNode.getFile().getName(), String.valueOf(total),
          String.valueOf(progress));

      // A node whose recorded source no longer exists is skipped and counted as success.
      if (fileNode.getSourceFile() != null && !fileNode.getSourceFile().exists()) {
        return true;
      }

      success = fileNode.restore(
          overwrite ? MoveTarget.ConflictPolicy.OverWrite : MoveTarget.ConflictPolicy.ReqConfirm,
          stopped);
      if (success) {
        try {
          // After a successful restore of a media file, the manager deletes the entry for the
          // target path; an IOException here is logged and does not fail the node.
          if (StorageFileUtils.isMediaFile(fileNode.getFile())) {
            helper.deleteFile(new File(fileNode.getTargetPath()));
          }
        } catch (IOException e) {
          LogUtil.e(e);
        }
      }
      return success;
    }

    /**
     * Returns false on null or empty input, on a stop, or at the first failed item, which also
     * sets failed and lastError; a thrown exception is recorded in failed, errorMessage and
     * lastError instead of propagating.
     */
    public boolean processItems(List<TrashItem> files) {
      if (files == null || files.size() == 0) {
        return false;
      }

      if (__isStop()) {
        return false;
      }
      try {
        boolean success = true;
        for (TrashItem item : files) {
          if (__isStop()) {
            return false;
          }
          if (item.isDirectory()) {
            FileNode fn = new FileNode(item);
            success = processTree(fn);
          } else {
            FileNode fn = new FileNode(item);
            success = processNode(fn);
          }
          if (!success) {
            failed = true;
            lastError = new IOException();
            return false;
          }
          // A MetaFile item is checked through its real file; any other item through its own path.
          File parent = null;
          if (item.getFile() instanceof MetaFile) {
            parent = ((MetaFile) item.getFile()).getRealFile();
          }
          if (parent == null) {
            parent = new File(item.getFile().getAbsolutePath());
          }
          StorageFileUtils.deleteEmptyFolder(parent);
        }
        return true;
      } catch (Exception e) {
        LogUtil.e(e);
        failed = true;
        if (StringUtils.isNotNull(e.getMessage())) {
          errorMessage = e.getMessage();
        }
        lastError = e;
        return true;
      } finally {
        applyPendingOperations();
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      processItems(files);
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
      // Requires exactly name, total and count; updates stop once the task or dialog has stopped.
      if (values == null || values.length != 3 || __isStop())
        return;
      try {
        RestoreFileProgressDialog.this.setMessage(values[0]);
        RestoreFileProgressDialog.this.setMax(Integer.parseInt(values[1]));
        RestoreFileProgressDialog.this.setProgress(Integer
            .parseInt(values[2]));
      } catch (NumberFormatException e) {
        LogUtil.e(e);
      }
    }

    /**
     * Sets the flag once; cancel(false) does not interrupt the thread, so the walk ends at its
     * next __isStop check.
     */
    public void stopTask() {
      if (!stopped.get()) {
        stopped.set(true);
        cancel(false);
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      try {
        // Callbacks run only for a task that was not stopped: on failure a toast when there is a
        // message, then onFailure once; otherwise onSuccess(true).
        if (!stopped.get()) {
          if (failed) {
            if (StringUtils.isNotNull(errorMessage)) {
              ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
            }
            if (lastError != null) {
              onFailure.run(lastError);
              lastError = null;
            }
          } else {
            onSuccess.run(true);
          }
        }
        RestoreFileProgressDialog.this.dismiss();
      } finally {
        // Marking stopped afterwards makes a later stopTask a no-op.
        stopped.set(true);
        RestoreFileProgressDialog.this.context = null;
      }

    }

  }

  private Context context;

  private List<TrashItem> files;

  /**
   * Queue for the single MediaStore batch applied when processItems ends.
   */
  private ArrayList pendingOperations;

  private int total;

  private int progress;

  private boolean overwrite;

  private RestoreTask restoreTask;

  private CalculateUsableSpaceTask spaceTask;

  /**
   * Set by the dismiss listener and read by both tasks so they stop or skip work after the dialog
   * closes.
   */
  private boolean dismissed;

  private ResultCallback2 onFailure;

  private ResultCallback2 onSuccess;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Starts as the item count; processTree raises it as directories are opened.
    total = files.size();

    // The back key does not cancel; the cancel listener runs only when cancel() is called.
    setCancelable(false);
    setMax(total);
    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        if (spaceTask != null) {
          spaceTask.stopTask();
        }

        if (restoreTask != null) {
          restoreTask.stopTask();
        }
      }
    });

    setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissed = true;
      }
    });

    TextView messageView = (TextView) findViewById(android.R.id.message);
    if (messageView != null) {
      // Two lines with an end ellipsis keep long file names from resizing the dialog.
      messageView.setLines(2);
      messageView.setEllipsize(TextUtils.TruncateAt.END);
    }

    checkSpaceAndRestore();
  }

  /**
   * Collects each item's file for the space check; its listener starts RestoreTask only if space
   * is available and the dialog is still showing, otherwise it shows a toast and dismisses.
   */
  private void checkSpaceAndRestore() {
    File[] to = new File[files.size()];
    Iterator<TrashItem> i = files.iterator();
    int idx = 0;
    while (i.hasNext() && idx < to.length) {
      to[idx] = i.next().getFile();
      idx++;
    }

    spaceTask = new CalculateUsableSpaceTask(
        new CalculateUsableSpaceTask.SpaceCheckListener() {

          @Override
          public void onChecked(boolean availble) {
            if (!dismissed) {
              if (availble) {
                restoreTask = new RestoreTask(new RecycleBinManager(),
                    overwrite);
                restoreTask.startTask(new Void[]{null});
              } else {
                ToastUtil.show(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                dismiss();
              }
            }
          }
        });
    spaceTask.startTask(to);
  }

  /**
   * files is expected to hold TrashItem objects, as the task iterates them as such.
   */
  protected RestoreFileProgressDialog(Context context, List files, boolean overwrite,
      ResultCallback2 onSuccess, ResultCallback2 onFailure) {
    super(context);
    this.context = context;
    this.files = files;
    this.overwrite = overwrite;
    this.onSuccess = onSuccess;
    this.onFailure = onFailure;
    this.pendingOperations = new ArrayList();
  }
}
