/*
 * Edits the host, port, credentials and remote directory of the shared
 * FtpSelectServerActivity.selectedServer and saves them through FtpServerDb. onCreate copies the
 * object's fields into the form. The save click validates host and port, writes all fields back
 * and persists the object. It then either moves an enclosing FtpSettingTabActivity to its second
 * tab, when that host reports add mode, or returns a result. The anonymous checkbox disables the
 * name and password fields while checked, and those credentials are stored empty on save.
 */
package org.nornevio;

import settings.AppSettings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ftpserver.storage.FtpServerDb;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class FtpBasicSettingActivity extends MyAppCompatActivity implements View.OnClickListener {

    private TextView serverAddrLabel;
    private EditText serverAddrEdit;
    private TextView portLabel;
    private EditText portEdit;
    private TextView nameLabel;
    private EditText nameEdit;
    private TextView passwordLabel;
    private EditText passwordEdit;
    private TextView pathLabel;
    private EditText pathEdit;
    private Button saveButton;
    private Button cancelButton;
    private CheckBox anonymousCheckBox;

    /**
     * Walks up the getParent chain and returns the first FtpSettingTabActivity ancestor, or null
     * when this page is not embedded in one.
     */
    private FtpSettingTabActivity getFtpSettingTab() {
        FtpSettingTabActivity tab = null;
        Activity parent = this.getParent();
        while (parent != null) {
            if (parent instanceof FtpSettingTabActivity) {
                tab = (FtpSettingTabActivity) parent;
                break;
            }
            parent = parent.getParent();
        }
        return tab;
    }

    /**
     * Moves to tab 1, the encoding page, only when hosted in the tab activity; otherwise it does
     * nothing.
     */
    private void switchToAdvancedTab() {
        FtpSettingTabActivity tab = getFtpSettingTab();
        if (tab != null) {
            tab.getTabHost().setCurrentTab(1);
        }
    }

    /**
     * The result code is always RESULT_OK and success travels in the "result" extra. When a tab
     * host exists, the result goes to it and it is finished, closing the whole editor.
     */
    private void returnResult(boolean retOk) {
        Activity tab = getFtpSettingTab();
        if (tab != null) {
            Intent intent = new Intent();
            intent.putExtra("result", retOk);
            tab.setResult(Activity.RESULT_OK, intent);
            tab.finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", retOk);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (saveButton == v) {
            // Nothing is written to selectedServer until the host and port checks both pass. The
            // host is used untrimmed, so a single space counts as non-empty.
            String serverAddr = serverAddrEdit.getText().toString();
            if (TextUtils.isEmpty(serverAddr)) {
                ToastUtil.show(this, getString(R.string.ftp_input_server_addr), Toast.LENGTH_SHORT);
                serverAddrEdit.requestFocus();
                return;
            }

            String portStr = portEdit.getText().toString().trim();
            // A blank port means 21, while non-numeric text such as "2a1" aborts the save. No
            // range is checked, so any value Integer.parseInt accepts, for example "-5", is stored
            // as given.
            int port = 21;
            if (portStr.length() > 0) {
                try {
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException e) {
                    LogUtil.e(e);
                    ToastUtil.show(this, getString(R.string.ftp_input_server_port), Toast.LENGTH_SHORT);
                    portEdit.requestFocus();
                    return;
                }
            }

            String username = nameEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            String destdir = pathEdit.getText().toString();

            // With the checkbox on, the credentials are stored empty whatever text the disabled
            // fields still hold.
            if (anonymousCheckBox.isChecked()) {
                username = "";
                password = "";
            }

            FtpSelectServerActivity.selectedServer.setHost(serverAddr);
            FtpSelectServerActivity.selectedServer.setPort(port);
            FtpSelectServerActivity.selectedServer.setUsername(username);
            FtpSelectServerActivity.selectedServer.setPassword(password);
            FtpSelectServerActivity.selectedServer.setRemoteDir(destdir);
            // setSecure receives the anonymous checkbox state, and onCreate reads isSecure back
            // into the checkbox, so the two stay paired across edits.
            FtpSelectServerActivity.selectedServer.setSecure(anonymousCheckBox.isChecked());

            FtpServerDb db = new FtpServerDb(ImageViewerApp.ftpServerDb);
            // In add mode a successful save moves on to the encoding page instead of closing. The
            // record is already persisted at that point, before any encoding is chosen.
            if (db.save(FtpSelectServerActivity.selectedServer)) {
                FtpSettingTabActivity tab = getFtpSettingTab();
                if (tab != null && tab.getAddMode()) {
                    switchToAdvancedTab();
                } else {
                    returnResult(true);
                }
            } else {
                // On a failed save only this page finishes, with no result set.
                ToastUtil.show(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
                finish();
            }
        } else if (cancelButton == v) {
            // Cancel sets RESULT_CANCELED on this activity only, not on an enclosing tab host.
            setResult(RESULT_CANCELED);
            finish();
        } else if (anonymousCheckBox == v) {
            // Disabled fields keep their text. Re-enabling also calls setFocusableInTouchMode,
            // because setFocusable(false) clears touch-mode focusability as well.
            if (anonymousCheckBox.isChecked()) {
                nameEdit.setEnabled(false);
                nameEdit.setFocusable(false);
                passwordEdit.setEnabled(false);
                passwordEdit.setFocusable(false);
            } else {
                nameEdit.setEnabled(true);
                nameEdit.setFocusable(true);
                nameEdit.setFocusableInTouchMode(true);
                passwordEdit.setEnabled(true);
                passwordEdit.setFocusable(true);
                passwordEdit.setFocusableInTouchMode(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout inflates with it. Index 1 is dark,
        // 2 and 3 are white, and other values keep the existing theme.
        int themeIdx = AppSettings.getInstance().appTheme;
        switch (themeIdx) {
            case 1: {
                setTheme(R.style.AppCompat_NoActionBar_Black900);
                break;
            }
            case 2:
            case 3: {
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftp_basicsetting);

        serverAddrLabel = (TextView) findViewById(R.id.addrServerTv);
        serverAddrEdit = (EditText) findViewById(R.id.addrServerEt);
        portLabel = (TextView) findViewById(R.id.portServerTv);
        portEdit = (EditText) findViewById(R.id.portServerEt);
        nameLabel = (TextView) findViewById(R.id.nameTv);
        nameEdit = (EditText) findViewById(R.id.nameEt);
        passwordLabel = (TextView) findViewById(R.id.passwordTv);
        passwordEdit = (EditText) findViewById(R.id.passwordEt);
        pathLabel = (TextView) findViewById(R.id.pathTv);
        pathEdit = (EditText) findViewById(R.id.pathEt);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        anonymousCheckBox = (CheckBox) findViewById(R.id.anonymousChk);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        anonymousCheckBox.setOnClickListener(this);

        // Without a shared server there is nothing to edit; the listeners are already attached,
        // but the form is never filled.
        if (FtpSelectServerActivity.selectedServer == null) {
            finish();
            return;
        }

        // Passes a private input-method option that asks the keyboard for English input in the
        // host and user-name fields.
        serverAddrEdit.setPrivateImeOptions("defaultInputmode=english;");
        nameEdit.setPrivateImeOptions("defaultInputmode=english;");

        serverAddrEdit.setText(FtpSelectServerActivity.selectedServer.getHost());
        // Port 21 leaves the field blank. The save path turns a blank field back into 21, so the
        // default round-trips unchanged.
        if (FtpSelectServerActivity.selectedServer.getPort() != 21) {
            portEdit.setText(String.valueOf(FtpSelectServerActivity.selectedServer.getPort()));
        }
        nameEdit.setText(FtpSelectServerActivity.selectedServer.getUsername());
        passwordEdit.setText(FtpSelectServerActivity.selectedServer.getPassword());
        pathEdit.setText(FtpSelectServerActivity.selectedServer.getRemoteDir());
        anonymousCheckBox.setChecked(FtpSelectServerActivity.selectedServer.isSecure());
        // The checked state is applied after the fields are filled, so stored credentials remain
        // visible but disabled.
        if (anonymousCheckBox.isChecked()) {
            nameEdit.setEnabled(false);
            nameEdit.setFocusable(false);
            passwordEdit.setEnabled(false);
            passwordEdit.setFocusable(false);
        }

        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

}
