/*
 * Runs when the delete progress dialog ends and has the controller remove the paths held by the
 * confirm callback from the grid.
 */
package app.imagegrid;

import dialog.ResultCallback2;

class DeleteCallback extends ResultCallback2<Boolean> {

    final Boolean confirmed;
    final ConfirmCallback confirmCallback;

    DeleteCallback(ConfirmCallback confirmCallback, Boolean confirmed) {
        this.confirmCallback = confirmCallback;
        this.confirmed = confirmed;
    }

    @Override
    public void run(Boolean result) {
        // The list is not updated once the activity is already finishing.
        if (confirmCallback.controller.activity.isFinishing()) {
            return;
        }
        confirmCallback.controller.removeDeletedItems(confirmCallback.paths, confirmed);
    }
}
