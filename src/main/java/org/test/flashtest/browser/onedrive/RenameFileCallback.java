/*
 * Handles the name typed into a rename prompt. It builds the target path in the current directory
 * and checks the local or remote index for a clash. It then either warns with a toast or starts a
 * RenameFileTask whose result goes to RenameDoneCallback.
 */
package org.test.flashtest.browser.onedrive;

import android.widget.Toast;

import java.io.File;

import app.grid.CacheEntry;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.onedrive.task.RenameFileTask;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

class RenameFileCallback extends ResultCallback2 {
    final OneDriveFileBrowserAct browser;
    final CacheEntry entry;
    final boolean refresh;
    final Runnable done;

    RenameFileCallback(OneDriveFileBrowserAct browser, CacheEntry entry, boolean refresh, Runnable done) {
        this.browser = browser;
        this.entry = entry;
        this.refresh = refresh;
        this.done = done;
    }

    public void onNameEntered(String name) {
        try {
            if (ActivityUtil.isNotEmpty(name)) {
                String path = this.browser.currentPath;
                // Adds a separator only when missing, so "/docs" plus "a.txt" gives "/docs/a.txt"
                // and the root "/" gives "/a.txt".
                if (!path.endsWith("/")) {
                    path = path + File.separator;
                }
                path = path + name;
                
                boolean exist = false;
                // viewMode 0 checks the local index; any other mode checks the remote one.
                if (this.browser.viewMode == 0) {
                    exist = this.browser.localIndex.exists(path);
                } else {
                    exist = this.browser.remoteIndex.exists(path);
                }
                
                if (exist) {
                    String msg = String.format(this.browser.getString(R.string.msg_exist_filename), name);
                    ToastUtil.show(this.browser, msg, Toast.LENGTH_SHORT);
                } else {
                    // The task renames by item id within the current drive, and the new name is
                    // passed as entered rather than as the built path.
                    new RenameFileTask(this.browser, this.browser.driveId, this.entry.sourceItem.id, name, new RenameDoneCallback(this)).startTask(new Void[]{null});
                }
            }
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }

    @Override
    public void run(Object result) {
        onNameEntered((String) result);
    }
}
