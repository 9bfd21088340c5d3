/*
 * Runs on the background task queue and, if the controller's activity is still alive and not
 * finishing, passes the refresh of path to the UI thread through RefreshUiRunnable.
 */
package app.dropbox.browser;

import org.test.flashtest.browser.dropbox.DropboxFileActGroup;

class RefreshRunnable implements Runnable {
    final DropboxTreeController controller;
    final String path;

    RefreshRunnable(final DropboxTreeController controller, String path) {
        this.controller = controller;
        this.path = path;
    }

    @Override
    public void run() {
        DropboxFileActGroup activity = controller.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new RefreshUiRunnable(this));
    }
}
