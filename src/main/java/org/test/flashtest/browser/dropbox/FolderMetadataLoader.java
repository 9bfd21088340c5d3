/*
 * Fetches metadata for a folder path off the UI thread and, if it is a folder and the browser is
 * still showing that path, posts a FolderRefreshRunnable to update the folder info.
 */
package org.test.flashtest.browser.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import org.test.flashtest.util.LogUtil;

class FolderMetadataLoader implements Runnable {

    final DropboxFileBrowserAct browser;
    final String path;

    FolderMetadataLoader(DropboxFileBrowserAct act, String s) {
        browser = act;
        path = s;
    }

    @Override
    public void run() {
        Metadata metadata;
        if (browser.isFinishing()) {
            return;
        }
        try {
            metadata = browser.dbxClient.files().getMetadata(path);
            // The path check discards results for a folder the user has already left; metadata for
            // a non-folder is ignored.
            if (metadata instanceof FolderMetadata && browser.currentPath.equals(path)) {
                FolderMetadata entry = (FolderMetadata) metadata;
                browser.runOnUiThread(new FolderRefreshRunnable(this, entry));
            }
        } catch (DbxException e) {
            LogUtil.e(e);
        }
    }
}
