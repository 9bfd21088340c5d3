package org.test.flashtest.viewer;

import dialog.ResultCallback2;

/**
 * Removes the paths from the viewer after the delete command reports back, whatever its result,
 * unless the activity is finishing.
 */
class CmdDeleteCallback extends ResultCallback2 {
    final DeleteConfirmCallback owner;
    final Boolean confirmed;

    CmdDeleteCallback(DeleteConfirmCallback owner, Boolean confirmed) {
        this.owner = owner;
        this.confirmed = confirmed;
    }

    @Override
    public void run(Object confirmed) {
        onResult((Boolean) confirmed);
    }

    public void onResult(Boolean success) {
        if (owner.activity.isFinishing()) {
            return;
        }
        owner.activity.removeDeletedItems(owner.paths, confirmed);

    }
}
