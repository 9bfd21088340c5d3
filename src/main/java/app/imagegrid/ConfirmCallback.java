/*
 * Takes the answer from the delete confirmation dialog and starts the removal job. When the user
 * confirms and useTrash is true, the paths become File objects for the move-to-trash progress
 * dialog with a TrashCallback. Otherwise the string paths go to the command progress dialog with a
 * DeleteCallback. Both callbacks reach back through this object's controller and paths fields.
 */
package app.imagegrid;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

import dialog.BiCallback;

class ConfirmCallback extends BiCallback<Boolean, Boolean> {

    final ArrayList paths;
    final ImageGridController controller;

    ConfirmCallback(ImageGridController controller, ArrayList paths) {
        this.paths = paths;
        this.controller = controller;
    }

    @Override
    public void onResult(Boolean confirmed, Boolean useTrash) {
        // A null or false confirmation ends here and starts no job.
        if (confirmed != null && confirmed.booleanValue()) {
            if (useTrash != null && useTrash.booleanValue()) {
                File[] selectedFiles = new File[paths.size()];
                for (int i = 0; i < paths.size(); i++) {
                    selectedFiles[i] = new File((String) paths.get(i));
                }
                MoveTrashCanProgressDialog2.show(controller.activity, controller.activity.getString(R.string.to_trash_job), selectedFiles, new TrashCallback( this));
            } else {
                CmdProgressDialog2.showProgress(controller.activity, 3, controller.activity.getString(R.string.delete_job), "", paths, new DeleteCallback( this, confirmed));
            }
        }
    }
}
