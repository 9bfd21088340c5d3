/*
 * Builds ProgressDialog instances themed to match the app: the device-default light theme when
 * ThemeUtil reports a light theme, otherwise the dark one. createProgressDialog returns a dialog
 * that is not yet shown, for the caller to configure. show configures and displays a dialog in a
 * single call.
 */
package org.test.flashtest.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogX {

    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog;
        if (ThemeUtil.isUsingLightTheme(context)) {
            dialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            dialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        }
        // This only blocks dismissal by an outside touch; whether the dialog can be cancelled is
        // left to the caller, as ProgressDialogTask does.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Setting cancelable to false and indeterminate to false
     */
    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false, false);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog;
        if (ThemeUtil.isUsingLightTheme(context)) {
            dialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            dialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        }

        // With cancelable false, the back key does not close the dialog, so the caller must
        // dismiss it.
        dialog.setCancelable(cancelable);
        dialog.setIndeterminate(indeterminate);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

}
