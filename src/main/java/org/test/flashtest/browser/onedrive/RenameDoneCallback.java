/*
 * Receives the rename outcome and reloads the directory only on a true result when the owner asked
 * for a refresh. It runs the owner's completion hook whatever the outcome.
 */
package org.test.flashtest.browser.onedrive;

import dialog.ResultCallback2;

class RenameDoneCallback extends ResultCallback2 {
    final RenameCallback owner;

    RenameDoneCallback(RenameCallback owner) {
        this.owner = owner;
    }

    public void onResult(Boolean result) {
        if (result != null && result) {
            if (this.owner.refresh) {
                this.owner.browser.reloadDirectory();
            }
        }
        if (this.owner.done != null) {
            this.owner.done.run();
        }
    }

    @Override
    public void run(Object result) {
        onResult((Boolean) result);
    }
}
