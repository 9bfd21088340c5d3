package org.test.flashtest.viewer;

import java.io.File;

import dialog.ResultCallback2;

/**
 * Removes the paths from the viewer after the delete command reports back, unless the activity is
 * finishing or the file is still there (the delete failed).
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
        if (owner.activity.isFinishing() || new File((String) owner.paths.get(0)).exists()) {
            return;
        }
        owner.activity.removeDeletedItems(owner.paths, confirmed);

    }
}
