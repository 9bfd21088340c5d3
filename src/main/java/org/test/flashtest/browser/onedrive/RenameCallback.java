package org.test.flashtest.browser.onedrive;

import android.text.TextUtils;

import dialog.ResultCallback2;
import model.FileItem;

import org.test.flashtest.browser.onedrive.task.RenameFileTask;

/**
 * Takes the name typed in the rename dialog and renames the item on OneDrive by its id.
 * RenameDoneCallback reloads the folder when asked and then runs done.
 */
class RenameCallback extends ResultCallback2 {
    final OneDriveFileBrowserAct browser;
    final FileItem item;
    final boolean refresh;
    final Runnable done;

    RenameCallback(OneDriveFileBrowserAct browser, FileItem item, boolean refresh, Runnable done) {
        this.browser = browser;
        this.item = item;
        this.refresh = refresh;
        this.done = done;
    }

    @Override
    public void run(Object result) {
        String name = (String) result;
        if (!TextUtils.isEmpty(name)) {
            new RenameFileTask(browser, browser.oneDriveClient, item.entry.id, name, new RenameDoneCallback(this)).startTask(new Void[]{null});
        }
    }
}
