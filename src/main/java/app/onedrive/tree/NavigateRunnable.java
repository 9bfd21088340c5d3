/*
 * Runs on the UI thread and moves the tree to the task's path through changeDirectory, without
 * forcing.
 */
package app.onedrive.tree;

class NavigateRunnable implements Runnable {
    final DirectoryLoadTask task;
    NavigateRunnable(DirectoryLoadTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        task.tree.changeDirectory(task.path, false);
    }
}
