/*
 * Receives the end of a move-to-trash job; only a true result on an activity that is not finishing
 * triggers the panel refresh through onJobFinished.
 */
package fc.app;

import dialog.ResultCallback2;

class TrashConfirmListener extends ResultCallback2 {
    /** Reference to the outer DeleteCallback */
    final DeleteCallback owner;

    TrashConfirmListener(DeleteCallback owner) {
        this.owner = owner;
    }

    public void onTrashConfirmed(Boolean ok) {
        if (!owner.compare.isFinishing() && ok != null && ok)
            owner.compare.onJobFinished(owner.action, ok);
    }

    @Override
    public void run(Object o) {
        onTrashConfirmed((Boolean) o);
    }
}
