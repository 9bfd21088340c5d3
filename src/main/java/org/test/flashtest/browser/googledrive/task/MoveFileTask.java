/*
 * Moves selected Google Drive entries from one parent folder to another by re-parenting each one
 * with a single update request. Before the moves, the target folder's contents are listed once. An
 * incoming item whose name already exists there gets a numbered new name in the same request.
 * doInBackground stops at the first move that fails, and errorMessage, shared with cancelTask, is
 * shown as a toast when the result is false. Progress is reported as (done, total) pairs to a
 * horizontal dialog with a cancel button.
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

import app.dropbox.browser.FileEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import ui.DriveHelper;

import dialog.ResultCallback2;

public class MoveFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "MoveFileTask";

    private Activity activity;
    private ResultCallback2 callback;
    private Drive driveService;
    private ArrayList files;
    private final ProgressDialog progressDialog;
    private boolean cancelled;
    private String errorMessage;

    private String sourceFolderId;
    private String targetFolderId;
    private long totalCount;

    /**
     * Shows the dialog at once, so the task has to be built on the UI thread, before it is
     * started.
     */
    public MoveFileTask(Activity activity, Drive driveService, ArrayList files, String sourceFolderId, String targetFolderId, ResultCallback2 callback) {
        this.activity = activity;
        this.driveService = driveService;
        this.files = files;
        this.sourceFolderId = sourceFolderId;
        this.targetFolderId = targetFolderId;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);

        progressDialog.setMessage(this.activity.getString(R.string.move_job));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Only the first call sets cancelled, cancels without interrupting, and closes the dialog. The
     * loop checks the flag between items.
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
     * Gathers every page of non-trashed children of the target folder by feeding each next page
     * token back into the same request. Any failure returns null, which turns off the name check
     * below.
     */
    private List listTargetFolderFiles(String folderId) {
        String query = " trashed = false ";
        query += " and " + DriveHelper.shellQuote(targetFolderId) + " in parents";
        try {
            Drive.Files.List request = driveService.files().list();
            request.setQ(query);
            List<File> result = new ArrayList<File>();
            do {
                FileList fileList = request.execute();
                if (fileList.getFiles() != null) result.addAll(fileList.getFiles());
                request.setPageToken(fileList.getNextPageToken());
            } while (!TextUtils.isEmpty(request.getPageToken()));
            return result;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    /**
     * Exact, case-sensitive match on the name. A null list never matches.
     */
    private boolean containsFileName(List files, String name) {
        if (files != null) {
            for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
                File file = iterator.next();
                if (file.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds toParentId and removes fromParentId in one update, renaming only when itemName is not
     * null. A null metadata body leaves the name as it is.
     */
    private boolean moveFile(String fileId, String fromParentId, String toParentId, String itemName) {
        boolean moved = false;
        try {
            // Source and target equal returns false before errorMessage is filled, so the task
            // ends with no toast.
            if (fromParentId.equals(toParentId)) {
                return false;
            }
            File file = null;
            if (StringUtils.isNotNull(itemName)) {
                file = new File();
                file.setName(itemName);
            }
            file = driveService.files().update(fileId, file)
                    .setAddParents(toParentId)
                    .setRemoveParents(""+ fromParentId)
                    .setFields("id, parents")
                    .execute();

            if (file != null)
                moved = true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        // Runs on success too. The copy-failure text is shown only when the task returns false.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = this.activity.getString(R.string.msg_failed_to_copy);
        }
        return moved;
    }

    private void showToast(String txt) {
        ToastUtil.show(activity, txt, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (cancelled) return false;

            // Listed once, before any move, so names given during this run are not part of the
            // check.
            final List targetFiles = listTargetFolderFiles(targetFolderId);
            this.totalCount = files.size();
            publishProgress(0l, this.totalCount);

            for (int idx = 0; idx < this.totalCount && !cancelled; idx++) {
                FileEntry ent = (FileEntry) files.get(idx);
                String srcId = ent.id;
                String itemName = null;
                if (targetFiles != null) {
                    for (Iterator<File> iterator = targetFiles.iterator();
                         iterator.hasNext(); ) {
                        File file = iterator.next();
                        if (file.getName().equals(ent.name)) {
                            // name already taken in the target folder: append a counter
                            int cnt = 0;
                            String name = null;
                            String ext = null;
                            // The counter restarts from the existing name: with a.txt present, the
                            // item becomes a1.txt. If a1.txt also exists, it becomes a2.txt, and
                            // so on until containsFileName finds no match. A name without an
                            // extension just gets the number.
                            do {
                                String[] nameAry = FileUtil.splitNameAndExtension(file.getName());
                                name = nameAry[0];
                                ext = nameAry[1];
                                cnt++;
                                itemName = name + cnt;
                                if (StringUtils.isNotNull(ext)) itemName += "." + ext;
                            } while (containsFileName(targetFiles, itemName));
                        }
                    }
                }
                // Items moved before a failure stay in the target, and later items are not tried.
                if (!moveFile(srcId, this.sourceFolderId, this.targetFolderId, itemName))
                    return false;
                publishProgress((long) (idx + 1), this.totalCount);
            }

            publishProgress(this.totalCount, this.totalCount);
            if (cancelled) return false;
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }

            callback.run(false);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Skips updates for an empty list. 1 of 3 gives 33.3 + 0.5, truncated to 33.
        if (totalCount > 0) {
            int percent = (int) (((double) values[0] * 100 / values[1]) + 0.5);
            progressDialog.setProgress(percent);
        }
    }
}
