package app.imagegrid;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

import dialog.BiCallback;

/**
 * Handles the delete dialog's answer: confirmed is whether the user confirmed, toTrash whether to
 * move to trash instead of deleting. Both must be Boolean or null.
 */
class DeleteConfirmCallback extends BiCallback {

    final ImageGridController controller;
    final ArrayList selectedPaths;

    DeleteConfirmCallback(ImageGridController controller, ArrayList list) {
        super();
        this.controller = controller;
        selectedPaths = list;
    }

	@Override
	public void onResult(Object confirmed,Object toTrash){
		onConfirm((Boolean) confirmed, (Boolean) toTrash);
	}

	public void onConfirm(final Boolean confirmed, final Boolean justMoveToTrash) {
            if (confirmed != null && confirmed) {
                if (justMoveToTrash != null && justMoveToTrash) {
                    // just move to the trash can
                    File[] files = new File[selectedPaths.size()];
                    // The trash job takes File objects, so each path string is wrapped.
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        files[i] = new File((String) selectedPaths.get(i));
                    }
                    MoveTrashCanProgressDialog2.show(controller.activity, controller.activity.getString(R.string.to_trash_job), files, new TrashDoneCallback(this));
                } else {

                    CmdProgressDialog2.showProgress(controller.activity, 3, controller.activity.getString(R.string.delete_job), "", selectedPaths, new DeleteDoneCallback(this, confirmed));
                }
            }
        }
}
