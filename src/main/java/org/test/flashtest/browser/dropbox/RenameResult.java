/*
 * Receives the rename task's outcome. It refreshes the list only on a true result with reloadAfter
 * set, then runs onDone whether the rename succeeded or not.
 */
package org.test.flashtest.browser.dropbox;

import dialog.ResultCallback2;

class RenameResult extends ResultCallback2 {
    final RenameCallback callback;

    RenameResult(RenameCallback d1) {
        callback = d1;
    }

    @Override
    public void run(Object obj) {
        handleResult((Boolean) obj);
    }

    public void handleResult(Boolean ok) {
        if (ok != null && ok) {
            if (callback.reloadAfter) {
                callback.browser.refreshList();
            }
        }
        if (callback.onDone != null) {
            callback.onDone.run();
        }
    }
}
