/*
 * Handles a grant result: while the grant activity is still out it only marks the grant pending;
 * otherwise it hides the copy info bar, clears the selection and refreshes the list.
 */
package org.test.flashtest.browser;

import android.view.View;

import dialog.ResultCallback2;

class ScanGrantCallback extends ResultCallback2 {
    final FileBrowserActivity browser;

    ScanGrantCallback(FileBrowserActivity activity) {
        this.browser = activity;
    }

    @Override
    public void run(Object obj) {
        onGrantResult((Boolean) obj);
    }

    public void onGrantResult(Boolean result) {
        Boolean startedGrant = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
        // Only a null result after the grant activity was started counts as pending. True, false,
        // or no started grant all reset the selection and the info bar.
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
