/*
 * Runs on the UI thread after the root paths have loaded and navigates the tree to the initial
 * path.
 */
package filebrowser.tree;

class RefreshRunnable implements Runnable {
    final InitRunnable initRunnable;

    RefreshRunnable(InitRunnable initRunnable) {
        this.initRunnable = initRunnable;
    }

    public void run() {
        this.initRunnable.controller.navigateTo(this.initRunnable.path, false);
    }
}
