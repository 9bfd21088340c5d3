/*
 * Runs when the move job ends, success or not: it empties the confirmed path list and refreshes
 * both panels, as items left one folder for another.
 */
package fc.app;

import dialog.ResultCallback2;

class MoveDoneListener extends ResultCallback2 {
    final MoveConfirmListener confirm;

    MoveDoneListener(MoveConfirmListener confirm) {
        this.confirm = confirm;
    }

    public void onMoveFinished(Boolean succeed) {
        confirm.selected.clear();
        confirm.choice.compare.refreshPanels();
    }

    @Override
    public void run(Object o) {
        onMoveFinished((Boolean) o);
    }
}
