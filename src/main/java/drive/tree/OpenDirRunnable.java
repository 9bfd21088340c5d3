/*
 * Task-queue job that moves the tree view's first navigation onto the UI thread, and does nothing
 * once the activity is gone or finishing.
 */
package drive.tree;

import org.test.flashtest.browser.googledrive.GoogleDriveFileActGroup;

class OpenDirRunnable implements Runnable {
    final DriveTreeView view;
    final String path;

    OpenDirRunnable(DriveTreeView view, String path) {
        this.view = view;
        this.path = path;
    }

    @Override
    public void run() {
        GoogleDriveFileActGroup act = view.activityRef.get();
        if (act == null
                || act.isFinishing())
            return;

        act.runOnUiThread(new OpenDirOnUiRunnable(this));
    }
}
