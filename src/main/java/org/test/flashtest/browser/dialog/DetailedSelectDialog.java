/*
 * Lets the user choose whether a selection targets files, folders or both, and optionally narrow
 * it by name prefix, suffix and substring. The static create method stores the starting values and
 * then shows the dialog. onCreate copies those values into the views, so they must be set before
 * show. OK packs the choices into a five-string array for the ResultCallback2, while Cancel, a
 * cancel gesture or a shown-time media removal event each report null. A broadcast receiver is
 * kept from onCreate until onStop or cancel, so that storage going away closes the dialog.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

/**
 * Acts as its own click listener, so one onClick method tells the checkbox and the two buttons
 * apart by identity.
 */
public class DetailedSelectDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private final String tag = "DetailedSelectDialog";

    private Context context;
    private ResultCallback2 callback;
    /**
     * Initial target, matched in onCreate without regard to case. Any other value checks no radio
     * button in code, and with no button checked OK reports all.
     */
    private String filterType;
    /**
     * Starting state of the filter checkbox.
     */
    private boolean useFilter = false;
    private String beginWith;
    private String endWith;
    private String contains;

    private TextView messageView;
    private EditText beginWithEdit;
    private EditText endWithEdit;
    private EditText containsEdit;
    private RadioGroup targetGroup;
    private RadioButton fileRadio;
    private RadioButton folderRadio;
    private RadioButton allRadio;
    private Button okButton;
    private Button cancelButton;

    private CheckBox useFilterCheck;
    private MediaEventReceiver receiver;

    public DetailedSelectDialog(Context context, ResultCallback2 callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Disabled fields keep their text; OK ignores that text unless the box is checked.
     */
    private void updateFilterEnabled() {
        if (useFilterCheck.isChecked()) {
            beginWithEdit.setEnabled(true);
            endWithEdit.setEnabled(true);
            containsEdit.setEnabled(true);
        } else {
            beginWithEdit.setEnabled(false);
            endWithEdit.setEnabled(false);
            containsEdit.setEnabled(false);
        }
    }

    public static DetailedSelectDialog create(Context context, String title, String filterType, String useFilter, String beginWith, String endWith, String contains,
                                              final ResultCallback2 callback) {
        DetailedSelectDialog dlg = new DetailedSelectDialog(context, callback);
        // Requested before show, because window features must be set before onCreate installs the
        // content view.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.setTitle(title);
        dlg.filterType = filterType;
        // Only the exact string true turns the filter on; null, True or yes leave it off.
        dlg.useFilter = "true".equals(useFilter);
        dlg.beginWith = beginWith;
        dlg.endWith = endWith;
        dlg.contains = contains;
        // show runs onCreate, which reads the fields assigned just above.
        dlg.show();
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        callback.run(null);
        // Unregistered here as well as in onStop. The field is nulled after each, so whichever
        // path comes second skips it.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (useFilterCheck == v) {
            updateFilterEnabled();
        } else if (okButton == v) {
            // result: target type, filter flag, begins with, ends with, contains
            String[] pats = new String[5];
            // With no button checked the id is -1, which matches neither radio and falls through
            // to all.
            if (targetGroup.getCheckedRadioButtonId() == fileRadio.getId()) {
                pats[0] = "file";
            } else if (targetGroup.getCheckedRadioButtonId() == folderRadio.getId()) {
                pats[0] = "folder";
            } else {
                pats[0] = "all";
            }

            if (useFilterCheck.isChecked()) {
                pats[1] = "true";
                pats[2] = beginWithEdit.getText().toString();
                pats[3] = endWithEdit.getText().toString();
                pats[4] = containsEdit.getText().toString();
                // all filter fields are empty, the dialog stays open
                if (pats[2].length() == 0 && pats[3].length() == 0 && pats[4].length() == 0) {
                    ToastUtil.show(context, context.getString(R.string.input_file_name_filter), Toast.LENGTH_SHORT);
                    return;
                }
            } else {
                // Slots 2 to 4 are empty rather than null, so every slot of the result is a
                // non-null string.
                pats[1] = "false";
                pats[2] = "";
                pats[3] = "";
                pats[4] = "";
            }
            // For example, folder chosen with the filter on and only the ends-with field set to
            // .txt gives {folder, true, "", .txt, ""}.
            callback.run(pats);
            // dismiss does not fire onCancel, so the callback runs only once.
            dismiss();
        } else if (cancelButton == v) {
            callback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detailed_select_dialog);

        this.setOnCancelListener(this);

        useFilterCheck = (CheckBox) findViewById(R.id.useFileFilterChk);
        messageView = (TextView) findViewById(R.id.inputMsgTv);
        messageView.setText(R.string.input_select_filetype);

        beginWithEdit = (EditText) findViewById(R.id.beginwithEd);
        // Each field is single-line text with a Done action, so the IME shows Done and does not
        // add new lines.
        beginWithEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        beginWithEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        endWithEdit = (EditText) findViewById(R.id.endwithEd);
        endWithEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        endWithEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        containsEdit = (EditText) findViewById(R.id.containwithEd);
        containsEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        containsEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        targetGroup = (RadioGroup) findViewById(R.id.targetRG);
        fileRadio = (RadioButton) findViewById(R.id.fileRB);
        folderRadio = (RadioButton) findViewById(R.id.folderRB);
        allRadio = (RadioButton) findViewById(R.id.allRB);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        useFilterCheck.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if ("all".equalsIgnoreCase(filterType)) {
            allRadio.setChecked(true);
        } else if ("file".equalsIgnoreCase(filterType)) {
            fileRadio.setChecked(true);
        } else if ("folder".equalsIgnoreCase(filterType)) {
            folderRadio.setChecked(true);
        }

        // The fields are filled even when the filter is off and are then disabled, so checking the
        // box later shows the starting text.
        useFilterCheck.setChecked(this.useFilter);
        beginWithEdit.setText(beginWith);
        endWithEdit.setText(endWith);
        containsEdit.setText(contains);
        updateFilterEnabled();

        // adds media mount event receiver
        receiver = new MediaEventReceiver();
        // API 33 added the overload that takes an exported flag; older levels only have the
        // two-argument form.
        if (android.os.Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(receiver, receiver.createFilter());
        } else {
            context.registerReceiver(receiver, receiver.createFilter(), Context.RECEIVER_EXPORTED);
        }

    }

    /**
     * Dialog.dismiss also leads here, so OK, Cancel and media events release the receiver as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            // Covers eject, removal, unmount and sharing of storage. The file scheme is needed
            // because these intents carry a file URI, and a filter with no scheme would not match
            // them.
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context arg0, Intent intent) {
            LogUtil.d(tag, "Received MEDIA event: " + intent);
            // Acts only while the dialog is shown. With an Activity context it also requires that
            // the Activity is not finishing, while a null or non-Activity context always passes;
            // an error from dismiss is only logged.
            if (isShowing() && (context == null || !(context instanceof Activity) || !((Activity) context).isFinishing())) {
                callback.run(null);
                try {
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

    }
}
