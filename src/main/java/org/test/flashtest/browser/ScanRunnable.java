/*
 * Adds the handler's path and title as a bookmark. On success it stores the new bookmark count in
 * browser.folderCount and posts RefreshRunnable to the UI thread.
 */
package org.test.flashtest.browser;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

class ScanRunnable implements Runnable {
    final ResultHandler resultHandler;

    ScanRunnable(ResultHandler handler) {
        this.resultHandler = handler;
    }

    @Override
    public void run() {
        // When addBookmark returns false, neither the count nor the icon is updated.
        if (ImageViewerApp.getMainDb().getBookmarks().addBookmark(this.resultHandler.path, this.resultHandler.title)) {
            // A failure reading the count is logged, and the UI refresh is still posted.
            try {
                this.resultHandler.browser.folderCount = ImageViewerApp.getMainDb().getBookmarks().getCount();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            this.resultHandler.browser.runOnUiThread(new RefreshRunnable(this));
        }
    }
}
