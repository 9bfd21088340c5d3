/*
 * Runs when the copy job ends, whatever its result: it empties the confirmed path list and
 * refreshes both panels.
 */
package fc.app;

import dialog.ResultCallback2;

class CopyDoneListener extends ResultCallback2 {
    final CopyConfirmListener confirm;

    CopyDoneListener(CopyConfirmListener confirm) {
        this.confirm = confirm;
    }

    public void onCopyFinished(Boolean succeed) {
        confirm.selected.clear();
        confirm.choice.compare.refreshPanels();
    }

    @Override
    public void run(Object o) {
        onCopyFinished((Boolean) o);
    }
}
