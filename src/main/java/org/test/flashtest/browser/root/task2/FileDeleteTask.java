/*
 * Deletes a list of files and directories by running "rm -r" for each through the RootShellManager
 * singleton, while a dialog shows per-item and overall progress. The constructor builds and shows
 * the dialog. doInBackground runs doDelete, which calls deleteFile for each target in order and
 * stops once the aborted flag is set. onPostExecute closes the dialog, shows any error and reports
 * true or false to the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import shell.RootShellManager;

import dialog.ResultCallback2;

import java.io.File;
import java.util.ArrayList;

import command.Command;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class FileDeleteTask extends CommonTask<Void, Long, Boolean>
{
    private final String logTag = "FileDeleteTask";
    // dialog
    private final Dialog dialog;
    private Activity activity;
    private File[] targetFiles;
    private String totalLabel; // progress dialog total label
    private String currentName; // progress dialog current label
    
    /**
     * For each item these go from 0 of 1 to 1 of 1, so the first bar jumps from 0% to 100% once
     * the item is removed.
     */
    private long currentDone;
    private long doneBytes;
    /**
     * Equals the number of targets; nothing is listed, so unlike a copy this total never grows.
     */
    private long totalItems; // progress dialog total label
    private long doneItems;
    private ResultCallback2 callback;
    private int commandCount;
    private boolean cancelled = false;
    /**
     * Set by cancelTask or by a failed command; doDelete and deleteFile check it between steps.
     */
    private boolean aborted = false;
    private boolean failed = false;
    private String errorMessage = "";
    
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    
    private ArrayList outputLines = new ArrayList();
    
    /**
     * Shows the dialog straight away with both bars on a 0..100 scale. The cancel button and a
     * dialog cancel both call cancelTask.
     */
    public FileDeleteTask(Activity activity, File[] targetFiles, ResultCallback2 callback) {
        this.activity = activity;
        this.targetFiles = targetFiles;
        this.callback = callback;
        this.commandCount = 0;
        
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.cmd_progressbar_dialog);
        infoText1 = (TextView)dialog.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar)dialog.findViewById(R.id.progress1);
        infoText2 = (TextView)dialog.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar)dialog.findViewById(R.id.progress2);
        openButton = (Button)dialog.findViewById(R.id.openBtn);
        openButton.setVisibility(View.GONE);
        cancelButton = (Button)dialog.findViewById(R.id.cancelBtn);
        progressBar1.setMax(100);
        progressBar2.setMax(100);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                cancelTask();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTask();
            }
        });
        dialog.setTitle(R.string.delete_job);
        dialog.show();
    }
    
    /**
     * Returns true only if every target was removed without an abort and the final "echo Ended"
     * command succeeds; an exception is logged and gives false.
     */
    private boolean doDelete() {
        StringBuilder sb = new StringBuilder();
        try {
            final int sourceFileCount = this.targetFiles.length;
            
            totalItems = sourceFileCount;
            totalLabel = "";
            
            for (int i = 0; i < sourceFileCount; i++) {
                if (aborted) break;
                File sFile = this.targetFiles[i];
                deleteFile(sFile);
                if (aborted) {
                    return false;
                }
            }
            
            if (aborted) {
                return false;
            }
            
            final String command = "echo Ended";
            return runCommand(command, sb, 60000) && !aborted;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }
    
    /**
     * Clears sb, runs the command, shows any output as a toast and returns exec's result; an
     * exception stores its message in errorMessage and returns false.
     */
    private boolean runCommand(String command, StringBuilder sb, int waitingTime) {
        try {
            if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }
            
            final boolean result = RootShellManager.getInstance().exec(commandCount, new String[]{command}, sb, waitingTime);
            
            if (sb.length() > 0) {
                showOutputToast(sb.toString());
            }
            
            LogUtil.d(logTag, command + "--> " + sb.toString());
            
            return result;
        } catch (Exception e) {
            LogUtil.e(e);
            this.errorMessage = e.getMessage();
            return false;
        }
    }
    
    // file delete
    private void deleteFile(File src) {
        // Each call counts one item whether it is a file or a whole directory tree, since rm -r
        // removes the tree in one command.
        StringBuilder sb;
        
        if (aborted) {
            return;
        }
        
        sb = new StringBuilder();
        
        doneItems++;
        currentDone = 0;
        currentName = src.getName();
        doneBytes = 1;
        publishProgress(doneBytes, currentDone, totalItems, doneItems);
        
        final String sPath = Command.escape(src.getPath());
        LogUtil.d(logTag, "->" + sPath);

        // The escaped path keeps names with spaces or shell characters as a single argument.
        String cmd = "rm -r  " + sPath;
        if (!runCommand(cmd, sb, 120000)) {
            aborted = true;
            failed = true;
            return;
        }
        
        // A read-only file system can be reported only in the output while exec still succeeds, so
        // it is checked here and stops all remaining deletes.
        if (sb.length() > 0) {
            if (sb.indexOf("Read-only file system") >= 0) {
                aborted = true;
                failed = true;
                return;
            }
        }
        
        if (aborted) {
            return;
        }
        
        // Marks the item as done only after the command succeeded and no cancel arrived.
        currentDone = doneBytes;
        publishProgress(doneBytes, currentDone, totalItems, doneItems);
    }
    
    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }
    
    /**
     * Posts the command output to the UI thread as a short toast, skipping empty output, the
     * "Ended" marker and "Unable to chmod" lines, and doing nothing once the activity is
     * finishing.
     */
    private void showOutputToast(final String line) {
        if (activity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(line) || "Ended".equals(line) || line.startsWith("Unable to chmod")) {
            return;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                ToastUtil.show(activity, line, Toast.LENGTH_SHORT);
            }
        });
    }
    
    /**
     * The first call aborts, cancels the task and closes the dialog; later calls only set
     * cancelled. A running rm finishes before the loop sees the flag.
     */
    public void cancelTask() {
        this.cancelled = true;
        if (!aborted) {
            aborted = true;
            cancel(false);
            dialog.dismiss();
        }
    }
    
    @Override
    protected Boolean doInBackground(Void ... params) {
        return doDelete();
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // Dismisses only a dialog that is still showing; any exception from dismissing is logged
        // so the callback still runs.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // The error toast appears only when a command failed and the user did not cancel.
        if (!cancelled && failed) {
            ToastUtil.show(activity, "Copy Error", Toast.LENGTH_SHORT);
        }
        if (result) {
            if (this.callback != null) {
                this.callback.run(Boolean.TRUE);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (this.callback != null) {
                this.callback.run(Boolean.FALSE);
            }
        }
    }
    
    /**
     * Same layout as prog in publishProgress: item size, item done, total items, done items. For
     * example, 2 of 8 targets shows 25 on the second bar.
     */
    @Override
    protected void onProgressUpdate(Long ... prog) {
        String infotext1 = "";
        // Zero guards keep each percentage at 0 instead of dividing by zero.
        if (prog[0] >= 0) {
            double percent1 = 0.0;
            if (prog[0] > 0) {
                percent1 = (double)prog[1] / (double)prog[0] * 100;
            }
            final int progress1 = (int)percent1;
            progressBar1.setProgress(progress1);
            
            infotext1 = String.format("%s (%d)%%", currentName, progress1);
        }
        infoText1.setText(infotext1);
        
        String infotext2 = "";
        if (prog[2] >= 0) {
            double percent2 = 0.0;
            if (prog[2] > 0) {
                percent2 = (double)prog[3] / (double)prog[2] * 100;
            }
            final int progress2 = (int)percent2;
            progressBar2.setProgress(progress2);
            
            infotext2 = String.format("%s (%d/%d)", totalLabel, prog[3], prog[2]);
        }
        infoText2.setText(infotext2);
    }
}
