/*
 * Receives the delete dialog's answer for the viewer's paths. A non-null true answer with
 * forceDelete also true hands the files to MoveTrashCanProgressDialog2 with a TrashCallback; true
 * without forceDelete runs CmdProgressDialog2 on the path strings with a CmdDeleteCallback. A
 * false or null answer does nothing. Both result callbacks read activity and paths back from this
 * object to call removeDeletedItems.
 */
package org.test.flashtest.viewer;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

import dialog.BiCallback;

class DeleteConfirmCallback extends BiCallback {
    final ArrayList paths;
    final AniImageViewerFastActivity activity;

    DeleteConfirmCallback(AniImageViewerFastActivity activity, ArrayList paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public void onResult(Object ok, Object forceDelete) {
        onConfirmed((Boolean) ok, (Boolean) forceDelete);
    }

    public void onConfirmed(final Boolean ok, final Boolean forceDelete) {
        if (ok != null && ok) {
            if (forceDelete != null && forceDelete) {

                final File[] files = new File[paths.size()];
                for (int i = 0; i < paths.size(); i++) {
                    File f = new File((String) paths.get(i));
                    files[i] = f;
                }

                MoveTrashCanProgressDialog2.show(activity, activity.getString(R.string.to_trash_job), files, new TrashCallback(DeleteConfirmCallback.this));
                return;
            }
            CmdProgressDialog2.showProgress(activity, 3, activity.getString(R.string.delete_job), "", paths, new CmdDeleteCallback(DeleteConfirmCallback.this, ok));
        }
    }
}
