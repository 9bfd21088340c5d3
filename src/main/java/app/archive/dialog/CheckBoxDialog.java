/*
 * Shows a dialog with a message and one checkbox set to `checked`, then reports the outcome
 * through the callback. Pressing either button first stores the checkbox state in result[0], then
 * calls the callback with true for OK and false for Cancel. Cancelling by other means reports
 * false without touching result[0].
 */
package app.archive.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ThemeUtil;

import dialog.ResultCallback2;
import app.dialog.DialogHelper2;

public abstract class CheckBoxDialog {

  public static void show(final Context context, String title,
                                String msg, String checkboxMsg,
                                final boolean[] result, final boolean checked,
                                final ResultCallback2 callback) {
    // A destroyed Activity gets no dialog, and in that case the callback is never called.
    if (context != null && context instanceof Activity) {
      if (ActivityUtil.isActivityDestroyed((Activity) context)) return;
    }
    AlertDialog.Builder builder;
    builder = new RoundCornerAlertBuilder(context);
    builder.setTitle(title);

    LayoutInflater inflater = LayoutInflater.from(context);
    View layout = inflater.inflate(R.layout.dialog_checkbox, null);
    TextView tv = (TextView) layout.findViewById(R.id.dialogMessage);
    tv.setText(msg);

    final AppCompatCheckBox checkBox = (AppCompatCheckBox) layout.findViewById(R.id.dialogCheckBox);
    checkBox.setText(checkboxMsg);
    checkBox.setChecked(checked);

    builder.setView(layout);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // This is written before the callback runs so the callback can read it, and result must
        // have at least one element.
        result[0] = checkBox.isChecked();

        if (which == DialogInterface.BUTTON_POSITIVE) {
          callback.run(true);
        } else {
          callback.run(false);
        }
      }
    };
    builder.setPositiveButton(R.string.ok, clickListener);
    builder.setNegativeButton(R.string.cancel, clickListener);

    // Dismissing by back or outside touch is reported as false, the same as Cancel.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        callback.run(false);
      }
    });

    // Variant 2 of the info icon replaces variant 0 under a light theme.
    int iconId = DialogHelper2.getInfoIcon(0);
    if (ThemeUtil.isUsingLightTheme(context)) {
      iconId = DialogHelper2.getInfoIcon(2);
    }
    builder.setIcon(iconId);
    builder.create().show();

  }

}
