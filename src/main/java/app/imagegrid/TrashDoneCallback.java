/*
 * Finishes a move to trash started by DeleteConfirmCallback: run casts the dialog's result to
 * Boolean, and onTrashDone hands the owner's selected paths to removeDeletedItems.
 */
package app.imagegrid;

import dialog.ResultCallback2;

class TrashDoneCallback extends ResultCallback2 {

    TrashDoneCallback(DeleteConfirmCallback callback) {
        super();

        owner = callback;
    }

    public void onTrashDone(Boolean ok) {
        if (owner.controller.activity.isFinishing()) {
            return;
        }
        // A null or false result, or a finishing activity, leaves the items untouched.
        if (ok != null && ok) {
            owner.controller.removeDeletedItems(owner.selectedPaths, ok);
        }
    }

    @Override
    public void run(java.lang.Object obj) {
        onTrashDone((java.lang.Boolean) obj);
    }

    final DeleteConfirmCallback owner;
}
