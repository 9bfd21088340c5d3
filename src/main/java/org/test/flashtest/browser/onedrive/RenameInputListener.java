/*
 * Receives the new name typed for a OneDrive item, checks it, and starts a RenameFileTask. That
 * task reports to a RenameResultListener, which reads back this object's browser, reloadAfter and
 * callback fields once the rename finishes.
 */
package org.test.flashtest.browser.onedrive;

import android.widget.Toast;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.onedrive.task.RenameFileTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import model.FileItem;

import dialog.ResultCallback2;

class RenameInputListener extends ResultCallback2 {
    final OneDriveFileBrowserAct browser;
    final FileItem item;
    final boolean reloadAfter;
    final Runnable callback;

    RenameInputListener(OneDriveFileBrowserAct browser, FileItem item, boolean reloadAfter, Runnable callback) {
        this.browser = browser;
        this.item = item;
        this.reloadAfter = reloadAfter;
        this.callback = callback;
    }

    @Override
    public void run(Object result) {
        onNameEntered((String) result);
    }

    public void onNameEntered(String newName) {
        try {
            boolean valid = Util.isValidFileName(newName);
            // An invalid name ends the method without a message and without running the callback.
            if (valid) {
                // Builds the target path inside the folder currently shown, adding a separator
                // only when missing: /docs plus a.txt gives /docs/a.txt, and / plus a.txt gives
                // /a.txt.
                String prefix = browser.currentPath;
                if (!prefix.endsWith("/")) {
                    prefix += File.separator;
                }
                String fullPath = prefix + newName;
                // Asks the adapter of the current view mode, the list adapter when 0 and the grid
                // adapter otherwise, so the duplicate test sees only entries already loaded there.
                boolean exists = browser.viewMode == 0 ? browser.listAdapter.containsFile(fullPath) : browser.gridAdapter.containsFile(fullPath);
                if (exists) {
                    String format = String.format(browser.getString(R.string.msg_exist_filename), newName);
                    ToastUtil.show(browser, format, Toast.LENGTH_SHORT);
                    // A name already present stops here with a toast; no task starts and the
                    // callback is not run.
                    return;
                }
                // The rename addresses the item by its id rather than its path, and passes only
                // the new name.
                RenameFileTask task = new RenameFileTask(browser, browser.oneDriveClient, item.entry.id, newName, new RenameResultListener(this));
                task.startTask(new Void[]{null});
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
