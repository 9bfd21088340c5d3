/*
 * Receives the copy-or-move choice from the drag-and-drop dialog opened by
 * FolderCompare.dropFiles. It gathers the paths of items still flagged selected, then opens a
 * confirmation dialog whose listener, CopyConfirmListener or MoveConfirmListener, starts the job
 * against destPath. Those listeners read compare, action and destPath back from this object. The
 * action value picks the panel to refresh: 1 for left, anything else for right.
 */
package fc.app;

import com.dalvero.myedit.R;

import fc.dialogs.FCConfirmDialog;

import java.util.ArrayList;

import model.FileItem;

import dialog.ResultCallback2;

class CopyMoveChoiceListener extends ResultCallback2 {
    /** The FC instance*/
    final FolderCompare compare;
    /** The source items selected*/
    final ArrayList items;
    /** The side of the panel to refresh */
    final int action;
    /** The destination path */
    final String destPath;

    CopyMoveChoiceListener(FolderCompare compare, ArrayList items, int action, String destPath) {
        this.compare = compare;
        this.items = items;
        this.action = action;
        this.destPath = destPath;
    }

    public void onChoice(Integer result) {
        // A null result skips the job and only refreshes the panel below.
        if (result != null) {
            final ArrayList paths = new ArrayList();
            for (int i=0; i<items.size(); i++) {
                if (((FileItem)items.get(i)).selected)
                    paths.add(((FileItem)items.get(i)).path);
            }
            // With nothing flagged selected no dialog opens; the panel is refreshed and the method
            // returns early.
            if (paths.size() == 0) {
                if (action == 1)
                    compare.leftPanel.refreshList();
                else
                    compare.rightPanel.refreshList();
                return;
            }
            // 1 asks to copy and 2 to move; any other number opens no dialog.
            if (result == 1) {
                FCConfirmDialog.createAndShow(compare, compare.getString(R.string.copy), compare.getString(org.dalvero.zipperplus7v2.R.string.msg_do_you_want_run),
                        new CopyConfirmListener(this, paths));
            } else if (result == 2) {
                FCConfirmDialog.createAndShow(compare, compare.getString(org.dalvero.zipperplus7v2.R.string.move), compare.getString(org.dalvero.zipperplus7v2.R.string.msg_do_you_want_run),
                        new MoveConfirmListener(this, paths));
            }
        }
        // Reached after a dialog opens as well as on a null result, so the panel list is refreshed
        // on every path except the empty-selection return, which refreshes it itself.
        if (action == 1)
            compare.leftPanel.refreshList();
        else
            compare.rightPanel.refreshList();
    }

    @Override
    public void run(Object o) {
        onChoice((Integer) o);
    }
}
