/*
 * Handles a grant result: while the grant activity is still out it only marks the grant pending;
 * otherwise it hides the copy info bar, clears the selection and refreshes the list.
 */
package org.test.flashtest.browser;

import android.view.View;

import dialog.ResultCallback2;

class GrantCallback extends ResultCallback2 {

    final FileBrowserActivity browser;

    GrantCallback(FileBrowserActivity activity) {
        this.browser = activity;
    }

    @Override
    public void run(Object obj) {
        onGrantResult((Boolean) obj);
    }

    public void onGrantResult(Boolean result) {
        Boolean startedGrant = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
        // A null result after the grant activity was started leaves selection and info bar
        // untouched. A true or false result, or no started grant, resets them.
        if (startedGrant != null && startedGrant) {
            if (result == null) {
                this.browser.grantPending.set(true);
                return;
            }
        }
        this.browser.copyInfoBar.setVisibility(View.GONE);
        this.browser.selectedFiles.clear();
        this.browser.refreshList();
    }
}
