/*
 * Acts on the answer to a trash-or-delete confirmation for the selected search results. On a
 * confirmed answer it either moves the paths to the trash or deletes them, each through a progress
 * dialog. It hands itself to the matching completion callback, which reads the same path and
 * selection lists and then clears them.
 */
package org.test.flashtest.browser;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

import dialog.BiCallback;

class TrashOrDeleteCallback extends BiCallback {
    final SearchActivity activity;
    final ArrayList paths;
    final ArrayList selectedItems;
    final Vector items;

    TrashOrDeleteCallback(SearchActivity activity, Vector items, ArrayList paths, ArrayList selectedItems) {
        super();
        this.activity = activity;
        this.items = items;
        this.paths = paths;
        this.selectedItems = selectedItems;
    }

    @Override
    public void onResult(Object confirmed, Object isToTrash) {
        this.handleConfirm(((Boolean)confirmed), ((Boolean)isToTrash));
    }

    public void handleConfirm(Boolean confirmed, Boolean isToTrash) {
        // Nothing happens unless confirmed is true and items is non-null; a null isToTrash falls
        // through to deleting.
        if(confirmed == null) {
            return;
        }

        if(!confirmed.booleanValue()) {
            return;
        }

        if(items == null) {
            return;
        }

        if(isToTrash != null && isToTrash.booleanValue()) {
            // Each entry in paths must be a String, or the cast fails.
            File[] files = new File[paths.size()];
            for(int i = 0; i < paths.size(); ++i) {
                files[i] = new File(((String)paths.get(i)));
            }

            MoveTrashCanProgressDialog2.show(activity, activity.getString(R.string.to_trash_job), files, new TrashCompleteCallback(this));
        } else {
            CmdProgressDialog2.showProgress(activity, 3, activity.getString(R.string.delete_job), "", paths, new DeleteCompleteCallback(this));
        }
    }
}
