/*
 * Handles a new name entered for an entry. It validates the name, builds the target path in the
 * current folder, and shows a toast and stops if a file already exists there. Otherwise it starts
 * a RenameFileTask whose result goes to RenameResult, which reads reloadAfter and onDone from this
 * object.
 */
package org.test.flashtest.browser.dropbox;

import android.widget.Toast;

import java.io.File;

import app.grid.CacheEntry;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dropbox.task.RenameFileTask;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

class RenameCallback extends ResultCallback2 {
    final DropboxFileBrowserAct browser;
    final CacheEntry entry;
    final boolean reloadAfter;
    final Runnable onDone;

    RenameCallback(DropboxFileBrowserAct act, CacheEntry w_,
                   boolean z, Runnable runnable) {
        browser = act;
        entry = w_;
        reloadAfter = z;
        onDone = runnable;
    }

    @Override
    public void run(Object obj) {
        rename((String) obj);
    }

    public void rename(String orgName) {
        try {
            // An invalid name returns without any message.
            if (Util.isValidFileName(orgName)) {
                String currentPath = browser.currentPath;
                String path = currentPath;
                // Adds a separator only when one is missing, so "/docs" and "new.txt" give
                // "/docs/new.txt", while root "/" gives "/new.txt".
                if (!path.endsWith("/")) {
                    path = path + File.separator;
                }
                path = path + orgName;
                boolean z;
                // A viewMode of 0 checks existence with the local checker; any other mode uses the
                // remote one.
                if (browser.viewMode == 0) {
                    z = browser.localFileChecker.exists(path);
                } else {
                    z = browser.remoteFileChecker.exists(path);
                }
                if (z) {
                    String msg = String.format(browser.getString(R.string.msg_exist_filename),
                            orgName);
                    ToastUtil.show(browser, msg, Toast.LENGTH_SHORT);
                    return;
                }

                RenameFileTask task = new RenameFileTask(browser, browser.dbxClient,
                        entry.sourceItem, path, new RenameResult(this));
                task.startTask(new Void[]{null});
            }
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }
}
