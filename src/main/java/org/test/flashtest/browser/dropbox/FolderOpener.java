/*
 * Runs on the UI thread after FolderCheck posts it, and opens the checked folder with its name and
 * display path if the browser is alive and still on that path.
 */
package org.test.flashtest.browser.dropbox;

import com.dropbox.core.v2.files.FolderMetadata;

class FolderOpener implements Runnable {
    final FolderCheck check;
    final FolderMetadata folder;

    FolderOpener(FolderCheck c, FolderMetadata metadata) {
        check = c;
        folder = metadata;
    }

    @Override
    public void run() {
        if (check.browser.isFinishing()) {
            return;
        }

        // need to check again
        if (!check.browser.currentPath.equals(check.path)) {
            return;
        }

        check.browser.openFolder(check.path, folder.getName(),
                folder.getPathDisplay());
    }
}
