/*
 * Shows the file browser settings and copies each change into the shared AppSettings object so it
 * takes effect at once. onCreate seeds one preference from AppSettings, loads the layout, fills
 * list summaries, wires a folder picker for the home directory, and only then registers the change
 * listener, so none of its own setup writes reach the handler. onSharedPreferenceChanged parses
 * the stored string for the changed key, updates AppSettings and refreshes that summary; a delayed
 * Runnable enables the system-folder checkbox once Md5Calculator reports it available. The
 * listener is removed in onDestroy.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import dialog.ResultCallback2;
import tools.Md5Calculator;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

import prefs.AppPrefs;

public class FileBrowserPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Starts disabled in onCreate and is only enabled by checkboxUpdater.
     */
    private CheckBoxPreference modifySystemFolderPref;

    /**
     * Created with the activity, so checkboxUpdater runs on the thread that constructed it.
     */
    private Handler handler = new Handler();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // change theme
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.file_browser));

        // Writes the in-memory copy type as a string before the layout is loaded, so the overwrite
        // ListPreference starts at the current AppSettings value; it runs before the listener is
        // registered, so the handler does not see it.
        AppPrefs.setStringPref(this, "overwrite_when_copy_file", String.valueOf(AppSettings.getInstance().copyType));

        addPreferencesFromResource(R.xml.filebrowser_setting);

        modifySystemFolderPref = (CheckBoxPreference) findPreference("fb_enable_modify_systemfolder");
        // The checkbox stays disabled until checkboxUpdater confirms availability; checkboxUpdater
        // is already set here because field initialisers run when the object is constructed,
        // before onCreate.
        modifySystemFolderPref.setEnabled(false);
        // The check is scheduled, one second later, only for one package name; in any other build
        // the checkbox gets an empty title and summary and stays disabled.
        if ("org.dalvero.zipperplus".equals(AppSettings.packageName)) {
            handler.postDelayed(checkboxUpdater, 1000);
        }
        else {
            modifySystemFolderPref.setTitle("");
            modifySystemFolderPref.setSummary("");
        }

        // Summaries use base text, " (*", the selected entry label and ")"; when getEntry returns
        // null because the stored value matches no entry, the XML summary remains.
        ListPreference dpref = (ListPreference) findPreference("fb_viewtype");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.pref_fb_viewtype_summary) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }
        dpref = (ListPreference) findPreference("fb_start_screen");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.pref_fb_start_screen_summary) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }
        final Preference dirPref = findPreference("fb_home_dir");
        if (dirPref != null) {
            // The summary shows the home directory path itself rather than a formatted label.
            dirPref.setSummary(AppSettings.getInstance().homeDir);
            dirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String sourcePath = AppSettings.getInstance().homeDir;
                    File f = new File(sourcePath);
                    // Falls back when the stored folder is missing: e.g. homeDir "/gone" with
                    // external storage present starts at the storage path; if storage is also
                    // absent, sourcePath keeps "/gone", since the empty check only turns an empty
                    // homeDir into "/".
                    if (!f.exists()) {
                        if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
                            sourcePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        }
                        if (TextUtils.isEmpty(sourcePath)) {
                            sourcePath = "/";
                        }
                    }

                    ResultCallback2<String[]> cb = new ResultCallback2<String[]>() {

                        @Override
                        public void run(String[] results) {
                            // Only the first result is used; a null or empty array leaves homeDir
                            // unchanged.
                            if (results != null && results.length >= 1) {
                                AppSettings.getInstance().homeDir = results[0];
                                dirPref.setSummary(AppSettings.getInstance().homeDir);
                                // save changed value
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FileBrowserPreference.this).edit();

                                editor.putString("fb_home_dir", AppSettings.getInstance().homeDir);

                                editor.apply();
                            }
                        }

                    };
                    // Opens the folder dialog at sourcePath and hands the chosen path back through
                    // cb.
                    CmdBrowserDialog.createDialogWithRoot(FileBrowserPreference.this, getString(R.string.fb_start_screen_homedir), sourcePath, 4, "", new File("/"), false, cb);

                    // True marks the click as consumed.
                    return true;
                }
            });
        }

        dpref = (ListPreference) findPreference("fb_how_copy_display_key");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.pref_fb_how_copy_summary) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }

        dpref = (ListPreference) findPreference("overwrite_when_copy_file");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.exist_copy_type) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }

        dpref = (ListPreference) findPreference("fb_file_name_display_type_key");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                // This summary puts the entry label on its own line, unlike the others.
                String txt = getString(R.string.pref_fb_file_name_display_summary) + "\n(*" + cs + ")";
                dpref.setSummary(txt);
            }
        }

        EditTextPreference epref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
        if (epref != null) {
            String txt = epref.getText();
            // The maximum-length field is editable only while fileNameDisplayType is 1; the same
            // rule is reapplied when that type changes.
            if (AppSettings.getInstance().fileNameDisplayType == 1) {
                epref.setEnabled(true);
            }
            else {
                epref.setEnabled(false);
            }
            // An empty stored text leaves the XML summary in place.
            if (!TextUtils.isEmpty(txt)) {
                txt = getString(R.string.pref_fb_file_name_display_maxlen_summary) + " (*" + txt + ")";
                epref.setSummary(txt);
            }
        }

        // Registered last so the setup writes above, such as the copy type seed, do not trigger
        // the handler.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("fb_viewtype".equals(key)) {
            // List values are stored as strings; this and the other list branches parse them with
            // Integer.parseInt, which throws NumberFormatException for any text that is not an
            // integer.
            String viewType = AppPrefs.getStringOr(this, "fb_viewtype", String.valueOf(0));
            AppSettings.getInstance().viewMode = Integer.parseInt(viewType);
            ListPreference dpref = (ListPreference) findPreference("fb_viewtype");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_fb_viewtype_summary) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
        else if ("fb_start_screen".equals(key)) {
            String start = AppPrefs.getStringOr(this, "fb_start_screen", String.valueOf(0));
            AppSettings.getInstance().startScreen = Integer.parseInt(start);
            ListPreference dpref = (ListPreference) findPreference("fb_start_screen");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_fb_start_screen_summary) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
        else if ("fb_home_dir".equals(key)) {
            // Default for a missing stored value: the external storage path if it exists, else
            // "/".
            String sourcePath = "";
            if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
                sourcePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            if (TextUtils.isEmpty(sourcePath)) {
                sourcePath = "/";
            }
            // Rereads the stored value so AppSettings matches what was saved under fb_home_dir.
            AppSettings.getInstance().homeDir = AppPrefs.getStringOr(this, "fb_home_dir", sourcePath);
        }

        else if ("fb_enable_dnd".equals(key)) {
            // getBooleanOr is given the current in-memory value as its default.
            AppSettings.getInstance().enableDragAndDrop = AppPrefs.getBooleanOr(this, "fb_enable_dnd", AppSettings.getInstance().enableDragAndDrop);
        }
        else if ("fb_show_hidden".equals(key)) {
            AppSettings.getInstance().showHidden = AppPrefs.getBooleanOr(this, "fb_show_hidden", AppSettings.getInstance().showHidden);
        }
        else if ("fb_enable_modify_systemfolder".equals(key)) {
            AppSettings.getInstance().enableModifySystemFolder = AppPrefs.getBooleanOr(this, "fb_enable_modify_systemfolder", AppSettings.getInstance().enableModifySystemFolder);
            // Md5Calculator is switched to match the checkbox; the setChecked calls in
            // checkboxUpdater also persist the box's state, which can route back through this
            // branch.
            if (AppSettings.getInstance().enableModifySystemFolder) {
                Md5Calculator.setEnabled(true);
            }
            else {
                Md5Calculator.setEnabled(false);
            }
        }
        else if ("fb_how_copy_display_key".equals(key)) {
            String copyType = AppPrefs.getStringOr(this, "fb_how_copy_display_key", String.valueOf(0));
            AppSettings.getInstance().copyDisplayType = Integer.parseInt(copyType);
            ListPreference dpref = (ListPreference) findPreference("fb_how_copy_display_key");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_fb_how_copy_summary) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
        else if ("overwrite_when_copy_file".equals(key)) {
            // The current copyType is the fallback here, not 0.
            String copyType = AppPrefs.getStringOr(this, "overwrite_when_copy_file", String.valueOf(AppSettings.getInstance().copyType));
            AppSettings.getInstance().copyType = Integer.parseInt(copyType);
            // The same value is also stored as an int under a second key, so both stored forms
            // stay equal.
            AppPrefs.setIntPref(this, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);

            ListPreference dpref = (ListPreference) findPreference("overwrite_when_copy_file");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.exist_copy_type) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
        else if ("fb_file_name_display_type_key".equals(key)) {
            String value = AppPrefs.getStringOr(this, "fb_file_name_display_type_key", String.valueOf(0));
            AppSettings.getInstance().fileNameDisplayType = Integer.parseInt(value);

            ListPreference dpref = (ListPreference) findPreference("fb_file_name_display_type_key");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_fb_file_name_display_summary) + "\n(*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
            // Re-evaluates the enable rule from onCreate against the new display type.
            EditTextPreference epref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
            if (epref != null) {
                if (AppSettings.getInstance().fileNameDisplayType == 1) {
                    epref.setEnabled(true);
                }
                else {
                    epref.setEnabled(false);
                }
            }
        }
        else if ("fb_file_name_display_maxlen_key".equals(key)) {
            // Starts at 100, which is kept if the stored text does not parse.
            int len = 100;
            String value = AppPrefs.getStringOr(this, "fb_file_name_display_maxlen_key", String.valueOf(100)).trim();
            try {
                // Empty text is replaced by the current limit, or 100 when that is not positive,
                // and written back.
                if (TextUtils.isEmpty(value)) {
                    if (AppSettings.getInstance().fileNameDisplayMaxLen > 0) {
                        value = String.valueOf(AppSettings.getInstance().fileNameDisplayMaxLen);
                    }
                    else {
                        value = String.valueOf(100);
                    }
                    AppPrefs.setStringPref(this, "fb_file_name_display_maxlen_key", value);
                }
                try {
                    len = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    LogUtil.e(e);
                }

                // Nothing changes, summary included, when the parsed length equals the current
                // limit.
                if (AppSettings.getInstance().fileNameDisplayMaxLen != len) {
                    // Out-of-range input is clamped to 26..256 and written back: e.g. "10" becomes
                    // 26 and "300" becomes 256, each stored as text. If that write comes back
                    // here, len then equals the new limit and the check above stops a second
                    // write.
                    if (len < 26 || len > 256) {
                        // clamp the length into the allowed range
                        if (len < 26) len = 26;
                        if (len > 256) len = 256;

                        AppSettings.getInstance().fileNameDisplayMaxLen = len;
                        ((EditTextPreference) findPreference("fb_file_name_display_maxlen_key"))
                                .setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary) + "(*" + len + ")");

                        AppPrefs.setStringPref(this, "fb_file_name_display_maxlen_key", String.valueOf(len));
                    }
                    else {
                        // In range, the stored text already holds len, so only AppSettings and the
                        // summary are updated.
                        AppSettings.getInstance().fileNameDisplayMaxLen = len;
                        ((EditTextPreference) findPreference("fb_file_name_display_maxlen_key"))
                                .setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary) + "(*" + len + ")");
                    }
                }
            }
            catch (Exception e) {
                // Any other exception in this branch is logged and the rest of the update is
                // skipped.
                LogUtil.e(e);
            }
        }
    }

    /**
     * Runs once, posted from onCreate, and does nothing if the activity is finishing.
     */
    private Runnable checkboxUpdater = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                try {
                    // If Md5Calculator is not available the checkbox stays disabled; otherwise it
                    // is enabled and its check state set to Md5Calculator.isEnabled().
                    if (Md5Calculator.isAvailable()) {
                        modifySystemFolderPref.setEnabled(true);
                        if (Md5Calculator.isEnabled()) {
                            modifySystemFolderPref.setChecked(true);
                        }
                        else {
                            modifySystemFolderPref.setChecked(false);
                        }
                        return;
                    }
                }
                catch (Exception e) {
                    // Exceptions from the availability check or the preference update are logged
                    // and otherwise ignored.
                    LogUtil.e(e);
                }
            }
        }
    };
}
