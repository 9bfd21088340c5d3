/*
 * Handles the name typed for a Drive item by building a target path under the activity's current
 * path. A name already in the store for the current view mode is rejected with a toast. Otherwise
 * a rename task starts, and its result goes to a RenameCallback that holds this listener.
 */
package org.test.flashtest.browser.googledrive;

import android.widget.Toast;

import java.io.File;

import app.grid.CacheEntry;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.googledrive.task.RenameFileTask;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

class RenameInputListener extends ResultCallback2 {
    
    final GoogleDriveFileBrowserAct activity;
    final CacheEntry entry;
    final boolean reload;
    final Runnable onComplete;
    
    RenameInputListener(GoogleDriveFileBrowserAct activity, CacheEntry entry, boolean reload, Runnable onComplete) {
        this.activity = activity;
        this.entry = entry;
        this.reload = reload;
        this.onComplete = onComplete;
    }
    
    public void onNameEntered(String result) {
        try {
            // Invalid names are dropped without a message, and onComplete is not run for them.
            if (Util.isValidFileName(result)) {
                String newPath = activity.currentPath;
                // Adds a separator only when one is missing, so "/" plus "a.txt" gives "/a.txt"
                // rather than "//a.txt".
                if (!newPath.endsWith("/")) {
                    newPath += File.separator;
                }
                newPath += result;
                // View mode 0 checks fileStore; any other mode checks folderStore.
                if (activity.viewMode == 0 ? activity.fileStore.contains(newPath)
                        : activity.folderStore.contains(newPath)) {
                    String fmt = activity.getString(R.string.msg_exist_filename);
                    fmt = String.format(fmt, result);
                    ToastUtil.show(activity, fmt, Toast.LENGTH_SHORT);
                } else {
                    new RenameFileTask(activity, GoogleDriveFileBrowserAct.driveService
                            , entry.sourceItem, result, new RenameCallback(this)).startTask((Void)null);
                }
            }
        } catch (Exception e) {
            // Exceptions thrown while checking the name or starting the task are only logged.
            LogUtil.logException(e);
        }
    }

    @Override
    public void run(Object result) {
        onNameEntered((String) result);
    }
}
