/*
 * Turns a rename task's Boolean result into follow-up work, reading the reload flag, the activity
 * and the completion hook from the listener that started the rename.
 */
package org.test.flashtest.browser.googledrive;

import dialog.ResultCallback2;

class RenameCallback extends ResultCallback2 {
    final RenameInputListener listener;

    RenameCallback(RenameInputListener listener) {
        this.listener = listener;
    }
    
    public void onRenamed(Boolean result) {
        // A null or false result skips the reload.
        if (result != null && result && listener.reload) {
            listener.activity.reloadPath();
        }
        // Runs whether or not the rename succeeded.
        if (listener.onComplete != null) {
            listener.onComplete.run();
        }
    }

    @Override
    public void run(Object result) {
        onRenamed((Boolean) result);
    }
}
