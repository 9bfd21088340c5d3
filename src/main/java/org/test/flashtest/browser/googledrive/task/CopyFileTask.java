/*
 * Copies selected Drive entries into a target folder by adding that folder as another parent of
 * each file, so the file then appears in both places, and renames it when the target already holds
 * that name. The constructor shows a horizontal progress dialog whose cancel button sets
 * cancelled. doInBackground lists the target folder once, walks the entries in order, stops at the
 * first failure and reports progress after each entry. onPostExecute toasts errorMessage on
 * failure and passes true or false to the callback.
 */
package org.test.flashtest.browser.googledrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.dropbox.browser.FileEntry;

import ui.DriveHelper;

import dialog.ResultCallback2;

public class CopyFileTask extends CommonTask<Void, Long, Boolean> {

  private final String tag = "CopyFileTask";

  private Activity activity;

  private Drive drive;

  /**
   * Untyped list; doInBackground casts each element to FileEntry and uses its id and name.
   */
  private ArrayList files;

  private String targetFolderId;

  private ResultCallback2 callback;

  private boolean cancelled;

  private String errorMessage;

  private long total;

  private final ProgressDialog progressDialog;

  public CopyFileTask(
      Activity activity,
      Drive drive,
      ArrayList files,
      String targetFolderId,
      ResultCallback2 callback) {

    this.activity = activity;
    this.drive = drive;
    this.files = files;
    this.targetFolderId = targetFolderId;
    this.callback = callback;

    progressDialog = ProgressDialogX.createProgressDialog(this.activity);
    progressDialog.setMessage(this.activity.getString(R.string.copy_job));
    progressDialog.setMax(100);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setButton(
        this.activity.getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            cancelTask();
          }
        });
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  private void cancelTask() {
    errorMessage = activity.getString(R.string.canceled2);
    if (!cancelled) {
      cancelled = true;
      cancel(false);
      progressDialog.dismiss();
    }
  }

  /**
   * Queries non-trashed files that have targetFolderId among their parents and collects every page
   * of results.
   */
  private List listFilesInFolder(String folderId) {
    StringBuilder query = new StringBuilder();
    query.append(" trashed = false ");
    query.append(" and ").append(DriveHelper.shellQuote(targetFolderId) + " in parents");
    try {
      Drive.Files.List list = drive.files().list();
      list.setQ(query.toString());
      List<File> queryFiles = new ArrayList<File>();
      // Each page's files are added and its next token is set; a null or empty token ends the
      // loop.
      do {
        FileList fileList = list.execute();
        queryFiles.addAll(fileList.getFiles());
        list.setPageToken(fileList.getNextPageToken());
      } while (!TextUtils.isEmpty(list.getPageToken()));
      return queryFiles;
    } catch (Exception e) {
      LogUtil.e(e);
    }
    return null;
  }

  /**
   * Exact, case-sensitive name match; a null list contains no names.
   */
  private boolean containsName(List files, String name) {
    boolean exist = false;
    if (files != null) {
      for (File file : (List<File>) files) {
        if (file.getName().equals(name)) {
          exist = true;
          break;
        }
      }
    }
    return exist;
  }

  /**
   * Reads the file's current parents first; when folderId is already among them it returns true
   * and neither adds a parent nor renames. Otherwise it updates the file to add folderId as a
   * parent, sending a body with the new name only when targetFileName is set.
   */
  private boolean addParentAndRename(String fileId, String folderId, String targetFileName) {
    boolean success = false;
    try {
      File file = drive.files().get(fileId).setFields("parents").execute();
      List<String> parents = file.getParents();
      boolean existParent = false;
      for (String id : parents) {
        if (id.equals(folderId)) {
          existParent = true;
          break;
        }
      }
      if (existParent) {
        return true;
      }

      File targetFile = null;
      if (StringUtils.isNotNull(targetFileName)) {
        targetFile = new File();
        targetFile.setName(targetFileName);
      }

      // Add the target folder as another parent of the file
      File copiedFile =
          drive
              .files()
              .update(fileId, targetFile)
              .setAddParents(folderId)
              .setFields("id, parents")
              .execute();

      if (copiedFile != null) {
        success = true;
      }
    } catch (Exception e) {
      LogUtil.e(e);
      errorMessage = e.getMessage();
    }
    // Unless cancelled, an empty message becomes the generic copy failure; this also runs on
    // success, but the message is shown only for a false result.
    if (!cancelled && TextUtils.isEmpty(errorMessage)) {
      errorMessage = activity.getString(R.string.msg_failed_to_copy);
    }
    return success;
  }

  private void showToast(String msg) {
    ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      errorMessage = "";

      if (cancelled) {
        return false;
      }

      // Read once before the loop; names given to earlier entries in this run are not added to it.
      List targetFolderFiles = listFilesInFolder(targetFolderId);

      // A null list counts as zero entries, so the loop is skipped and the task returns true.
      total = files == null ? 0 : files.size();
      publishProgress(new Long[] {0L, total});

      // The cancelled check runs before each entry; an entry already being updated still
      // completes.
      for (int ii = 0; ii < total && !cancelled; ii++) {
        FileEntry fe = (FileEntry) files.get(ii);
        // find a free name when the target folder already has one with this name
        String targetName = null;
        if (targetFolderFiles != null) {
          boolean conflict = false;
          for (File file : (List<File>) targetFolderFiles) {
            if (file.getName().equals(fe.name)) {
              conflict = true;
              break;
            }
          }
          // Appends 1, 2, ... to the base name from FileUtil.splitNameAndExtension and re-adds the
          // extension after a dot when there is one, stopping at the first name not in the
          // listing; if the split gives "a" and "txt", it tries "a1.txt", then "a2.txt".
          if (conflict) {
            int index = 0;
            while (true) {
              String fn = fe.name;
              String[] p = FileUtil.splitNameAndExtension(fn);
              targetName = p[0] + (++index);
              if (StringUtils.isNotNull(p[1])) {
                targetName = targetName + "." + p[1];
              }
              if (!containsName(targetFolderFiles, targetName)) {
                break;
              }
            }
          }
        }
        boolean r = addParentAndRename(fe.id, targetFolderId, targetName);
        // The first failed entry ends the task with false; entries already added to the folder
        // stay added.
        if (!r) {
          return false;
        }

        // Counts the entry as done, e.g. after the second of four entries progress is 2 of 4,
        // shown as 50 percent.
        publishProgress(new Long[] {ii + 1L, total});
      }

      publishProgress(new Long[] {total, total});

      if (cancelled) {
        return false;
      }

    } catch (Exception e) {
      errorMessage = e.getMessage();
      LogUtil.e(e);
      return false;
    }

    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // A failing dismiss is only logged so that the callback still runs.
    try {
      progressDialog.dismiss();
    } catch (Exception e) {
      LogUtil.e(e);
    }
    if (result) {
      if (callback != null) {
        callback.run(true);
      }
    } else {
      if (!TextUtils.isEmpty(errorMessage)) {
        showToast(errorMessage);
      }
      if (callback != null) {
        callback.run(false);
      }
    }
  }

  @Override
  protected void onProgressUpdate(Long... values) {
    if (total > 0) {
      // Rounds to the nearest percent, e.g. 2 of 3 gives 66.67 plus 0.5, which truncates to 67.
      int percent = (int) (100d * values[0] / values[1] + 0.5);
      progressDialog.setProgress(percent);
    }
  }
}
