package filebrowser.tree;

import org.test.flashtest.browser.root.RootFileActGroup;

/**
 * Loads the root paths off the UI thread, then starts navigation to the initial path on the UI thread.
 */
class InitRunnable implements Runnable {
    final String path;
    final FileTreeController controller;

    InitRunnable(FileTreeController controller, String path) {
        this.controller = controller;
        this.path = path;
    }

    public void run() {
        // Nothing to do once the activity is gone or finishing.
        if (this.controller.activityRef.get() == null || this.controller.activityRef.get().isFinishing()) {
            return;
        }
        // Must finish before navigateTo, which returns early while there are no roots.
        this.controller.loadRootPaths();
        RootFileActGroup activity = this.controller.activityRef.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new RefreshRunnable(this));
    }
}
