/*
 * Saves edited content over a file through root shell commands while a horizontal progress dialog
 * with a cancel button is shown. doInBackground derives a ".bak" name beside the target, removes
 * any existing backup, moves the current file to that name and then writes the new content with
 * cat redirected into the original path. If the user cancels after the backup step or the cat
 * fails, the backup is moved back to the original path. onPostExecute reports success or failure,
 * together with lastOutput, to the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import shell.RootShellManager;

import java.io.File;

import command.Command;

import rootfile.GridItem;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.BiCallback;

@SuppressWarnings("rawtypes")
public class FileSaveTask extends CommonTask<Void, Long, Boolean> {

    private final String tag = "FileSaveTask";

    private Activity activity;
    private File file; //file with the new content
    private GridItem fileInfo; //target file

    private int shellId;
    /**
     * Five progress units; the steps publish 0, 1, 2 and then 5, so the bar reads 0, 20, 40 and
     * 100 percent.
     */
    private int progressMax;
    private boolean cancelled = false;
    private String errorMessage;

    private BiCallback callback;
    /**
     * Holds the text of the last command run, copied from order, which onPostExecute hands to the
     * callback.
     */
    private String lastOutput;

    private final ProgressDialog progressDialog;

    /**
     * Shows the dialog immediately, so construction has to happen on the UI thread. The dialog is
     * not cancelable, which leaves its cancel button as the only way to stop the save.
     */
    public FileSaveTask(Activity activity, String text, GridItem fileInfo, File file, BiCallback callback) {
        this.activity = activity;
        this.callback = callback;
        shellId = 0;
        progressMax = 1 + 4;
        lastOutput = "";
        this.fileInfo = fileInfo;
        this.file = file;

        //show progress dialog
        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(text);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                cancelSave();
            }
        });
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * cancel save
     */
    private void cancelSave() {
        // The cancel message is set on every press; the flag, the task cancel and the dismiss
        // happen only once.
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Runs a command in the root shell without a timeout.
     */
    private boolean execCommand(String order, StringBuilder sb) {
        return execCommandLogged(order, sb, 0);
    }

    /**
     * process command and log order
     * @param order
     * @param sb
     * @param timeout
     * @return
     */
    private boolean execCommandLogged(String order, StringBuilder sb, int timeout) {
        boolean result = false;
        try {
            // sb is cleared first, so callers that test its length see only this command's output.
            // Every command runs on shell id 0.
            if (sb.length() > 0)
                sb.delete(0, sb.length());
            result = RootShellManager.getInstance().exec(shellId, new String[]{order}, sb, timeout);
            lastOutput = order.toString();

            LogUtil.d(tag, order + "--> " + lastOutput);

            return result;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        return false;
    }

    /**
     * toast a message
     * @param msg
     */
    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    /**
     * save as
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean result = false;
        try {
            errorMessage = "";
            if (cancelled) {
                return false;
            }

            if (!cancelled) {
                // A missing source file ends the save with false and no message.
                if (!file.exists()) {
                    return result;
                }
                publishProgress(0L, (long) progressMax);

                StringBuilder sb = new StringBuilder();
                String name = fileInfo.getDisplayName();
                // The backup name keeps everything up to the last dot and replaces the extension.
                // "notes.txt" gives "notes.bak", "archive.tar.gz" gives "archive.tar.bak", and
                // "notes" or "notes." gives "notes.bak"; ".profile" gives ".bak".
                int pos = name.lastIndexOf('.');
                String backupName;
                if (pos >= 0 && pos < name.length() - 1) {
                    backupName = name.substring(0, pos + 1) + "bak";
                } else {
                    if (!name.endsWith(".")) {
                        name += ".";
                    }
                    backupName = name + "bak";
                }

                publishProgress(1L, (long) progressMax);

                if (cancelled) {
                    return false;
                }

                // The backup lives in the same directory as the target.
                String targetName = fileInfo.getParentPath();
                if (!targetName.endsWith("/")) {
                    targetName += "/";
                }
                targetName += backupName;
                String order = "ls " + Command.escape(targetName);

                result = execCommand(order, sb);
                if (!result) {
                    return false;
                }

                // ls printing the backup path back, compared ignoring case, means an earlier
                // backup exists; it is removed with rm -r before the move.
                if (sb.length() > 0 && sb.toString().equalsIgnoreCase(targetName)) {
                    order = "rm -r " + Command.escape(targetName);
                    result = execCommand(order, sb);
                    if (!result) {
                        return false;
                    }
                }

                if (cancelled) {
                    return false;
                }
                publishProgress(2L, (long) progressMax);

                //back up the current file
                order = "mv " + Command.escape(fileInfo.getPath()) + " " + Command.escape(targetName);
                // After this mv the original path no longer holds the file, so each later cancel
                // or write failure moves the backup back first.
                result = execCommand(order, sb);
                if (!result) {
                    return false;
                }

                // Any mv output is shown as a long toast.
                if (sb.length() > 0)
                    ToastUtil.show(activity, sb.toString(), Toast.LENGTH_LONG);


                if (cancelled) {
                    // A cancel after the backup restores the original before giving up; the
                    // restore's own result is not checked.
                    execCommand("mv " + Command.escape(targetName) + " " + Command.escape(fileInfo.getPath()), sb);
                    return false;
                }
                //save new
                order = "cat " + Command.escape(file.getAbsolutePath()) + "  > " + Command.escape(fileInfo.getPath());

                // cat copies the new file's bytes into the original path with a 30-second timeout;
                // if it fails, the backup is renamed back.
                result = execCommandLogged(order, sb, 30 * 1000);
                if (!result) {
                    execCommand("mv " + Command.escape(targetName) + " " + Command.escape(fileInfo.getPath()), sb);
                    return false;
                }
                if (sb.length() > 0)
                    ToastUtil.show(activity, sb.toString(), Toast.LENGTH_LONG);

                // Jumps the bar to 5 of 5, which is 100%.
                publishProgress((long) progressMax, (long) progressMax);
            }

            // A cancel during the cat still returns false, although the new content has been
            // written and the backup is kept.
            if (cancelled) {
                return false;
            }
            return true;

        } catch (Exception e) {
            // Exceptions leave errorMessage set for the toast in onPostExecute.
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }

        return false;
    }

    /**
     * On failure a non-empty errorMessage, either an exception message or the cancel text, is
     * toasted before the callback receives false.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        if (result) {
            if (callback != null) {
                callback.onResult(true, lastOutput);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (callback != null) {
                callback.onResult(false, lastOutput);
            }
        }
    }

    /**
     * update progress
     * @param values
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        // Rounds to the nearest percent and caps at 100, e.g. 2 of 3 gives 66.67 + 0.5 and so 67.
        int progress = (int) (100.0D * values[0] / values[1] + 0.5);
        if (progress > 100) {
            progress = 100;
        }
        progressDialog.setProgress(progress);
    }

}
