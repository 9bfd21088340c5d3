package org.test.flashtest.browser.dropbox;

import com.dropbox.core.v2.files.FolderMetadata;

/**
 * Applies fetched folder metadata to the browser on the UI thread.
 */
class FolderRefreshRunnable implements Runnable {

    final FolderMetadataLoader parent;
    final FolderMetadata metadata;

    FolderRefreshRunnable(FolderMetadataLoader loader, FolderMetadata entry) {
        parent = loader;
        metadata = entry;
    }

    @Override
    public void run() {
        if (parent.browser.isFinishing()) {
            return;
        }

        boolean equals = false;
        // The path is checked again here because the user may have moved to another folder between
        // posting and running; a stale result is skipped.
        if (parent.browser.currentPath.equals(parent.path)) {
            equals = true;
        }
        if (equals) {
            parent.browser.updateFolderInfo(parent.path, metadata.getName(), metadata.getPathDisplay());
        }
    }
}
