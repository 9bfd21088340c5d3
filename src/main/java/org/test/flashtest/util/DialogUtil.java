package org.test.flashtest.util;

import android.app.ProgressDialog;
import android.content.Context;

import app.dialog.DialogHelper2;

/**
 * The app's dialogs (DialogHelper2) under the name other screens use.
 */
public class DialogUtil extends DialogHelper2 {

    public static ProgressDialog createProgressDialog(Context context) {
        return ProgressDialogX.createProgressDialog(context);
    }
}
