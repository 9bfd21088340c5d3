package org.test.flashtest.browser.dropbox;

import dialog.ResultCallback2;

/**
 * Finishes a rename by refreshing the list when the rename succeeded and a reload was requested.
 */
class RenameDoneCallback extends ResultCallback2 {

    final FileRenameCallback parent;

    RenameDoneCallback(FileRenameCallback callback) {
        parent = callback;
    }

    public void onRenameDone(Boolean bool) {
        if (bool != null && bool.booleanValue()) {
            if (parent.reload) {
                parent.browser.refreshList();
            }
        }
        // onDone runs whatever the outcome, including a failed or null result.
        if (parent.onDone != null) {
            parent.onDone.run();
        }
    }

    @Override
    public void run(Object result) {
        onRenameDone((Boolean) result);
    }
}
