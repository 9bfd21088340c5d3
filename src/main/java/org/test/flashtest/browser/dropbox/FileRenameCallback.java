/*
 * Handles the new name typed for a Dropbox entry: it builds the target path in the current folder,
 * rejects names already shown in the active list or grid, and otherwise starts a RenameFileTask
 * whose result goes to RenameDoneCallback. Names that fail validation are ignored without a
 * message, and any exception is logged.
 */
package org.test.flashtest.browser.dropbox;

import android.widget.Toast;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dropbox.task.RenameFileTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import model.FileItem;

import dialog.ResultCallback2;

class FileRenameCallback extends ResultCallback2 {
    final DropboxFileBrowserAct browser;
    final FileItem item;
    final boolean reload;
    final Runnable onDone;

    FileRenameCallback(DropboxFileBrowserAct act, FileItem fileItem, boolean reloadAfter, Runnable runnable) {
        browser = act;
        item = fileItem;
        reload = reloadAfter;
        onDone = runnable;
    }

    public void onNameEntered(String str) {
        try {
            if (Util.isValidFileName(str)) {
                String pathtmp = browser.currentPath;
                // The separator is added only when missing, so "/docs" with "a.txt" gives
                // "/docs/a.txt" and the root "/" gives "/a.txt".
                if (!pathtmp.endsWith("/")) {
                    pathtmp += File.separator;
                }
                pathtmp += str;

                boolean b = false;
                // View mode 0 checks the list adapter; any other mode checks the grid adapter.
                if (browser.viewMode == 0) {
                    b = browser.listAdapter.hasPath(pathtmp);
                } else {
                    b = browser.gridAdapter.hasPath(pathtmp);
                }
                if (b) {
                    String msg = String.format(
                            browser.getString(R.string.msg_exist_filename),
                            str);
                    ToastUtil.show(browser, msg, Toast.LENGTH_SHORT);

                } else {
                    // reload and onDone are not used here; RenameDoneCallback reads them from this
                    // object once the task finishes.
                    new RenameFileTask(browser, browser.dbxClient, item.entry, pathtmp, new RenameDoneCallback(this)).startTask((Void) null);
                }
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
