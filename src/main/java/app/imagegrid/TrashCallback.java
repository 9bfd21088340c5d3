/*
 * Once the move-to-trash dialog finishes, removes the moved paths from the grid, but only if the
 * result is true and the activity is not finishing.
 */
package app.imagegrid;

import dialog.ResultCallback2;

class TrashCallback extends ResultCallback2<Boolean> {
    final ConfirmCallback confirmCallback;

    TrashCallback(ConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void run(Boolean result) {
        if (confirmCallback.controller.activity.isFinishing() || (result == null) || (!result.booleanValue())) {
            return;
        }
        confirmCallback.controller.removeDeletedItems(confirmCallback.paths, result);
    }
}
