/*
 * Edits the nine read, write and execute bits of a file through checkboxes and writes them with
 * PermissionWriter. The static show method stores the file, its permission string and the
 * callback, then shows the dialog. onCreate sets the left icon and calls bindViews, which wires
 * the listeners and fills the boxes from that string. A box click recomputes the octal label, and
 * OK saves and re-reads the file's permission string. Cancel or a cancel gesture hands the current
 * string to the callback, and a failed save resets the boxes from the last known string.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;
import fileutil.Md5Calculator;
import fileutil.PermissionWriter;
import app.dialog.DialogHelper2;

public class FilePermissionDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private Context context;
    private File targetFile;
    /**
     * Permission string whose characters 1 to 9 drive the boxes. After a successful save it is
     * replaced only when getPermissionString sets its changed flag, and it is the value the
     * callback receives.
     */
    private String permissionString;
    private ResultCallback2 callback;
    private CheckBox userReadBox;
    private CheckBox userWriteBox;
    private CheckBox userExecBox;
    private CheckBox groupReadBox;
    private CheckBox groupWriteBox;
    private CheckBox groupExecBox;
    private CheckBox pubReadBox;
    private CheckBox pubWriteBox;
    private CheckBox pubExecBox;
    private TextView permissionText;
    private Button okButton;
    private Button cancelButton;
    private PermissionWriter permissionWriter;

    public FilePermissionDialog(Context context) {
        super(context, R.style.Theme_TitledDialog);
        this.context = context;
    }

    private void bindViews() {
        userReadBox = (CheckBox) findViewById(R.id.userReadCB);
        userWriteBox = (CheckBox) findViewById(R.id.userWriteCB);
        userExecBox = (CheckBox) findViewById(R.id.userExecCB);

        groupReadBox = (CheckBox) findViewById(R.id.gpReadCB);
        groupWriteBox = (CheckBox) findViewById(R.id.gpWriteCB);
        groupExecBox = (CheckBox) findViewById(R.id.gpExecCB);

        pubReadBox = (CheckBox) findViewById(R.id.pubReadCB);
        pubWriteBox = (CheckBox) findViewById(R.id.pubWriteCB);
        pubExecBox = (CheckBox) findViewById(R.id.pubExecCB);

        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        permissionText = (TextView) findViewById(R.id.permissionValTv);

        userReadBox.setOnClickListener(this);
        userWriteBox.setOnClickListener(this);
        userExecBox.setOnClickListener(this);

        groupReadBox.setOnClickListener(this);
        groupWriteBox.setOnClickListener(this);
        groupExecBox.setOnClickListener(this);

        pubReadBox.setOnClickListener(this);
        pubWriteBox.setOnClickListener(this);
        pubExecBox.setOnClickListener(this);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        setOnCancelListener(this);

        // Runs last, after every box and the label have been bound, because it sets all nine boxes
        // and then the label.
        loadPermissions();
    }

    // shows the permissions as an octal value, e.g. "755"
    private void updatePermissionText() {
        String perm = "";
        // Each group sums read 4, write 2 and exec 1. User rwx gives 7, group r-x gives 5 and
        // others r-- gives 4, so the label reads 754.
        int tmp = 0;
        if (userReadBox.isChecked()) {
            tmp += 4;
        }
        if (userWriteBox.isChecked()) {
            tmp += 2;
        }
        if (userExecBox.isChecked()) {
            tmp += 1;
        }
        perm += String.valueOf(tmp);
        tmp = 0;
        if (groupReadBox.isChecked()) {
            tmp += 4;
        }
        if (groupWriteBox.isChecked()) {
            tmp += 2;
        }
        if (groupExecBox.isChecked()) {
            tmp += 1;
        }
        perm += String.valueOf(tmp);
        tmp = 0;
        if (pubReadBox.isChecked()) {
            tmp += 4;
        }
        if (pubWriteBox.isChecked()) {
            tmp += 2;
        }
        if (pubExecBox.isChecked()) {
            tmp += 1;
        }
        perm += String.valueOf(tmp);
        permissionText.setText(perm);
    }

    private void loadPermissions() {
        try {
            // skips the file type char; '-' marks a permission that is not set
            byte[] perms = permissionString.substring(1, 10).getBytes();
            if (perms != null) {
                if (perms[0] == 0x2d)
                    userReadBox.setChecked(false);
                else
                    userReadBox.setChecked(true);
                if (perms[1] == 0x2d)
                    userWriteBox.setChecked(false);
                else
                    userWriteBox.setChecked(true);
                if (perms[2] == 0x2d)
                    userExecBox.setChecked(false);
                else
                    userExecBox.setChecked(true);

                if (perms[3] == 0x2d)
                    groupReadBox.setChecked(false);
                else
                    groupReadBox.setChecked(true);
                if (perms[4] == 0x2d)
                    groupWriteBox.setChecked(false);
                else
                    groupWriteBox.setChecked(true);
                if (perms[5] == 0x2d)
                    groupExecBox.setChecked(false);
                else
                    groupExecBox.setChecked(true);

                if (perms[6] == 0x2d)
                    pubReadBox.setChecked(false);
                else
                    pubReadBox.setChecked(true);
                if (perms[7] == 0x2d)
                    pubWriteBox.setChecked(false);
                else
                    pubWriteBox.setChecked(true);
                if (perms[8] == 0x2d)
                    pubExecBox.setChecked(false);
                else
                    pubExecBox.setChecked(true);

                // The label is refreshed only after all nine boxes are set.
                updatePermissionText();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private void savePermissions() {
        boolean ret = false;
        try {
            // Passes the nine box states in user, group, others order, each as read, write, exec.
            boolean saved = permissionWriter.setPermissions(targetFile, userReadBox.isChecked(), userWriteBox.isChecked(), userExecBox.isChecked(), groupReadBox.isChecked(),
                    groupWriteBox.isChecked(), groupExecBox.isChecked(), pubReadBox.isChecked(), pubWriteBox.isChecked(), pubExecBox.isChecked());

            if (saved) {
                // getPermissionString fills changed[0]; when the flag stays false the old string
                // is kept and is what the callback later gets.
                boolean[] changed = new boolean[1];
                String perm = Md5Calculator.getPermissionString(targetFile, changed);
                if (changed[0])
                    permissionString = perm;
            }
            // An exception leaves ret false, so the error is reported as a failed save.
            ret = saved;
        } catch (Exception e) {
            LogUtil.e(e);
        }

        if (ret) {
            ToastUtil.show(context, context.getString(R.string.msg_success_to_save), Toast.LENGTH_LONG);
        } else {
            ToastUtil.show(context, context.getString(R.string.msg_fail_to_save), Toast.LENGTH_LONG);
            // Resets the boxes from permissionString, the last known state, which undoes the
            // unsaved ticks.
            loadPermissions();
        }
    }

    public static FilePermissionDialog show(Context context, String title, File targetFile, String permissionText, final ResultCallback2 callback) {
        FilePermissionDialog dlg = new FilePermissionDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.targetFile = targetFile;
        dlg.permissionString = permissionText;
        dlg.callback = callback;
        dlg.setTitle(title);
        dlg.show();
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Because a successful save may have replaced permissionString, going back after a save
        // passes the new permissions.
        callback.run(permissionString);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // Saving leaves the dialog open; only Cancel or a cancel gesture closes it and runs
            // the callback.
            savePermissions();
        } else if (v == cancelButton) {
            callback.run(permissionString);
            dismiss();
        } else {
            // Any other click comes from one of the nine boxes, which all share this listener.
            updatePermissionText();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_permission_dialog);

        int infoIcon = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(getContext())) {
            infoIcon = DialogHelper2.getInfoIcon(2);
        }
        // The left-icon feature requested in show is what allows this icon to be set on the
        // window.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon);

        permissionWriter = new PermissionWriter();

        bindViews();
    }
}
