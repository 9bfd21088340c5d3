/*
 * Queued task that, if the tree's activity still exists and is not finishing, posts a
 * NavigateRunnable for this path to the UI thread.
 */
package app.onedrive.tree;

import org.test.flashtest.browser.onedrive.OneDriveFileActGroup;

class DirectoryLoadTask implements Runnable {
    final String path;
    final OneDriveTreeView tree;
    DirectoryLoadTask(OneDriveTreeView tree, String path) {
        this.tree = tree;
        this.path = path;
    }
    @Override
    public void run() {
        if (!(tree.activityRef.get() == null || tree.activityRef.get().isFinishing())) {
            tree.activityRef.get().runOnUiThread(new NavigateRunnable(this));
        }
    }
}
