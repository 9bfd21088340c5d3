/*
 * Finishes a delete started by DeleteConfirmCallback: run casts the dialog's result to Boolean,
 * and onDeleteDone hands the owner's selected paths to removeDeletedItems unless the activity is
 * finishing.
 */
package app.imagegrid;

import dialog.ResultCallback2;

class DeleteDoneCallback extends ResultCallback2 {

    DeleteDoneCallback(DeleteConfirmCallback callback, Boolean confirmed) {
        super();

        owner = callback;
        this.confirmed = confirmed;
    }

    public void onDeleteDone(Boolean ok) {
        if (owner.controller.activity.isFinishing()) {
            return;
        }
        // Passes the confirmed flag stored at construction, not the ok result.
        owner.controller.removeDeletedItems(owner.selectedPaths, confirmed);
    }

    @Override
    public void run(java.lang.Object obj) {
        onDeleteDone((java.lang.Boolean) obj);
    }

    final Boolean confirmed;
    final DeleteConfirmCallback owner;
}
