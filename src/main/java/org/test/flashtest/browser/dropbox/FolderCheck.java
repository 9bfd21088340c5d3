/*
 * Fetches the Dropbox metadata for a path and, if it is a folder and the browser still shows that
 * path, posts a FolderOpener to the UI thread to open it.
 */
package org.test.flashtest.browser.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import org.test.flashtest.util.LogUtil;

class FolderCheck implements Runnable {
    final DropboxFileBrowserAct browser;
    final String path;

    FolderCheck(DropboxFileBrowserAct act, String s) {
        browser = act;
        path = s;
    }

    @Override
    public void run() {
        if (browser.isFinishing()) {
            return;
        }

        try {
            // Metadata that is not a folder is ignored, and a DbxException is only logged, so a
            // failed lookup opens nothing.
            Metadata metadata = browser.dbxClient.files().getMetadata(path);
            if (metadata instanceof FolderMetadata) {
                // need to check again
                if (!browser.currentPath.equals(path)) {
                    return;
                }

                FolderMetadata folderMetadata = (FolderMetadata) metadata;
                browser.runOnUiThread(new FolderOpener(this, folderMetadata));
            }
        } catch (DbxException e) {
            LogUtil.logError(e);
        }
    }
}
