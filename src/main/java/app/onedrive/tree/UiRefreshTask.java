/*
 * Runs on the UI thread and has the tree controller navigate, unselected, to the path its
 * NavigateTask holds.
 */
package app.onedrive.tree;

class UiRefreshTask implements Runnable {
    final NavigateTask navigate;

    UiRefreshTask(NavigateTask nvt) {
        navigate = nvt;
    }

    public void run() {
        navigate.tree.navigateTo(navigate.path, false);
    }
}
