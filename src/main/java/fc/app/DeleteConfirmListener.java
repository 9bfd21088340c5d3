/*
 * Receives the end of a plain delete job and hands its result and the panel side to
 * FolderCompare.onJobFinished, which picks the refresh for that panel.
 */
package fc.app;

import dialog.ResultCallback2;

class DeleteConfirmListener extends ResultCallback2 {
    /** Reference to the outer DeleteCallback */
    final DeleteCallback owner;

    DeleteConfirmListener(DeleteCallback owner) {
        this.owner = owner;
    }

    public void onDeleteConfirmed(Boolean ok) {
        owner.compare.onJobFinished(owner.action, ok);
    }

    @Override
    public void run(Object o) {
        onDeleteConfirmed((Boolean) o);
    }
}
