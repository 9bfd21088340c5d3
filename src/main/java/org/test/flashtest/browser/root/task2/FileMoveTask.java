/*
 * Moves a set of files and directory trees into one target directory by running shell commands
 * through RootShellManager, with a two-bar progress dialog shown from construction onward.
 * moveFiles walks the sources and sends each one down one of two paths. Files go through moveFile,
 * which runs mv, then an ls check, then chown and chmod. Directories go through moveDirectory,
 * which lists the source with ls, recreates it with mkdir, recurses into each entry and finally
 * runs rmdir on the emptied source. Every step checks the shared volatile stopped flag, which
 * cancelMove on the UI thread and any failed command both set, so work halts at the next check
 * rather than in the middle of a command.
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

import java.io.File;
import java.util.ArrayList;

import rootfile.FileEntry;
import rootfile.FileInfo;
import rootfile.FileOwnership;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import command.Command;

import dialog.ResultCallback2;

/**
 * Moves files and directory trees into a target directory using root shell commands.
 */
@SuppressWarnings("rawtypes")
public class FileMoveTask extends CommonTask<Void, Long, Boolean> {

    private final String tag = "FileMoveTask";

    private Activity activity;
    private File[] sourceFiles; //source file path array
    private String targetDir; //target dir path

    /**
     * cancelled marks only a user cancel, so onPostExecute can skip the error toast; stopped is
     * the wider halt flag and is also set on any failure. Both are volatile because cancelMove
     * writes them on the UI thread while the worker reads them.
     */
    private volatile boolean cancelled = false;
    private volatile boolean stopped = false;
    /**
     * Set together with stopped whenever a shell step fails; onPostExecute then shows a generic
     * "Move Error" toast unless the user cancelled.
     */
    private boolean hasError = false;
    private String errorMessage = "";

    private ResultCallback2 callback;
    /**
     * Denominator of the job bar. It starts at the number of top-level sources and grows by each
     * listed directory's entry count as moveDirectory discovers them, so the job percentage can
     * drop while a tree is walked.
     */
    private long totalItems;
    private long processedItems;
    /**
     * Bytes of the current item counted as done. It stays 0 until moveFile finishes all its steps
     * and then equals currentFileBytes, so the file bar jumps from 0 to 100.
     */
    private long transferredBytes;
    private String currentFileName;
    private String jobLabel;
    private long currentFileBytes;
    /**
     * Shell id passed to RootShellManager.exec. listDirectory increments it after each listing, so
     * later commands run on a higher id than earlier ones.
     */
    private int shellId;
    private String currentPath = "";
    /**
     * Each visited path, prefixed by one dash per directory depth, in the order the paths were
     * visited.
     */
    private ArrayList pathLog; //storing path of transaction

    //progresDialog
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    private final Dialog progressDialog;

    /**
     * Builds and shows the progress dialog at once, so the task has to be constructed on the UI
     * thread.
     */
    public FileMoveTask(Activity activity, File[] sourceFiles, String targetDir, ResultCallback2 callback) {
        pathLog = new ArrayList();
        this.activity = activity;
        this.sourceFiles = sourceFiles;
        this.targetDir = targetDir;
        this.callback = callback;
        shellId = 0;
        currentPath = activity.getString(R.string.move_job);

        progressDialog = new Dialog(activity);
        progressDialog.setContentView(R.layout.cmd_progressbar_dialog);

        infoText1 = (TextView) progressDialog.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) progressDialog.findViewById(R.id.progress1);
        infoText2 = (TextView) progressDialog.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) progressDialog.findViewById(R.id.progress2);

        openButton = (Button) progressDialog.findViewById(R.id.openBtn);
        // The open button plays no part in a move, so it is hidden.
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) progressDialog.findViewById(R.id.cancelBtn);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // The cancel button and cancelling the dialog both route to cancelMove, whose stopping
        // work runs only on the first call.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelMove();
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelMove();
            }
        });
        progressDialog.setTitle(R.string.move_job);
        progressDialog.show();
    }

    /**
     * Moves every source file or directory into the target directory.
     */
    private boolean moveFiles() {
        boolean result = false;

        try {
            final StringBuilder sb = new StringBuilder();

            Command.escape(targetDir);

            int i = 0;
            jobLabel = "";
            int len = sourceFiles.length;
            // Only the top-level count is known here; moveDirectory adds nested entries as it
            // lists them.
            totalItems = sourceFiles.length;
            for (i = 0; i < len; i++) {
                if (stopped)
                    break;

                File fSource = sourceFiles[i];
                // Each source lands directly under targetDir with its own name, e.g. /sdcard/a
                // moved into /data/x becomes /data/x/a.
                File fileTarget = new File(targetDir);
                fileTarget = new File(fileTarget, fSource.getName());
                if (fSource.isDirectory()) {
                    // Directory moves are timed, and the elapsed whole seconds are logged.
                    long startTime = System.currentTimeMillis();
                    moveDirectory(fSource, fileTarget, 0);
                    long endTime = System.currentTimeMillis();
                    long usedTime = (endTime - startTime) / 1000;
                    LogUtil.d(tag, "used time: " + usedTime);
                } else {
                    moveFile(fSource, fileTarget, 0);
                }
                // A failure inside a nested move sets stopped, so the loop returns false instead
                // of going on to the next source.
                if (stopped)
                    return false;
            }

            if (stopped)
                return false;

            // Closing command on the same shell; its result is not checked, and showMessage
            // filters out its "Ended" output.
            execCommand("echo Ended", sb, 60 * 1000);
            result = true;

            // A cancel that arrives during the final command still makes this return false, even
            // though result is already true.
            return !stopped;
        } catch(Exception e) {
        	// Any exception is only logged, which leaves result false.
        	LogUtil.e(e);
        } 

        return result;
    }

    /**
     * Runs a command in the root shell and shows its output.
     */
    private boolean execCommand(String order, StringBuilder sb, int timeout) {
        return execCommandLogged(order, sb, timeout, true);
    }

    /**
     * Runs a command in the root shell, optionally showing its output.
     */
    private boolean execCommandLogged(String order, StringBuilder sb, int timeout, boolean showOrderBeforeResult) {
        boolean result = false;
        try {
            // Clears sb first, so callers such as moveFile can inspect it afterwards and see only
            // this command's output.
            if (sb.length() > 0)
                sb.delete(0, sb.length());
            result = RootShellManager.getInstance().exec(shellId, new String[]{order}, sb, timeout);
            // Output is toasted only when showOrderBeforeResult is true; the ls verification in
            // moveFile passes false, so the path it prints is not shown.
            if (sb.length() > 0 && showOrderBeforeResult) {
                showMessage(sb.toString());
            }
            LogUtil.d(tag, order + "--> " + sb.toString());
            return result;
        } catch (Exception e) {

        	LogUtil.e(e);

            // The exception message becomes errorMessage, which onPostExecute toasts when the move
            // fails.
            errorMessage = e.getMessage();
        }
        return false;
    }

    /**
     * Runs a listing command on the next shell id and collects the output lines.
     */
    private boolean listDirectory(String order, ArrayList output) {
        boolean result = false;
        try {
            // The list is cleared first and filled only when the command succeeds and prints
            // something, with one element per newline-separated line.
            output.clear();

            StringBuilder sb = new StringBuilder();
            // Post-increment: this listing runs on the current shellId, and every later command
            // uses the next id. The timeout here is two minutes.
            result = RootShellManager.getInstance().exec(shellId++, new String[]{order}, sb, 2 * 60 * 1000);
            if (result && sb.length() > 0) {
                String[] lines = sb.toString().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    output.add(lines[i]);
                }
            }
            LogUtil.d(tag, order + "--> " + sb.toString());

            return result;
        } catch (Exception e) {
        	LogUtil.e(e);
            errorMessage = e.getMessage();
        }

        return result;
    }

    /**
     * Creates the directory at the target, copies its owner and mode,
     * and moves its entries recursively.
     */
    private void moveDirectory(File fSource, File fileTarget, int depth) {
    	// Depth prefix for pathLog, e.g. depth 2 puts "--" before the path.
    	StringBuilder sb2 = new StringBuilder();
    	for (int i = 0; i < depth; i++) {
			sb2.append("-");
		}
		pathLog.add(sb2.toString() + fSource.getPath());
		
        StringBuilder sb = new StringBuilder();
        if (stopped)
            return;
        // A directory counts as one processed item. Setting currentFileBytes to 1 with
        // transferredBytes at 0 keeps the file bar at 0% for it.
        processedItems++;
        transferredBytes = 0;
        currentFileName = fSource.getName();
        currentFileBytes = 1;
        publishProgress(currentFileBytes, transferredBytes, totalItems, processedItems);

        final ArrayList<String> listResult = new ArrayList<String>();
        final ArrayList<File> listNext = new ArrayList<File>();
        String targetName = Command.escape(fileTarget.getName());

        String command;
        targetName = Command.escape(fileTarget.getPath());
        final String sourcePath = Command.escape(fSource.getPath());

        LogUtil.d(tag, sourcePath);

        currentPath = fSource.getPath();
        boolean result = listDirectory("ls -a -l " + sourcePath, listResult);
        // A failed listing stops the whole move with an error.
        if (!result) {
            hasError = true;
            stopped = true;
            return;
        }
        // An empty listing is only logged; the directory is still recreated and rmdir is still
        // attempted on it.
        if (listResult.size() == 0) {
            LogUtil.e(tag, "************************[check!!! -1]**********************");
        }
        if (stopped)
            return;
        // a symbolic link: list the directory it points to
        if (listResult.size() == 1 && listResult.get(0).startsWith("l")) {
            // A single line starting with 'l' means ls described a symbolic link itself. The text
            // after "-> " is taken as the link's destination and listed instead, e.g. "... data ->
            // /mnt/data" relists /mnt/data; without an arrow the same path is listed again.
            int index = listResult.get(0).indexOf("-> ");
            String oldName = "";
            if (index > -1) {
                oldName = Command.escape(listResult.get(0).substring(index + 3));
            } else {
                oldName = sourcePath;
            }
            listResult.clear();

            result = listDirectory("ls -a -l " + oldName, listResult);
            if (!result) {
                hasError = true;
                stopped = true;
                return;
            }
        }

        if (stopped)
            return;

        if (listResult.size() == 0) {
            LogUtil.e(tag, "************************[check!!! -2]**********************");
        }

        for (int i = 0; i < listResult.size(); i++) {
            if (stopped)
                return;

            if (listResult.get(i).length() > 0) {
                char c = listResult.get(i).charAt(0);
                // Only lines for directories ('d'), regular files ('-') and links ('l') are
                // parsed; any other line, such as a "total" header, is skipped.
                if (c == 'd' || c == '-' || c == 'l') {
                    FileEntry fileEntry = new FileEntry(listResult.get(i));
                    // Invalid parses and the "." and ".." entries that ls -a prints are dropped,
                    // so recursion never revisits the directory itself or its parent.
                    if (fileEntry.isValid() != true || ".".equals(fileEntry.getName())
                            || "..".equals(fileEntry.getName()) || TextUtils.isEmpty(fileEntry.getName()))
                        continue;

                    // FileInfo pairs the parent with the parsed entry, which later lets moveFile
                    // and moveDirectory copy owner and mode from it.
                    listNext.add(new FileInfo(fSource, fileEntry));
                }
            }
        }

        if (stopped)
            return;

        // The target directory is made before any child is moved into a path inside it.
        command = "mkdir " + targetName;
        result = execCommand(command, sb, 0);
        if (!result) {
            hasError = true;
            stopped = true;
            return;
        }

        if (stopped)
            return;

        FileEntry fSourceEntry = null;
        // Owner and mode are copied only when the source is a FileInfo carrying a parsed ls entry.
        // That holds for every nested entry built above; top-level sources get it only if the
        // caller passed FileInfo objects.
        if (fSource instanceof FileInfo) {
            fSourceEntry = ((FileInfo) fSource).getEntry();
        }

        //change owner
        if (fSourceEntry != null) {
            // FileOwnership parses the entry's attribute text; its owner/group string and its mode
            // string become the chown and chmod arguments.
            FileOwnership fo = new FileOwnership(fSourceEntry.getAttributes().getText());
            command = "chown " + fo.getOwnerGroup().append(" ").append(targetName).toString();
            result = execCommand(command, sb, 0);
            if (!result) {
                hasError = true;
                stopped = true;
                return;
            }
            command = "chmod " + fo.toModeString(fo).append(" ").append(targetName).toString();

            result = execCommand(command, sb, 0);
            if (!result) {
                hasError = true;
                stopped = true;
                return;
            }
        }

        if (stopped)
            return;

        // Grows the job total by the children just listed.
        totalItems += listNext.size();

        for (int i = 0; i < listNext.size(); i++) {
            if (stopped)
                return;

            File f = listNext.get(i);
            // Each child's target path is built from the absolute target directory plus the entry
            // name.
            File targetFile = new File(fileTarget.getAbsolutePath() + File.separator + f.getName());
            // Files keep the parent's depth in pathLog while subdirectories get depth + 1; an
            // entry that passes neither check is skipped.
            if (f.isFile()) {
                moveFile(f, targetFile, depth);
            } else if (f.isDirectory()) {
                moveDirectory(f, targetFile, depth + 1);
            }
        }
        // every entry has left the folder: it goes too, as mv takes a file
        if (!stopped) execCommand("rmdir " + sourcePath, sb, 0);
        listResult.clear();
        listNext.clear();
        // Republishes after the subtree, so the job bar reflects the enlarged totalItems.
        publishProgress(currentFileBytes, transferredBytes, totalItems, processedItems);
        return;
    }

    /**
     * Moves a single file with mv, checks that it arrived and copies its owner and mode.
     */
    private void moveFile(File fSource, File fileTarget, int depth) {
    	StringBuilder sb2 = new StringBuilder();
    	for (int i = 0; i < depth; i++) {
			sb2.append("-");
		}
		pathLog.add(sb2.toString() + fSource.getPath());
		
        StringBuilder sb = new StringBuilder();
        if (stopped)
            return;
        String command;

        // The file is counted as processed before mv runs, so the job bar advances even if the
        // move then fails.
        processedItems++;
        transferredBytes = 0;
        currentFileName = fSource.getName();
        // The source's size is the file-bar denominator; a size of 0 makes onProgressUpdate show
        // 0%.
        currentFileBytes = fSource.length();
        publishProgress(currentFileBytes, transferredBytes, totalItems, processedItems);

        String targetName = Command.escape(fileTarget.getName());
        targetName = Command.escape(fileTarget.getPath());
        String sourceName = Command.escape(fSource.getPath());

        LogUtil.d(tag, "->" + sourceName);

        FileEntry fSourceEntry = null;
        if (fSource instanceof FileInfo) {
            fSourceEntry = ((FileInfo) fSource).getEntry();
        }

        currentPath = fSource.getPath();

        //move
        command = "mv " + sourceName + " " + targetName;
        // mv runs with a 10-second timeout; a false result stops the move with an error.
        boolean result = execCommand(command, sb, 10000);
        if (!result) {
            stopped = true;
            hasError = true;
            return;
        }

        // Output containing "Read-only file system" is treated as a failure even when exec
        // returned true.
        if (sb.length() > 0 && (sb.indexOf("Read-only file system") >= 0)) {
            stopped = true;
            hasError = true;
            return;
        }

        //check if target file exists
        result = execCommandLogged("ls " + targetName, sb, 0, false);
        if (!result) {
            stopped = true;
            hasError = true;
            return;
        }
        // The arrival check passes only when ls printed exactly the unescaped target path, e.g.
        // "/data/x/a.txt" for that target. Empty or any other output stops the move with an error.
        if (sb.length() == 0 || !fileTarget.getPath().equals(sb.toString())) {
            stopped = true;
            hasError = true;
            return;
        }

        //change owner
        if (stopped) {
            return;
        }

        // This is the same owner and mode copy as in moveDirectory, with an extra stop check
        // between chown and chmod.
        if (fSourceEntry != null) {

            FileOwnership fo = new FileOwnership(fSourceEntry.getAttributes().getText());
            command = "chown " + fo.getOwnerGroup().append(" ").append(targetName).toString();
            result = execCommand(command, sb, 0);
            if (!result) {
                stopped = true;
                hasError = true;
                return;
            }
            if (stopped) {
                return;
            }
            command = "chmod " + fo.toModeString(fo).append(" ").append(targetName).toString();

            result = execCommand(command, sb, 0);
            if (!result) {
                hasError = true;
                stopped = true;
                return;
            }
        }

        if (stopped) {
            return;
        }

        // Only once mv, the check and the ownership steps have all succeeded does the file count
        // as fully transferred, which moves its bar to 100%.
        transferredBytes = currentFileBytes;
        publishProgress(currentFileBytes, transferredBytes, totalItems, processedItems);
    }

    /**
     * toast a message
     * @param msg
     */
    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    /**
     * show a message
     * @param msg
     */
    private void showMessage(String msg) {
        // Empty output and the "Ended" marker from moveFiles are not shown, and nothing is posted
        // once the activity is finishing.
        if (activity.isFinishing() || TextUtils.isEmpty(msg) || "Ended".equals(msg)) {
            return;
        }
        LogUtil.d(msg);

        final String message = msg;
        // showMessage is called from the worker, so the toast is posted to the UI thread. The
        // finishing check is repeated there, because the activity may have started finishing in
        // the meantime.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing())
                    return;
                ToastUtil.show(activity, message, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * cancel move
     */
    public void cancelMove() {
        // cancelled is set on every call so that onPostExecute suppresses the error toast. The
        // rest runs only while stopped is still false, so after a failure only cancelled changes.
        this.cancelled = true;
        if (!stopped) {
            stopped = true;

            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * background process
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = moveFiles();
        return result;
    }

    /**
     * Dismisses the dialog first, then toasts "Move Error" for failures that were not user
     * cancels. When the result is false and an exception message was recorded, that message is
     * toasted too.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        if (!cancelled) {
            if (hasError) {
                ToastUtil.show(activity, "Move Error", Toast.LENGTH_SHORT);
            }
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

    /**
     * update fileProgress as proportion of currentProgress to current file size
     * update job progress as proportion of processed files to total files
     * @param values
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        // values are currentFileBytes, transferredBytes, totalItems and processedItems, in that
        // order. For the file bar, 512 of 2048 bytes gives 25 and the text "name (25)%"; a size of
        // zero shows 0.
        int progress = 0;
        String info = "";
        if (values[0] >= 0) {
            if (values[0] > 0)
                progress = (int) (1.0D * values[1] / values[0] * 100);
            else
                progress = 0;
            progressBar1.setProgress(progress);
            info = String.format("%s (%d)%%", currentFileName, progress);
        }
        infoText1.setText(info);

        progress = 0;
        info = "";
        if (values[2] >= 0) {

            // Job bar: 3 processed of 8 total gives (int) 37.5 = 37 and the count text "(3/8)"
            // after jobLabel.
            if (values[2] > 0)
                progress = (int) (1.0D * values[3] / values[2] * 100);

            progressBar2.setProgress(progress);
            info = String.format("%s (%d/%d)", jobLabel, values[3], values[2]);
        }
        infoText2.setText(info);
    }

}
