/*
 * Receives the name typed into the rename dialog that renameItem opens. A name that passes
 * Util.isValidFileName shows the spinner and queues a WebDavRenameRunnable, which reads this
 * callback's activity and file. An invalid name is dropped with no message, and exceptions are
 * only logged.
 */
package org.lorvalio;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

import dialog.ResultCallback2;

import model.WebDavFile;

class WebDavRenameCallback extends ResultCallback2 {
    
    final WebDavRemoteSiteActivity activity;
    final WebDavFile file;
    
    WebDavRenameCallback(WebDavRemoteSiteActivity activity, WebDavFile file) {
        this.activity = activity;
        this.file = file;
    }

    public void onNameEntered(String newName) {
        try {
            if(Util.isValidFileName(newName)) {
                activity.showProgress(activity.getString(R.string.msg_wait_a_moment));
                activity.taskExecutor.enqueue(new WebDavRenameRunnable(this, newName));
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void run(Object result) {
        onNameEntered((String) result);
    }
}
