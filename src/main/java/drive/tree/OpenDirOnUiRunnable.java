/*
 * UI-thread step of OpenDirRunnable: opens its path in its tree view, scrolling allowed.
 */
package drive.tree;

class OpenDirOnUiRunnable implements Runnable {
    final OpenDirRunnable runnable;

    OpenDirOnUiRunnable(OpenDirRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.view.navigateTo(runnable.path, false);
    }
}
