/*
 * Shows and saves the encoding page of the server editor for the shared
 * FtpSelectServerActivity.selectedServer. onCreate fills the encoding spinner from the ftpencoding
 * string array and preselects the entry that matches the stored encoding. The connect and
 * send-mode widgets are set up but hidden. On save, the chosen encoding is written back to the
 * shared object and the whole object is persisted through FtpServerDb. That only happens once a
 * host exists; otherwise the user is sent to the first tab of an enclosing FtpSettingTabActivity.
 */
package org.nornevio;

import settings.AppSettings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import ftpserver.storage.FtpServerDb;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class FtpAdavancedSettingActivity extends MyAppCompatActivity implements View.OnClickListener {

    private TextView encodingLabel;
    private Spinner encodingSpinner;
    private TextView connectModeLabel;
    private Spinner connectModeSpinner;
    private TextView sendModeLabel;
    private Spinner sendModeSpinner;
    private Button saveButton;
    private Button cancelButton;

    /**
     * Display strings from the ftpencoding array. When an entry holds a name in parentheses, only
     * that inner part is stored on save.
     */
    private String encodingNames[];
    /**
     * Fixed two entries shown in a spinner that onCreate hides; onClick never reads its selection.
     */
    private String connectModes[];

    /**
     * Walks up the getParent chain and returns the first FtpSettingTabActivity ancestor. Returns
     * null when this activity is not embedded in one, for example when started on its own.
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
     * Puts retOk under "result" while the result code is always RESULT_OK, so callers learn
     * success from the extra. When there is a tab host, the result is set on it and it is
     * finished, so the whole editor closes rather than just this page.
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
            // An empty host means the basic page holds no host yet. selectedServer is non-null
            // here because onCreate finishes when it is null.
            if (!TextUtils.isEmpty(FtpSelectServerActivity.selectedServer.getHost())) {
                String encoding = (String) encodingSpinner.getSelectedItem();
                if (encoding != null && encoding.length() > 0) {
                    // Keep only the text between the parentheses, if any
                    int pos1 = encoding.indexOf('(');
                    int pos2 = encoding.indexOf(')');
                    // Both parentheses are needed, '(' must not be the first character, and at
                    // least one character must sit between them. "Western (ISO-8859-1)" becomes
                    // "ISO-8859-1", while "(x)" or "A()" are stored whole.
                    if (pos1 > 0 && pos2 > pos1 + 1) {
                        encoding = encoding.substring(pos1 + 1, pos2);
                    }
                    FtpSelectServerActivity.selectedServer.setEncoding(encoding);
                }

                // Saves every field of the shared object, including those set on the basic page.
                // On failure only this activity finishes, with no result set.
                FtpServerDb db = new FtpServerDb(ImageViewerApp.ftpServerDb);
                if (db.save(FtpSelectServerActivity.selectedServer)) {
                    returnResult(true);
                } else {
                    ToastUtil.show(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
                    finish();
                }
            } else {
                ToastUtil.show(this, getString(R.string.ftp_input_basic_setting), Toast.LENGTH_SHORT);
                // Moves to the first tab so the user can enter the host; without a tab host only
                // the toast appears.
                FtpSettingTabActivity tab = getFtpSettingTab();
                if (tab != null) {
                    tab.getTabHost().setCurrentTab(0);
                }
            }
        } else if (cancelButton == v) {
            // Cancel sets RESULT_CANCELED on this activity only, not on an enclosing tab host.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's chosen language after a configuration change.
        Util.changeLanguage(this);
    }

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it. Index 1 selects the dark style, 2 and 3 the white one, and any other value
        // keeps the activity's existing theme.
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
        setContentView(R.layout.ftp_advancedsetting);

        connectModes = new String[]{"Manual", "Basic"};
        encodingNames = getResources().getStringArray(R.array.ftpencoding);
        encodingLabel = (TextView) findViewById(R.id.encodingTv);
        encodingSpinner = (Spinner) findViewById(R.id.encodingSpn);
        connectModeLabel = (TextView) findViewById(R.id.connectModeTv);
        connectModeSpinner = (Spinner) findViewById(R.id.connectModeSpn);
        sendModeLabel = (TextView) findViewById(R.id.sendModeTv);
        sendModeSpinner = (Spinner) findViewById(R.id.sendModeSpn);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The listeners are already attached, but with no shared server there is nothing to edit,
        // so the activity closes before the spinners are filled.
        if (FtpSelectServerActivity.selectedServer == null) {
            finish();
            return;
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Arrays.asList(encodingNames));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encodingSpinner.setAdapter(spinnerArrayAdapter);

        String encoding = FtpSelectServerActivity.selectedServer.getEncoding();
        FtpSettingTabActivity tab = getFtpSettingTab();
        // The lowercase stored value is searched as a substring of each lowercase display name,
        // and the first hit wins. For example, stored "utf-8" selects "Unicode (UTF-8)". With no
        // hit, position 0 is shown.
        if (StringUtils.isNotNull(encoding)) {
            encoding = encoding.toLowerCase();
            int position = 0;
            for (int i = 0; i < encodingNames.length; i++) {
                String value = encodingNames[i].toLowerCase();
                if (value.contains(encoding)) {
                    position = i;
                    break;
                }
            }
            encodingSpinner.setSelection(position);
        }

        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Arrays.asList(connectModes));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectModeSpinner.setAdapter(spinnerArrayAdapter);
        // The connect-mode and send-mode controls stay hidden; the save path reads neither of
        // them.
        connectModeSpinner.setSelection(0);
        connectModeLabel.setVisibility(View.GONE);
        connectModeSpinner.setVisibility(View.GONE);
        sendModeLabel.setVisibility(View.GONE);
        sendModeSpinner.setVisibility(View.GONE);

        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

}
