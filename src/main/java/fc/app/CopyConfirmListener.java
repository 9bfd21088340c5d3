/*
 * Handles the answer to the copy confirmation raised from a drag-and-drop choice. A yes starts the
 * copy progress dialog into the choice's destination with the confirmed paths, and
 * CopyDoneListener receives the job's end. Any other answer refreshes the panel the choice names.
 */
package fc.app;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;

import dialog.ResultCallback2;

class CopyConfirmListener extends ResultCallback2 {

    /** The choice confirm callback */
    final CopyMoveChoiceListener choice;
    /** The paths selected for copy */
    final ArrayList selected;

    CopyConfirmListener(CopyMoveChoiceListener choice, ArrayList selected) {
        this.choice = choice;
        this.selected = selected;
    }

    public void onCopyConfirmed(Boolean ok) {
        // Only an explicit true starts the copy; null falls to the refresh branch like false.
        if (ok != null && ok) {
            CmdProgressDialog2.showProgress(choice.compare, 1,
                    choice.compare.getString(R.string.copy_job), choice.destPath,
                    selected, new CopyDoneListener(this));
        } else {
            // Side 1 refreshes the left panel; any other value refreshes the right.
            if (choice.action == 1)
                choice.compare.leftPanel.refreshList();
            else
                choice.compare.rightPanel.refreshList();
        }
    }

    @Override
    public void run(Object o) {
        onCopyConfirmed((Boolean) o);
    }
}
