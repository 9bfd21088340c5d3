/*
 * Handles the answer to the overwrite prompt: a yes calls restoreFiles again with overwrite set
 * for the error callback's list, while no or null does nothing.
 */
package trashcan.activities;

import dialog.ResultCallback2;

class OverwriteConfirmCallback extends ResultCallback2 {
    final RestoreErrorCallback errorCallback;

    OverwriteConfirmCallback(RestoreErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void run(Object o) {
        onConfirmed((Boolean)o);
    }

    public void onConfirmed(Boolean yesno) {
        if (yesno != null && yesno) {
            errorCallback.activity.restoreFiles(errorCallback.list, true);
        }
    }
}
