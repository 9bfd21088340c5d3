/*
 * Copies a list of files and directories into a target directory by sending shell commands through
 * the RootShellManager singleton, while a dialog shows per-item and overall progress. The
 * constructor builds and shows the dialog. doInBackground then runs doCopy, which walks each
 * source: it lists directories with "ls -a -l", recreates them with mkdir, and copies files with
 * cat, recursing into subdirectories. Entries found by listing get chown and chmod from their
 * listed attributes. The shared aborted flag is checked between steps, so a user cancel or a
 * failed command stops the walk. onPostExecute closes the dialog and reports the result to the
 * callback.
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
import java.util.Iterator;

import command.Command;
import rootfile.FileEntry;
import rootfile.FileInfo;
import rootfile.FileOwnership;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class FileCopyTask extends CommonTask<Void, Long, Boolean>
{
   
    private final String logTag = "FileCopyTask";
    // dialog
    private final Dialog dialog;
    private Activity activity;
    private File[] sourceFiles;
    private String targetDir;
    private String totalLabel; // progress dialog total label
    private String currentName; // progress dialog current label
    
    /**
     * Size of the current item and how much of it is done; these feed the first progress bar as
     * prog[0] and prog[1].
     */
    private long currentBytes;
    private long doneBytes;
    /**
     * Starts at the number of top-level sources and grows as each directory listing adds its
     * children, so the overall total can rise during the run.
     */
    private long totalItems; // progress dialog total label
    private long doneItems;
    private ResultCallback2 callback;
    /**
     * Passed to every exec call; only runCommandLines increments it.
     */
    private int commandCount;
    /**
     * Set only by cancelTask, so onPostExecute can tell a user cancel from a failure and skip the
     * error toast.
     */
    private boolean cancelled = false;
    /**
     * Read by the worker between steps and written by cancelTask from the dialog listeners; once
     * true, every copy method returns at its next check.
     */
    private volatile boolean aborted = false;
    /**
     * Set together with aborted whenever a shell command fails, which later triggers the "Copy
     * Error" toast.
     */
    private boolean failed = false;
    /**
     * Filled only from an exception message in runCommand or runCommandLines, and shown as a long
     * toast when the task ends with false.
     */
    private String errorMessage = "";
    
    /**
     * Holds the copy-job label until the walk starts, then the path of the item being worked on.
     */
    private String currentPath = "";
    
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    
    /**
     * Gets one line per visited item: the source path prefixed by one dash per depth level.
     */
    private ArrayList outputLines = new ArrayList();
    
    /**
     * Builds the progress dialog and shows it at once, so the task must be created where UI calls
     * are allowed; both bars use a 0..100 scale.
     */
    public FileCopyTask(Activity activity, File[] targetFiles, String targetDir, ResultCallback2 callback) {
        this.activity = activity;
        this.sourceFiles = targetFiles;
        this.targetDir = targetDir;
        this.callback = callback;
        this.commandCount = 0;
        
        currentPath = activity.getString(R.string.copy_job);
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
        // The cancel button and a dialog cancel, such as the back key, both go through cancelTask.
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
        dialog.setTitle(R.string.copy_job);
        dialog.show();
    }
    
    /**
     * Copies each top-level source into targetDir under its own name. Returns true only if no step
     * aborted and the final shell command succeeds; any exception is logged and gives false.
     */
    private boolean doCopy() {
        StringBuilder sb = new StringBuilder();
        try {
            Command.escape(targetDir);
            final int sourceFileCount = this.sourceFiles.length;
            
            totalItems = sourceFileCount;
            totalLabel = "";
            
            for (int i = 0; i < sourceFileCount; i++) {
                if (aborted) break;
                
                File sFile = this.sourceFiles[i];
                File tDir = new File(targetDir);
                // For example, a source "/data/a/cfg" with targetDir "/sdcard/bak" gives the
                // target "/sdcard/bak/cfg".
                File tFile = new File(targetDir, sFile.getName());
                
                if (sFile.isDirectory()) {
                    long ts = System.currentTimeMillis();
                    copyDirectory(sFile, tFile, 0);
                    LogUtil.d(logTag, "used time: " + ((System.currentTimeMillis() - ts) / 1000));
                } else {
                    copyFile(sFile, tFile, 0);
                }
                
                // A failure deep in a recursive copy only sets aborted, so it is checked here to
                // stop before the next top-level source.
                if (aborted) {
                    return false;
                }
            }
            
            if (aborted) {
                return false;
            }
            
            // A last round trip through the shell; its output "Ended" is filtered out of the
            // toasts by showOutputToast.
            final String command = "echo Ended";
            return runCommand(command, sb, 60000) && !aborted;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }
    
    /**
     * Runs one command and leaves its output in sb, which callers then inspect. It clears sb first
     * so that reusing one builder never mixes outputs. Any output is shown as a toast. An
     * exception records errorMessage and gives false.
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
    
    /**
     * Runs one command and splits its output on newlines into lines. The list is cleared first and
     * stays empty when exec reports failure. Returns exec's result, or false on an exception.
     */
    private boolean runCommandLines(String command, ArrayList lines) {
        boolean result = false;
        try {
            lines.clear();
            
            StringBuilder sb = new StringBuilder();
            result = RootShellManager.getInstance().exec(commandCount++, new String[]{command}, sb, 120000);
            if (result) {
                if (sb.length() > 0) {
                    String s_lines[] = sb.toString().split("\n");
                    for (int i = 0; i < s_lines.length; i++) {
                        lines.add(s_lines[i]);
                    }
                }
            }
            LogUtil.d(logTag, command + "--> " + sb.toString());
        } catch (Exception e) {
            LogUtil.e(e);
            this.errorMessage = e.getMessage();
        }
        return result;
    }
    
    /**
     * Directory copy
     * 
     * @param src File
     * @param dest File
     * @param depth nesting level of the source directory
     */
    private void copyDirectory(File src, File dest, int depth) {
        // The dash prefix marks the nesting level, for example depth 2 gives "--/path" in
        // outputLines.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("-");
        }
        outputLines.add(sb.toString() + src.getPath());
        
        sb = new StringBuilder();
        
        if (aborted) {
            return;
        }
        
        // A directory counts as one item; currentBytes 1 with doneBytes 0 makes the first bar show
        // 0% for it.
        doneItems++;
        currentBytes = 1;
        doneBytes = 0;
        currentName = src.getName();
        publishProgress(currentBytes, doneBytes, totalItems, doneItems);
        
        final ArrayList<File> subFileList = new ArrayList<File>();
        final ArrayList tmpCommands = new ArrayList();
        
        Command.escape(dest.getName());
        final String dPath = Command.escape(dest.getPath());
        String sPath = Command.escape(src.getPath());
        LogUtil.d(logTag, sPath);
        
        // The listing of the source directory fills tmpCommands with one "ls -l" line per entry.
        currentPath = src.getPath();
        //source directory
        if (!runCommandLines("ls -a -l " + sPath, tmpCommands)) {
            failed = true;
            aborted = true;
            return;
        }
        
        if (tmpCommands.size() == 0) {
            LogUtil.e(logTag, "************************[check!!! -1]**********************");
        }
        
        if (aborted) {
            return;
        }
        
        // A single line that starts with "l" means the path is a symbolic link, so ls listed the
        // link itself. The text after "-> " is listed instead; without an arrow the same path is
        // listed again.
        if (tmpCommands.size() == 1 && ((String)tmpCommands.get(0)).startsWith("l")) {
            int p = ((String)tmpCommands.get(0)).indexOf("-> ");
            String sl;
            if (p > -1) {
                sl = Command.escape(((String)tmpCommands.get(0)).substring(p + 3));// list the target of the symbolic link
            } else {
                sl = sPath;
            }
            tmpCommands.clear();
            if (!runCommandLines("ls -a -l " + sl, tmpCommands)) {
                failed = true;
                aborted = true;
                return;
            }
        }
        
        if (aborted) {
            return;
        }
        
        if (tmpCommands.size() == 0) {
            LogUtil.e(logTag, "************************[check!!! -2]**********************");
        }
        
        for (int i = 0; i < tmpCommands.size(); i++) {
            if (aborted) {
                return;
            }
            
            if (((String)tmpCommands.get(i)).length() <= 0) {
                continue;
            }
            
            // Only lines for directories, plain files and links are parsed; other lines, such as a
            // "total" line, are skipped.
            if (((String)tmpCommands.get(i)).charAt(0) == 'd' || ((String)tmpCommands.get(i)).charAt(0) == '-'
                    || ((String)tmpCommands.get(i)).charAt(0) == 'l') {
                FileEntry fEntry = new FileEntry(((String)tmpCommands.get(i)));
                // "." and ".." come from the -a flag and would make the recursion loop on itself,
                // so they are dropped along with unnamed or invalid entries.
                if (fEntry.isValid() && !".".equals(fEntry.getName()) && !"..".equals(fEntry.getName())
                        && !TextUtils.isEmpty(fEntry.getName())) {
                    subFileList.add(new FileInfo(src, fEntry));
                }
            }
        }
        
        // The destination directory is created before its children are copied into it; a failed
        // mkdir aborts the whole copy.
        if (aborted) {
            return;
        }
        
        //create root directory to destination
        if (!runCommand("mkdir " + dPath, sb, 0)) {
            failed = true;
            aborted = true;
            return;
        }
        
        if (aborted) {
            return;
        }
        
        FileEntry fEntry = null;
        // Only a FileInfo carries a parsed listing entry, so top-level sources passed in as plain
        // File objects get no chown or chmod.
        if (src instanceof FileInfo) {
            fEntry = ((FileInfo)src).getEntry();
        }
        
        String cmd;
        if (fEntry != null) {
            // Ownership and mode are rebuilt from the listed attribute text and applied to the new
            // directory.
            FileOwnership fo = new FileOwnership(fEntry.getAttributes().getText());
            //chown (nowner:ngroup)
            cmd = "chown " + fo.getOwnerGroup().append(" ").append(dPath).toString();
            if (!runCommand(cmd, sb, 0)) {
                failed = true;
                aborted = true;
                return;
            }
            
            //chmod (nmod)
            cmd = "chmod " + fo.toModeString(fo).append(" ").append(dPath).toString();
            if (!runCommand(cmd, sb, 0)) {
                failed = true;
                aborted = true;
                return;
            }
        }
        
        if (aborted) {
            return;
        }
        
        // Children are added to the total only once they are known; for example, 2 top-level items
        // plus a listing of 5 gives a total of 7.
        totalItems += subFileList.size();
        
        Iterator<File> iterator = subFileList.iterator();
        while (iterator.hasNext()) {
            if (aborted) {
                return;
            }
            File file = iterator.next();
            // Children are dispatched by isFile and isDirectory; an entry that reports neither is
            // not copied. Files keep the parent's depth and subdirectories go one deeper.
            File dFile = new File(dest.getAbsolutePath() + File.separator + file.getName());
            if (file.isFile()) {
                copyFile(file, dFile, depth);
            } else if (file.isDirectory()) {
                copyDirectory(file, dFile, depth + 1); //recursion
            }
        }
        
        subFileList.clear();
        tmpCommands.clear();
                
        // Refreshes the counters after the children are done, so the overall bar includes the
        // newly added total.
        publishProgress(currentBytes, doneBytes, totalItems, doneItems);
    }
    
    /**
     * Copies one file by redirecting cat output into the destination, then sets owner and mode
     * when the source came from a listing. The first bar goes from 0% to 100% only when every step
     * succeeds.
     */
    private void copyFile(File src, File dest, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("-");
        }
        outputLines.add(sb.toString() + src.getPath());
        
        if (aborted) {
            return;
        }
        
        sb = new StringBuilder();
        
        doneItems++;
        doneBytes = 0;
        currentName = src.getName();
        // For example, a 4096-byte file publishes 4096/0, giving 0%, and later 4096/4096, giving
        // 100%.
        currentBytes = src.length();
        publishProgress(currentBytes, doneBytes, totalItems, doneItems);
        
        Command.escape(dest.getName());
        final String dPath = Command.escape(dest.getPath());
        final String sPath = Command.escape(src.getPath());
        LogUtil.d(logTag, "->" + sPath);
        
        FileEntry fEntry = null;
        if (src instanceof FileInfo) {
            fEntry = ((FileInfo)src).getEntry();
        }
        
        String cmd;
        currentPath = src.getPath();
        
        // A successful exec can still carry an error message in its output, so the output is
        // checked below.
        cmd = "cat " + sPath + "  > " + dPath;
        if (!runCommand(cmd, sb, 120000)) {
            aborted = true;
            failed = true;
            return;
        }
        
        // A read-only destination shows up only in the command output, and it stops the whole
        // copy.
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
        
        // The same chown then chmod order as for directories; each failure aborts the copy.
        if (fEntry != null) {
            FileOwnership fo = new FileOwnership(fEntry.getAttributes().getText());
            //chown (nowner:ngroup)
            cmd = "chown " + fo.getOwnerGroup().append(" ").append(dPath).toString();
            if (!runCommand(cmd, sb, 0)) {
                aborted = true;
                failed = true;
                return;
            }
            if (aborted) {
                return;
            }
            
            //chmod (nmod)
            cmd = "chmod " + fo.toModeString(fo).append(" ").append(dPath).toString();
            if (!runCommand(cmd, sb, 0)) {
                failed = true;
                aborted = true;
                return;
            }
        }
        
        if (aborted) {
            return;
        }
        
        // Set only after every command has succeeded, so a cancelled or failed file never shows
        // 100%.
        doneBytes = currentBytes;
        
        publishProgress(currentBytes, doneBytes, totalItems, doneItems);
    }
    
    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }
    
    /**
     * Called from the worker side, so the toast is posted to the UI thread. Empty output, the
     * "Ended" marker and "Unable to chmod" lines are not shown.
     */
    private void showOutputToast(final String line) {
        if (activity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(line) || "Ended".equals(line) || line.startsWith("Unable to chmod")) {
            return;
        }
        
        // isFinishing is checked again because the activity may finish between posting and
        // running.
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
     * Repeated calls only set cancelled; the first call also sets aborted, cancels the task and
     * closes the dialog. A shell command already running is not interrupted, but the walk stops at
     * the next aborted check.
     */
    public void cancelTask() {
        this.cancelled = true;
        if (!aborted) {
            aborted = true;
            cancel(false);
            dialog.dismiss();
        }
    }
    
    /**
     * Runs the whole copy; its boolean result reaches onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void ... params) {
        return doCopy();
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissing can throw if the dialog's window is no longer attached, so the exception is
        // logged and ignored.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            LogUtil.e(e);
        }
        // A cancel leaves failed unset unless a command had already failed, and cancelled
        // suppresses this toast in either case.
        if (!cancelled && failed) {
            ToastUtil.show(activity, "Copy Error", Toast.LENGTH_SHORT);
        }
        // The callback gets TRUE or FALSE in every case; the error message is shown first on
        // failure.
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
     * prog holds currentBytes, doneBytes, totalItems and doneItems, in that order.
     */
    @Override
    protected void onProgressUpdate(Long ... prog) {
        String infotext1 = "";
        // A zero size gives 0% instead of dividing by zero.
        if (prog[0] >= 0) {
            double percent1 = 0.0;
            if (prog[0] > 0) {
                // For example, 1024 of 4096 done gives 25.0, cut to the int 25.
                percent1 = (double)prog[1] / (double)prog[0] * 100;
            }
            final int progress1 = (int)percent1;
            progressBar1.setProgress(progress1);
            
            // Produces, for example, "cfg (25)%".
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
            
            // The overall bar uses item counts; 3 of 12 gives 25 and a label such as " (3/12)".
            infotext2 = String.format("%s (%d/%d)", totalLabel, prog[3], prog[2]);
        }
        infoText2.setText(infotext2);
    }
    
}
