package fc.app;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

import app.compare.ui.FileListView;

import dialog.BiCallback;

/**
 * Acts on the delete dialog's answer for the given paths. action is the side refreshed after the
 * job, and panel is refreshed as soon as the answer arrives.
 */
class DeleteCallback extends BiCallback {
    /** The FC instance */
    final FolderCompare compare;
    /** The file paths selected for deletion */
    final ArrayList paths;
    /** Action represents panel side (1=left, 2=right) */
    final int action;
    /** The panel containing the selected items */
    final FileListView panel;

    DeleteCallback(FolderCompare compare, ArrayList paths, int action, FileListView panel) {
        this.compare = compare;
        this.paths = paths;
        this.action = action;
        this.panel = panel;
    }

    @Override
    public void onResult(Object ok, Object toTrashCan) {
        onDeleteDecided((Boolean)ok, (Boolean)toTrashCan);
    }

    /**
     * Called with the user's delete choice
     *
     * @param ok	delete confirm or canceled
     * @param toTrashCan	Do you want move to trash can?
     */
    public void onDeleteDecided(Boolean ok, Boolean toTrashCan) {
        // A null or false ok counts as cancel and skips straight to the refresh below.
        if (ok != null && ok) {
            if (paths.size() == 0) {
                if (action == 1)
                    compare.leftPanel.refreshList();
                else
                    compare.rightPanel.refreshList();
                return;
            }

            // Trash moves take File objects, while permanent delete runs job code 3 with an empty
            // destination on the raw path list.
            if (toTrashCan != null && toTrashCan) {
                File[] files = new File[paths.size()];
                for (int x=0; x<paths.size(); x++)
                    files[x] = new File((String)paths.get(x));
                MoveTrashCanProgressDialog2.show(compare, compare.getString(R.string.to_trash_job), files, new TrashConfirmListener(this));
            } else {
                CmdProgressDialog2.showProgress(compare, 3,
                        compare.getString(R.string.delete_job), "",
                        paths, new DeleteConfirmListener(this));
            }
        }

        // Runs in every case and before any started job has finished.
        panel.refreshList();
    }
}
