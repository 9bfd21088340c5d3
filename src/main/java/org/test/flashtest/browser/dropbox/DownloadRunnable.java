/*
 * Starts downloading and opening the parent callback's item in the parent's mode, unless the
 * browser activity is already finishing.
 */
package org.test.flashtest.browser.dropbox;

class DownloadRunnable implements Runnable {

    final OpenFileCallback parent;

    DownloadRunnable(OpenFileCallback callback) {
        parent = callback;
    }

    @Override
    public void run() {
        if (parent.browser.isFinishing()) {
            return;
        }
        parent.browser.downloadAndOpen(parent.item, parent.mode);
    }
}
