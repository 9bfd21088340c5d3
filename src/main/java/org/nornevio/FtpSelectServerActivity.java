/*
 * Lists the saved FTP servers in a spinner and lets the user connect to, add, edit or delete them.
 * The static selectedServer is shared with the settings pages. Add replaces it with a new
 * FtpSettings and edit keeps the current one; both open FtpSettingTabActivity, whose pages edit
 * and save that same object. Each onResume reloads the list from FtpServerDb in a background task
 * and re-selects the current entry, and the buttons stay disabled until that finishes. Connect
 * hands selectedServer to SessionHolder and opens FtpRemoteSiteActivity with the "fullawake" flag,
 * which is kept in the "FtpClient" preferences.
 */
package org.nornevio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import settings.AppSettings;

import ftp.command.FtpSettings;
import ftp.command.SessionHolder;

import ftpserver.storage.FtpServerDb;

import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.Util;

import app.dialog.DialogHelper2;

public class FtpSelectServerActivity extends MyAppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Shared with the settings pages and null until the first load or an add. The pages finish at
     * once when it is null.
     */
    public static FtpSettings selectedServer;

    /**
     * Non-null exactly while a load is showing its dialog; loadServers checks it so a second load
     * is not started.
     */
    private ProgressDialog progressDialog = null;

    private Button connectButton;
    private Button addButton;
    private Button editButton;
    private Button deleteButton;
    private CheckBox fullAwakeCheckBox;

    private Spinner serverSpinner;
    private ServerAdapter adapter;
    /**
     * Raw Vector of FtpSettings from FtpServerDb.getAll, replaced on each load. ServerAdapter
     * reads this field directly and keeps no list of its own.
     */
    private Vector servers;

    /**
     * Defaults to true, is overridden by the saved "fullAwake" preference in onCreate, and is
     * passed to the remote screen on connect.
     */
    private boolean fullAwake = true;
    private boolean lightTheme = false;

    /**
     * Backed by the outer servers field instead of ArrayAdapter's internal list, which stays
     * empty. That is why getItem and getCount are overridden, and why notifyDataSetChanged must
     * follow any change to servers.
     */
    class ServerAdapter extends ArrayAdapter {
        private LayoutInflater inflater;

        public ServerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public FtpSettings getItem(int position) {
            // A bad position or a non-FtpSettings element yields null instead of throwing. getView
            // then leaves the row's text as it was.
            try {
                return (FtpSettings) servers.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                // Reuses the recycled view when given; otherwise it inflates the platform spinner
                // row, which is a single TextView.
                tv = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                tv = (TextView) convertView;
            }
            FtpSettings server = getItem(position);
            if (server != null) {
                String serverName = server.getHost();
                if (serverName != null) {
                    tv.setText(serverName);
                }
            }
            return tv;
        }
    }

    /**
     * Dismiss errors, such as the window already being gone, are only logged. The field is reset
     * so a later load can show a new dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            progressDialog = null;
        }
    }

    /**
     * The progressDialog check keeps overlapping loads from starting when onResume fires again
     * before a running task ends. The dialog is dismissed at the end of onPostExecute.
     */
    private void loadServers() {
        if (progressDialog == null) {
            showProgressDialog(getString(R.string.msg_wait_a_moment));
            new LoadServersTask().startTask(new Void[]{null});
        }
    }

    /**
     * Only String, Integer and Boolean values are written; any other type writes nothing, though
     * apply still runs. apply commits the change in the background.
     */
    private void savePreference(String key, Object value) {
        SharedPreferences pref = getSharedPreferences("FtpClient", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.apply();
    }

    /**
     * The dialog is not cancelable, so a back press does not dismiss it while loading.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        if (connectButton == v) {
            // Stops here when the notification check redirects the user. Connecting also needs a
            // selected entry with a non-empty getHost.
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
                return;
            }
            if (selectedServer == null || TextUtils.isEmpty(selectedServer.getHost())) {
                return;
            }
            // The session settings take the selected entry's values before the remote screen
            // starts. This screen then finishes, so returning needs a new instance.
            SessionHolder.getInstance().settings.copyFrom(selectedServer);

            Intent intent = new Intent(this, FtpRemoteSiteActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fullawake", fullAwake);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else if (addButton == v) {
            // A fresh FtpSettings becomes the shared object that the settings pages fill in.
            // Request codes 0 and 1 are not examined, because onActivityResult only defers to
            // super; the list refreshes through onResume instead.
            selectedServer = new FtpSettings();

            Intent intent = new Intent(this, FtpSettingTabActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("add", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } else if (editButton == v) {
            if (selectedServer != null) {
                Intent intent = new Intent(this, FtpSettingTabActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("add", false);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        } else if (deleteButton == v) {
            if (selectedServer != null) {
                // Deletion works on the spinner's selected item, not on selectedServer. It removes
                // the item from the list, refreshes the adapter and then deletes the record from
                // the database. When no entries remain, every control except add is disabled.
                // selectedServer then follows the spinner's new selection, which can be null.
                this.showConfirmDialog(this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), new Runnable() {
                    @Override
                    public void run() {
                        if (servers.size() == 0)
                            return;
                        FtpSettings server = (FtpSettings) serverSpinner.getSelectedItem();
                        if (server == null)
                            return;
                        servers.remove(server);
                        adapter.notifyDataSetChanged();

                        FtpServerDb db = new FtpServerDb(ImageViewerApp.ftpServerDb);
                        db.delete(server);

                        if (servers.size() == 0) {
                            editButton.setEnabled(false);
                            deleteButton.setEnabled(false);
                            serverSpinner.setEnabled(false);
                            connectButton.setEnabled(false);
                        }
                        selectedServer = (FtpSettings) serverSpinner.getSelectedItem();
                    }
                });
            }
        } else if (fullAwakeCheckBox == v) {
            // The checkbox value is persisted at once, so it survives even if the user never
            // connects.
            fullAwake = fullAwakeCheckBox.isChecked();
            savePreference("fullAwake", fullAwake);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        // The light or dark layout is chosen from the resolved theme after super.onCreate applies
        // it.
        lightTheme = ThemeUtil.isUsingLightTheme(this);
        if (lightTheme) {
            setContentView(R.layout.ftp_selectserver_light);
        } else {
            setContentView(R.layout.ftp_selectserver);
        }

        connectButton = (Button) this.findViewById(R.id.connectBtn);
        serverSpinner = (Spinner) this.findViewById(R.id.serverListSpn);
        addButton = (Button) this.findViewById(R.id.addServerBtn);
        editButton = (Button) this.findViewById(R.id.editServerBtn);
        deleteButton = (Button) this.findViewById(R.id.delServerBtn);
        fullAwakeCheckBox = (CheckBox) this.findViewById(R.id.fullawake_checkbox);

        connectButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        fullAwakeCheckBox.setOnClickListener(this);

        // Everything, including add, stays disabled until the first load completes; onPostExecute
        // re-enables the buttons.
        serverSpinner.setEnabled(false);
        connectButton.setEnabled(false);
        addButton.setEnabled(false);
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);

        SharedPreferences pref = getSharedPreferences("FtpClient", MODE_PRIVATE);
        // With no saved value, the field's default of true is kept.
        fullAwake = pref.getBoolean("fullAwake", fullAwake);
        fullAwakeCheckBox.setChecked(fullAwake);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity, for example right after connect, skips the reload.
        if (isFinishing())
            return;

        loadServers();
    }

    /**
     * super is not called, so no view state is saved for recreation; the list is rebuilt by
     * onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    private class LoadServersTask extends CommonTask<Void, Void, Void> {

        /**
         * Filled on the worker thread and read in onPostExecute on the main thread.
         */
        private Vector loadedServers;

        @Override
        protected Void doInBackground(Void... params) {
            if (isFinishing())
                return null;

            // Runs off the main thread. The new list from getAll is kept here; the old vector is
            // cleared and replaced on the main thread in onPostExecute.
            FtpServerDb db = new FtpServerDb(ImageViewerApp.ftpServerDb);
            loadedServers = db.getAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Results are dropped when the activity is finishing or the task was cancelled.
            if (isFinishing()) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            if (servers != null) {
                // The old vector is emptied before the field points at the new one.
                servers.clear();
            }
            servers = loadedServers;
            // A new adapter is created on every load. The listener updates selectedServer when the
            // user picks an entry and ignores positions past the end of the list.
            adapter = new ServerAdapter(FtpSelectServerActivity.this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serverSpinner.setAdapter(adapter);
            serverSpinner.setSelection(0);
            serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < servers.size()) {
                        selectedServer = (FtpSettings) servers.get(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            adapter.notifyDataSetChanged();

            // With no previous selection the first entry is used. If selectedServer.getIndex()
            // is above -1, the entry with an equal value (==) replaces it and is shown. If none
            // matches, selectedServer keeps the old object while the spinner stays at position 0.
            // Otherwise the last entry is chosen, for example position 2 of 3.
            if (adapter.getCount() > 0) {
                if (selectedServer == null) {
                    selectedServer = (FtpSettings) servers.get(0);
                } else {
                    if (selectedServer.getIndex() > -1) {
                        for (int i = 0; i < servers.size(); i++) {
                            FtpSettings temp = (FtpSettings) servers.get(i);
                            if (selectedServer.getIndex() == temp.getIndex()) {
                                selectedServer = temp;
                                serverSpinner.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        int cnt = serverSpinner.getAdapter().getCount();
                        if (cnt > 0) {
                            serverSpinner.setSelection(cnt - 1);
                            selectedServer = (FtpSettings) servers.get(cnt - 1);
                        }
                    }
                }
                // Connect, edit and delete become enabled only when at least one entry exists,
                // while add is enabled after every load.
                serverSpinner.setEnabled(true);
                connectButton.setEnabled(true);
                editButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
            addButton.setEnabled(true);
            dismissProgressDialog();
        }
    }

    /**
     * Runs onConfirm only for the positive button; the negative button and dialog cancel just
     * close it. The info icon from DialogHelper2 replaces ic_menu_help, using variant 2 under a
     * light theme and 0 otherwise.
     */
    public void showConfirmDialog(Context context, String title, String body, final Runnable onConfirm) {
        AlertDialog.Builder b = new RoundCornerAlertBuilder(context).
                setTitle(title).
                setMessage(body);
        b.setIcon(android.R.drawable.ic_menu_help);
        DialogInterface.OnClickListener letsdoit = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    onConfirm.run();
                }
            }
        };
        b.setPositiveButton(R.string.ok, letsdoit);
        b.setNegativeButton(R.string.cancel, letsdoit);
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        int resId = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(context)) {
            resId = DialogHelper2.getInfoIcon(2);
        }
        b.setIcon(resId);
        b.show();
    }

}
