/*
 * Runs on the UI thread after ScanRunnable adds a bookmark, and updates the browser's view mode
 * icon.
 */
package org.test.flashtest.browser;

class RefreshRunnable implements Runnable {
    final ScanRunnable scanRunnable;

    RefreshRunnable(ScanRunnable scanRunnable) {
        this.scanRunnable = scanRunnable;
    }

    @Override
    public void run() {
        this.scanRunnable.resultHandler.browser.setViewModeIcon(true, 1);
    }
}
