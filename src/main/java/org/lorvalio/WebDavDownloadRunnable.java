/*
 * A queued task that downloads one remote file into targetDir and opens it. It passes the file to
 * downloadFiles as a one-element array, together with a DownloadProgressLogger. If a regular file
 * with the remote name then exists in targetDir, it posts OpenDownloadedRunnable to the UI thread.
 * The spinner is closed on success and on failure, and a failure also posts an error toast.
 */
package org.lorvalio;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import android.widget.Toast;

import model.WebDavFile;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;

class WebDavDownloadRunnable implements Runnable {
    
    final WebDavFile file;
    final WebDavRemoteSiteActivity activity;
    final File targetDir;
    
    WebDavDownloadRunnable(WebDavRemoteSiteActivity activity, WebDavFile file, File targetDir) {
        this.activity = activity;
        this.file = file;
        this.targetDir = targetDir;
    }
    @Override
    public void run()
    {
        if (!ActivityUtil.isAlive(activity))
            return;
        AtomicBoolean fs = new AtomicBoolean(false);
        WebDavFile[] files = new WebDavFile[1];
        files[0] = file;
        try {
            int[] totalFiles = new int[1];
            int[] totalDirs = new int[1];
            totalFiles[0] = -1;
            totalDirs[0] = 0;
            
            activity.webDavSession.downloadFiles(files, targetDir, totalFiles, totalDirs, fs, new DownloadProgressLogger(this));
            
            // file downloaded
            File destFile = new File(targetDir, file.getName());
            if(destFile.exists() && destFile.isFile()) {
                activity.runOnUiThread(new OpenDownloadedRunnable(this, destFile));
            }
            // Posted after the open, so on the UI thread the viewer starts before the spinner
            // closes.
            activity.dismissProgressOnUi();
        } catch (Exception e) {
            LogUtil.e(e);
            activity.dismissProgressOnUi();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast is skipped if the activity is no longer alive when the post runs.
                    if (ActivityUtil.isAlive(activity))
                        Toast.makeText(activity, R.string.error_file_downloading, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
