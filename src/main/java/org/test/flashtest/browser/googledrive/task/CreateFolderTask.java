/*
 * Creates one item named name under parentId in Drive: a folder when isFolder is true, otherwise
 * an empty plain-text file. The constructor shows a spinner progress dialog whose cancel button
 * sets cancelled; doInBackground checks that flag before and after the single create request.
 * errorMessage is cleared at the start of the run and filled on failure. onPostExecute passes true
 * or false to the callback and toasts the message only on failure.
 */
package org.test.flashtest.browser.googledrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Collections;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class CreateFolderTask extends CommonTask<Void, Long, Boolean> {

  private final String tag = "CreateFolderTask";

  private Activity activity;

  private Drive drive;

  /**
   * Drive id of the folder that becomes the new item's only parent.
   */
  private String parentId;

  private String name;

  /**
   * Makes doInBackground call createFolder when true and createTextFile when false.
   */
  private boolean isFolder;

  private ResultCallback2 callback;

  private boolean cancelled;

  private String errorMessage;

  private long total;

  private final ProgressDialog progressDialog;

  public CreateFolderTask(
      Activity activity,
      Drive drive,
      String parentId,
      String name,
      boolean isFolder,
      ResultCallback2 callback) {

    this.activity = activity;
    this.drive = drive;
    this.parentId = parentId;
    this.name = name;
    this.isFolder = isFolder;
    this.callback = callback;

    progressDialog = ProgressDialogX.createProgressDialog(this.activity);
    progressDialog.setMessage(this.activity.getString(R.string.menu_item_createfolder));
    progressDialog.setMax(100);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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

  /**
   * cancel(false) lets a request already running finish; the cancelled flag makes doInBackground
   * return false at its next check.
   */
  private void cancelTask() {
    errorMessage = activity.getString(R.string.canceled2);
    if (!cancelled) {
      cancelled = true;
      cancel(false);
      progressDialog.dismiss();
    }
  }

  /**
   * Sends only metadata, so the file is created with no content; success means Drive returned the
   * created file.
   */
  private boolean createTextFile(String fileName) {
    boolean success;
    try {
      File fileMetadata = new File();
      fileMetadata.setName(fileName);
      fileMetadata.setMimeType("text/plain");
      // A one-element list makes parentId the sole parent.
      List parents = Collections.singletonList(this.parentId);
      fileMetadata.setParents(parents);

      File file = drive.files().create(fileMetadata).setFields("id, name, parents").execute();
      if (file != null) {
        success = true;
      } else {
        success = false;
      }
    } catch (Exception e) {
      success = false;
      LogUtil.e(e);
      errorMessage = e.getMessage();
    }
    // Both kinds of item use the folder error text formatted with name; it is also set on success
    // but shown only for a false result.
    if (!cancelled && TextUtils.isEmpty(errorMessage)) {
      errorMessage = String.format(activity.getString(R.string.error_create_folder), name);
    }
    return success;
  }

  /**
   * A folder is a Drive file with the folder MIME type; the response is limited to id and parents.
   */
  private boolean createFolder(String folderName) {
    boolean success;
    try {
      File fileMetadata = new File();
      fileMetadata.setName(folderName);
      List folders = Collections.singletonList(this.parentId);
      fileMetadata.setParents(folders);
      fileMetadata.setMimeType("application/vnd.google-apps.folder");
      File file = drive.files().create(fileMetadata).setFields("id, parents").execute();
      if (file != null) {
        success = true;
      } else {
        success = false;
      }
    } catch (Exception e) {
      success = false;
      LogUtil.e(e);
      errorMessage = e.getMessage();
    }
    if (!cancelled && TextUtils.isEmpty(errorMessage)) {
      errorMessage = String.format(activity.getString(R.string.error_create_folder), name);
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

      // One request is one step, so progress goes from 0 of 1 to 1 of 1.
      total = 1;
      publishProgress(new Long[] {0L, total});
      if (isFolder) {
        if (!createFolder(name)) {
          return false;
        }
      } else {
        if (!createTextFile(name)) {
          return false;
        }
      }
      publishProgress(new Long[] {total, total});
      // A cancel that arrives during the request still turns the result into false, though the
      // item may already exist.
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
    progressDialog.dismiss();
    // true or false goes to the callback; on false any error message is toasted first.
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
      // Rounds to the nearest percent: 0 of 1 gives 0 and 1 of 1 gives 100.
      int percent = (int) (100d * values[0] / values[1] + 0.5);
      progressDialog.setProgress(percent);
    }
  }
}
