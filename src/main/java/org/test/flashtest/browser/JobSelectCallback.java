/*
 * Takes the job picked in a selection dialog and starts the copy or move progress dialog for
 * filePaths into destDir. It passes itself to CopyJobCallback or MoveJobCallback so they can reach
 * the browser and destDir when the job ends.
 */
package org.test.flashtest.browser;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;

import dialog.ResultCallback2;

class JobSelectCallback extends ResultCallback2 {
    final FileBrowserActivity browser;
    final String destDir;
    final ArrayList filePaths;

    JobSelectCallback(FileBrowserActivity activity, String destDir, ArrayList paths) {
        this.browser = activity;
        this.destDir = destDir;
        this.filePaths = paths;
    }

    @Override
    public void run(Object obj) {
        onJobSelected((Integer[]) obj);
    }

    public void onJobSelected(Integer[] jobs) {
        // Only a one-element selection of 1 or 2 starts a job. Null, empty or longer arrays and
        // any other value do nothing.
        if (jobs != null && jobs.length == 1) {
            // 1: copy job, 2: move job
            if (1 == jobs[0].intValue()) {
                CmdProgressDialog2.showProgress(this.browser, 1, this.browser.getString(R.string.copy_job), this.destDir, this.filePaths, new CopyJobCallback(this));
            } else if (2 == jobs[0].intValue()) {
                CmdProgressDialog2.showProgress(this.browser, 2, this.browser.getString(R.string.move_job), this.destDir, this.filePaths, new MoveJobCallback(this));
            }
        }
    }
}
