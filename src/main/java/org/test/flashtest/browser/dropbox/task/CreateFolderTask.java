/*
 * Creates a Dropbox entry at one path on a background thread, behind a spinner with a Cancel
 * button. With folderMode true it calls createFolder(); otherwise uploadPlaceholder() writes an
 * empty file at that path, replacing any file already there. Both helpers record failures in
 * errorMessage and return a flag that doInBackground turns into the task result. onPostExecute
 * dismisses the spinner, toasts the message on failure and passes true or false to the callback.
 * Cancelling sets a flag that is checked before and after the single request.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;
import prefs.StoragePaths;

public class CreateFolderTask extends CommonTask<Void, Long, Boolean> {

    private final String tag = "CreateFolderTask";

    private final ProgressDialog progressDialog;

    private Activity activity;

    private DbxClientV2 client;

    private String path;

    /**
     * True makes a real folder at path; false uploads an empty file there instead.
     */
    private boolean folderMode;

    private ResultCallback2 callback;

    /** 오류 메시지 */
    private String errorMessage;

    private long total;

    private boolean cancelled;

    public CreateFolderTask(Activity activity, DbxClientV2 client, String path, boolean folderMode, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.path = path;
        this.folderMode = folderMode;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.menu_item_createfolder));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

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
     * The upload reads from an InputStream, so a zero-length local file is created under
     * StoragePaths.dropboxDir and streamed to targetPath. The finally block deletes that local
     * file whether or not the upload worked.
     */
    private boolean uploadPlaceholder(String targetPath) {
        boolean ret = false;
        File tempFile = null;
        InputStream in = null;
        try {
            // Upload an empty temporary file to the target path.
            tempFile = new File(StoragePaths.dropboxDir + File.separator + "tempFile__" + System.currentTimeMillis());
            // The mkdirs result is not checked; if the directory is still missing, createNewFile
            // throws and the generic catch stores that message.
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            tempFile.createNewFile();

            in = new FileInputStream(tempFile);
            // OVERWRITE replaces any file already at targetPath instead of failing.
            FileMetadata metadata = client.files().uploadBuilder(targetPath).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            // The stream is closed here and again in finally; a second close of a FileInputStream
            // has no effect.
            in.close(); 
            if (metadata != null) {
                ret = true;
                LogUtil.d(tag, metadata.getPathLower());
            }
            // ret becomes true whenever the upload returns without throwing, even with null
            // metadata.
            ret = true;
        } catch (DbxException e) {
            LogUtil.e(e);
            // Every DbxException is reported with this fixed text instead of its own message.
            errorMessage = "This app wasn't authenticated properly.";
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            // Inserts path into the error_create_folder format string; skipped when cancelled or
            // when a message is already set.
            errorMessage = String.format(activity.getString(R.string.error_create_folder), path);
        }
        return ret;
    }
    
    private boolean createFolder(String targetPath) {
        boolean ret = false;
        try {
            // Returns true once the call returns without throwing; a Dropbox-side refusal arrives
            // as a DbxException and its message goes to errorMessage.
            FolderMetadata metadata = client.files().createFolder(targetPath);
            if (metadata != null) {
                LogUtil.d(tag, metadata.getPathLower());
            }
            ret = true;
        } catch (DbxException e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = String.format(activity.getString(R.string.error_create_folder), path);
        }
        return ret;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";

            if (cancelled) {
                return false;
            }

            // One request, so progress goes straight from 0 to 100 percent.
            total = 1;
            publishProgress(0L, total);
            if (folderMode) {
                if (!createFolder(path)) {
                    return false;
                }
            } else {
                if (!uploadPlaceholder(path)) {
                    return false;
                }
            }
            publishProgress(total, total);

            if (cancelled) {
                return false;
            }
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
        if (total > 0) {
            // Same rounding as the other tasks: with total 1, the only values posted are 0 and
            // 100.
            int percentage = (int) ((((double) values[0] * 100.) / values[1]) + 0.5);
            progressDialog.setProgress(percentage);
        }
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }
}
