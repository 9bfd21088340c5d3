/*
 * Runs after the delete progress dialog finishes: it reports the outcome to the search activity,
 * then empties the path and selection lists it shares with TrashOrDeleteCallback.
 */
package org.test.flashtest.browser;

import dialog.ResultCallback2;

class DeleteCompleteCallback extends ResultCallback2 {
    final TrashOrDeleteCallback outer;

    DeleteCompleteCallback(TrashOrDeleteCallback outer0) {
        super();
        outer = outer0;
    }

    public void onComplete(Boolean info) {
        DeleteCompleteCallback callback = this;
        // Called on every outcome, including false or null.
        callback.outer.activity.onItemsDeleted(callback.outer.selectedItems, callback.outer.items, info);
        callback.outer.paths.clear();
        callback.outer.selectedItems.clear();
    }

    @Override
    public void run(Object result) {
        this.onComplete(((Boolean)result));
    }
}
