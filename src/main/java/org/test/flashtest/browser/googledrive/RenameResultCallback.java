/*
 * Handles the rename task's Boolean result: reloads the folder only when the rename succeeded and
 * refresh is set, then runs afterRename whenever one is set, success or not.
 */
package org.test.flashtest.browser.googledrive;

import dialog.ResultCallback2;

class RenameResultCallback extends ResultCallback2 {

  final RenameInputCallback input;

  RenameResultCallback(RenameInputCallback input) {
    this.input = input;
  }

  public void onRenamed(Boolean result) {
    // A null result counts as failure.
    if (result != null && result) {
        if (input.refresh) {
            input.browser.reloadPath();
        }
    }

    if (input.afterRename != null) {
        input.afterRename.run();
    }
  }

  @Override
  public void run(Object result) {
    onRenamed((Boolean) result);
  }
}
