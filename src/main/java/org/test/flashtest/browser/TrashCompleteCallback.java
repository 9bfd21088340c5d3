/*
 * Finishes a move-to-trash job: the activity hears of it only on success, but the shared path and
 * selection lists are cleared on every outcome.
 */
package org.test.flashtest.browser;

import dialog.ResultCallback2;

class TrashCompleteCallback extends ResultCallback2 {
    final TrashOrDeleteCallback outer;

    TrashCompleteCallback(TrashOrDeleteCallback outer0) {
        super();
        outer = outer0;
    }

    public void onComplete(Boolean info) {
        // A null result counts as failure.
        if(info != null && info.booleanValue()) {
            outer.activity.onItemsDeleted(outer.selectedItems, outer.items, info);
        }

        outer.paths.clear();
        outer.selectedItems.clear();
    }

    @Override
    public void run(Object result) {
        this.onComplete(((Boolean)result));
    }
}
