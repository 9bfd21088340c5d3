/*
 * Handles the outcome of a rename started by RenameInputListener: a true result reloads the
 * directory when reloadAfter is set, and the caller's callback runs in every case, after any
 * reload call.
 */
package org.test.flashtest.browser.onedrive;

import dialog.ResultCallback2;

class RenameResultListener extends ResultCallback2 {
    final RenameInputListener inputListener;

    RenameResultListener(RenameInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void run(Object result) {
        onRenameFinished((Boolean) result);
    }

    public void onRenameFinished(Boolean success) {
        // A null result counts as a failure.
        if (success != null && success) {
            if (inputListener.reloadAfter) {
                inputListener.browser.reloadDirectory();
            }
        }
        Runnable callback = inputListener.callback;
        if (callback != null) {
            callback.run();
        }
    }
}
