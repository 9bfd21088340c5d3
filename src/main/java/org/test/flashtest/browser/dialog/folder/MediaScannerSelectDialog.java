/*
 * Lets the user choose between scanning with the system or with this app. An include-subfolders
 * checkbox is enabled by onClick only while the this-app option is checked. showSelectDialog
 * preselects an option, sets the message, and hides or shows the explanation. On OK it passes
 * (type, includeSubfolder) to the BiCallback: 1 for system, 2 for this app, and 0 when nothing is
 * checked. Cancel, dismiss and the negative button pass (null, null). The shared done flag limits
 * the callback to one call, and no choice is stored.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialog;
import org.test.flashtest.util.ThemeUtil;

import dialog.BiCallback;

import app.dialog.DialogHelper2;

public class MediaScannerSelectDialog extends RoundCornerAlertDialog implements View.OnClickListener {

    /**
     * The dialog exists from the Builder's constructor, so create returns one instance. Buttons
     * added after create still attach to it.
     */
    static public class Builder {
        private MediaScannerSelectDialog dialog;

        public Builder(Context context) {
            dialog = new MediaScannerSelectDialog(context);
        }

        public MediaScannerSelectDialog create() {
            return dialog;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }
    }

    private Context context;
    private RadioGroup radioGroup;
    private RadioButton systemRadio;
    private RadioButton thisAppRadio;
    private CheckBox subFolderCheck;

    private TextView messageText;
    private TextView explainText;

    /**
     * Shared through getDoneFlag by the cancel listener, the dismiss listener and both button
     * listeners.
     */
    private AtomicBoolean done = new AtomicBoolean(false);
    private boolean pending = false;

    protected MediaScannerSelectDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup customView = (ViewGroup) inflater.inflate(R.layout.media_scanner_select_dialog, null);

        radioGroup = (RadioGroup) customView.findViewById(R.id.selectRG);
        systemRadio = (RadioButton) customView.findViewById(R.id.bySystemRadio);
        thisAppRadio = (RadioButton) customView.findViewById(R.id.byThisAppRadio);
        subFolderCheck = (CheckBox) customView.findViewById(R.id.includeSubFolderChk);

        messageText = (TextView) customView.findViewById(R.id.messageTv);
        explainText = (TextView) customView.findViewById(R.id.explainTv);

        // Only the two radios get this listener, so taps on them are what update the checkbox's
        // enabled state.
        systemRadio.setOnClickListener(this);
        thisAppRadio.setOnClickListener(this);

        setView(customView, 0, 0, 0, 0);
    }

    public static MediaScannerSelectDialog showSelectDialog(Context context, String title, String message, int select, boolean hideExplain, BiCallback biCallback) {
        Builder builder = new Builder(context);
        final MediaScannerSelectDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!dialog.getDoneFlag().get()) {
                    dialog.getDoneFlag().set(true);
                    biCallback.onResult(null, null);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialog.getDoneFlag().get()) {
                    dialog.getDoneFlag().set(true);
                    biCallback.onResult(null, null);
                }
            }
        });

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Set first so that the dismissal following the button press doesn't also report
                // (null, null).
                dialog.getDoneFlag().set(true);

                int id = dialog.radioGroup.getCheckedRadioButtonId();
                int type = 0;
                boolean includeSubfolder = false;
                if (id == dialog.systemRadio.getId()) {
                    type = 1;
                } else if (id == dialog.thisAppRadio.getId()) {
                    type = 2;
                    // The checkbox is read only for the this-app choice. With the system option,
                    // includeSubfolder stays false even if the box is checked.
                    includeSubfolder = dialog.subFolderCheck.isChecked();
                } else {
                    type = 0;
                }

                biCallback.onResult(type, includeSubfolder);
            }

        });

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (!dialog.getDoneFlag().get()) {
                    dialog.getDoneFlag().set(true);
                    biCallback.onResult(null, null);
                }
            }
        });

        dialog.setTitle(title);
        int iconRedId = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(context)) {
            iconRedId = DialogHelper2.getInfoIcon(2);
        }
        dialog.setIcon(iconRedId);
        // A String argument picks the setMessage(String) overload below, which writes into the
        // custom messageTv instead of the AlertDialog's own message area.
        dialog.setMessage(message);

        switch (select) {
        // default shares case 0, so a select value other than 1 or 2 leaves both radios unchecked.
        default:
        case 0:
            break;
        case 1:
            dialog.radioGroup.check(dialog.systemRadio.getId());
            break;
        case 2:
            dialog.radioGroup.check(dialog.thisAppRadio.getId());
            break;
        }

        // GONE also frees the space the explanation takes in the layout.
        if (hideExplain) {
            dialog.explainText.setVisibility(View.GONE);
        } else {
            dialog.explainText.setVisibility(View.VISIBLE);
        }

        dialog.show();
        return dialog;
    }

    public AtomicBoolean getDoneFlag() {
        return done;
    }

    /**
     * Overloads AlertDialog's setMessage(CharSequence) instead of overriding it, because the
     * parameter is a String.
     */
    public void setMessage(String message) {
        messageText.setText(message);
    }

    @Override
    public void onClick(View v) {
        // After a tap on either radio, the checkbox is enabled exactly when the this-app option is
        // checked.
        if (systemRadio == v || thisAppRadio == v) {
            if (thisAppRadio.isChecked()) {
                subFolderCheck.setEnabled(true);
            } else {
                subFolderCheck.setEnabled(false);
            }
        }
    }
}
