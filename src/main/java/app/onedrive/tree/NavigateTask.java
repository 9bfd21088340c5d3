/*
 * Runnable run on the app's task queue. It hands the stored path to a UiRefreshTask on the UI
 * thread, but only while the controller's activity still exists and is not finishing.
 */
package app.onedrive.tree;

import org.test.flashtest.browser.onedrive.OneDriveFileActGroup;

class NavigateTask implements Runnable {
    final String path;
    final OneDriveTreeController tree;

    NavigateTask(OneDriveTreeController treeController, String user_path) {
        tree = treeController;
        path = user_path;
    }

    public void run() {
        // If the activity is gone or finishing, the task ends here and no navigation is posted.
        if (tree.activity.get() == null || tree.activity.get().isFinishing()) {
            return;
        }
        tree.activity.get().runOnUiThread(new UiRefreshTask(this));
    }
}
