/*
 * Receives the error from a restore run; when it is a MoveFileException of type ALREADY_EXIST and
 * the activity is still open, it asks yes or no, and OverwriteConfirmCallback restores this whole
 * list again with overwrite set. Other errors are ignored, and anything thrown while showing the
 * prompt is logged.
 */
package trashcan.activities;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

import trashcan.except.MoveFileException;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

class RestoreErrorCallback extends ResultCallback2 {
    final RecycleBinActivity activity;
    final ArrayList list;

    RestoreErrorCallback(RecycleBinActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }

    void onMoveError(Exception err) {
        try {
            if (activity.isFinishing() == false) {
                if (err != null && err instanceof MoveFileException) {
                    MoveFileException.ErrorType errType = ((MoveFileException) err).getErrorType();
                    if (errType == MoveFileException.ErrorType.ALREADY_EXIST) {
                        String msg = activity.getString(R.string.recyclebin_move_type_when_exist);
                        DialogHelper2.showYesNoDialog(activity, "", msg, new OverwriteConfirmCallback(this));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void run(Object o) {
        onMoveError((Exception) o);
    }
}
