/*
 * Receives the trash dialog's result and, unless the activity is finishing, removes the paths from
 * the viewer only when the result is a non-null true.
 */
package org.test.flashtest.viewer;

import dialog.ResultCallback2;

class TrashCallback extends ResultCallback2 {
    final DeleteConfirmCallback owner;

    TrashCallback(DeleteConfirmCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run(Object result) {
        onResult((Boolean) result);
    }

    public void onResult(final Boolean success) {
        if (owner.activity.isFinishing()) {
            return;
        }
        if (success != null && success) {
            owner.activity.removeDeletedItems(owner.paths, success);
        }
    }
}
