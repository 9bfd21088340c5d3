/*
 * Drives the screen that starts and stops the Wi-Fi HTTP server service and shows its URL, server
 * state and Wi-Fi state. A start goes through startServer, which checks Wi-Fi, may launch a
 * background task that extracts the bundled plupload.zip asset into the plupload folder, and
 * launches a second task that probes for a free port. When that port task completes, it records
 * the port and starts HttpServerService. updateUi reads the service's static state and the Wi-Fi
 * state, and it is re-run from the lifecycle callbacks, a Wi-Fi broadcast receiver and a weakly
 * referenced handler. The start/stop button's label also records which action the next click
 * performs.
 */
package org.jalvovia.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import settings.AppSettings;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import prefs.StoragePaths;

public class HttpServerActivity extends MyActivity implements OnClickListener {
    public static final String TAG = "HttpServerActivity";

    // Handler messages
    private ActivityHandler handler;
    /**
     * Spinner shown while plupload is extracted; it is null whenever no dialog is showing, and
     * showProgress and dismissProgress rely on that.
     */
    private ProgressDialog progressDialog = null;

    // UI references
    private TextView ipAddressView;
    private TextView serverStatusView;
    private TextView wifiStatusView;
    private Button startStopButton;
    private Button instructionsButton;
    private Button setupButton;
    private ToggleButton wifiToggle;

    // Keep track of whether WIFI is enabled
    private boolean wifiEnabled;
    /**
     * Set in startServer only while null and cleared only in onDestroy, so at most one extraction
     * is started during an activity's lifetime.
     */
    private PluploadUnzipTask unzipTask;
    /**
     * The current free-port search; it is replaced on each start and stopped on stop-server and in
     * onDestroy.
     */
    private PortFinderTask portTask;

    /**
     * Main-thread handler that reaches the activity only through a WeakReference, so queued
     * messages do not keep a destroyed activity alive; it is registered with
     * ActivityHandlerRegistry in onStart and onResume.
     */
    static class ActivityHandler extends Handler {
        WeakReference activityRef;

        public ActivityHandler(HttpServerActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are handled only on the main looper and are dropped once the activity is
            // gone or finishing, since updateUi touches views.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                if (activityRef == null || activityRef.get() == null || ((HttpServerActivity) activityRef.get()).isFinishing())
                    return;

                switch (msg.what) {
                    case 0: {
                        // Drops any further queued refresh requests, so a burst of what=0 messages
                        // leads to a single updateUi.
                        removeMessages(0);
                        ((HttpServerActivity) activityRef.get()).updateUi();
                        break;
                    }
                    case 1: {
                        // what=1 only clears other pending what=1 messages and does nothing else.
                        removeMessages(1);
                        break;
                    }
                }

            }
        }
    }


    /**
     * Refreshes the UI when the WIFI state changes
     */
    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume and unregistered in onPause, so Wi-Fi changes refresh the
            // screen only while it is in the foreground.
            updateUi();
        }
    };

    /**
     * Looks up views in whichever layout onCreate inflated, so both layouts must define these ids
     * or the listener calls fail.
     */
    private void bindViews() {
        ipAddressView = (TextView) findViewById(R.id.ip_address);
        serverStatusView = (TextView) findViewById(R.id.server_status);
        wifiStatusView = (TextView) findViewById(R.id.wifi_status);
        startStopButton = (Button) findViewById(R.id.start_stop_button);
        instructionsButton = (Button) findViewById(R.id.instructions);
        setupButton = (Button) findViewById(R.id.setup);
        wifiToggle = (ToggleButton) findViewById(R.id.wifiSettingBtn);

        // Bind handlers
        startStopButton.setOnClickListener(this);
        instructionsButton.setOnClickListener(this);
        wifiToggle.setOnClickListener(this);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Compares the stored plupload version (0 if never stored) with
     * HttpServerConstants.pluploadVersion. When the stored one is lower, it saves the new version
     * and deletes the extracted folder, so the next startServer finds it missing and extracts the
     * bundled copy again. Example: stored 0 with pluploadVersion 2 clears the folder once;
     * afterwards 2 < 2 is false and nothing happens.
     */
    private void upgradePluploadIfNeeded() {
        SharedPreferences sps = getSharedPreferences(HttpServerConstants.getPrefsName(), HttpServerConstants.getPrefsMode());
        int p_ver = sps.getInt("plupload_ver", 0);
        if (p_ver < HttpServerConstants.pluploadVersion) {
            try {
                SharedPreferences.Editor ed = sps.edit();
                ed.putInt("plupload_ver", HttpServerConstants.pluploadVersion);
                ed.apply();

                File f = new File(StoragePaths.pluploadDir);
                FileMgr.delete_dir(f);
            } catch (Exception e) {
                LogUtil.e(e);
            }

        }
    }

    private void showAlert(String title, String message) {
        RoundCornerAlertBuilder b = new RoundCornerAlertBuilder(this);
        b.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Creates the spinner only when none exists, so repeated calls still show a single
     * non-cancelable dialog until dismissProgress.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Starting...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Does nothing except show an alert when Wi-Fi is off, and does nothing when the service
     * already runs. Otherwise it warns if storage isn't mounted, starts extraction when storage is
     * writable, no extraction task exists and the plupload folder is missing, and then replaces
     * any port search with a new one starting at the default port. The service itself starts only
     * when that search finds a port.
     */
    private void startServer() {
        NetworkChecker nc = NetworkChecker.getInstance();
        if (!nc.isWifiEnabled(this)) {
            showAlert(getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
            return;
        }

        if (!HttpServerService.isRunning()) {
            checkStorageMounted();

            if (Environment.getExternalStorageDirectory().canWrite() && (unzipTask == null)) {
                if (!new File(StoragePaths.pluploadDir).exists()) {
                    unzipTask = new PluploadUnzipTask();
                    // The task ignores its parameters; the single null element only fills the
                    // varargs call.
                    unzipTask.startTask(new File[]{null});
                }
            }

            // Stopping the previous search marks it cancelled, so a stale task cannot also start
            // the service with a different port.
            if (portTask != null) {
                portTask.stopTask();
                portTask = null;
            }

            portTask = new PortFinderTask();
            portTask.startTask(new Integer[]{HttpServerConstants.getDefaultPort()});
        }
    }

    /**
     * Only warns; startServer carries on whatever the storage state is.
     */
    private void checkStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.show(this, R.string.storage_warning, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it;
        // values 2 and 3 share the white theme, and any other value keeps the default theme.
        int theme = AppSettings.getInstance().appTheme;
        switch (theme) {
            case 1: {
                setTheme(R.style.AppCompat_NoActionBar_Black900);
                break;
            }
            case 2:
            case 3:
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
        }
        super.onCreate(savedInstanceState);
        // The application context is stored only when none is held yet.
        if (AppContextHolder.get() == null) {
            AppContextHolder.set(getApplicationContext());
        }

        // The light and dark layouts must share the view ids that bindViews looks up.
        if (ThemeUtil.isUsingLightTheme(this)) {
            setContentView(R.layout.http_server_control_activity_light);
        } else {
            setContentView(R.layout.http_server_control_activity);
        }

        // Created here because onStart and onResume register it right after onCreate.
        handler = new ActivityHandler(HttpServerActivity.this);

        bindViews();

        //plupload upgrade
        upgradePluploadIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the spinner from outliving the activity.
        dismissProgress();

        super.onDestroy();

        ActivityHandlerRegistry.unregister(handler);
        // Stopping both tasks sets their cancelled flags, so a late port result no longer starts
        // the service and extraction stops at its next check.
        if (unzipTask != null) {
            unzipTask.stopTask();
            unzipTask = null;
        }

        if (portTask != null) {
            portTask.stopTask();
            portTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityHandlerRegistry.unregister(handler);

        // Must stay paired with the registration at the end of onResume, because unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(wifiStateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        NetworkChecker nc = NetworkChecker.getInstance();
        // With Wi-Fi off, the server service is stopped and its notification cleared; with Wi-Fi
        // on but no service running, only a leftover notification is cleared.
        if (!nc.isWifiEnabled(this)) {
            Context appContext = getApplicationContext();
            Intent serverService = new Intent(appContext, HttpServerService.class);
            appContext.stopService(serverService);
            HttpServerService.clearNotification(appContext);
        } else {
            if (!HttpServerService.isRunning()) {
                Context appContext = getApplicationContext();
                HttpServerService.clearNotification(appContext);
            }
        }

        // The handler is registered in onStart and again here; onPause, onStop and onDestroy
        // unregister it.
        ActivityHandlerRegistry.register(handler);

        // Update the UI.
        updateUi();

        // Register to receive WIFI state notifications
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Before API 33 the two-argument form is used; from API 33 the overload taking an
            // export flag is used with RECEIVER_EXPORTED.
            registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        } else {
            registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHandlerRegistry.register(handler);
        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityHandlerRegistry.unregister(handler);
    }

    /*
     * Update the UI state. Called when the wifi state changes, or when the
     * server is started or stopped.
     */
    public void updateUi() {
        final WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int wifiState = mgr.getWifiState();

        // onClick compares the button text with the start and stop strings, so the label set here
        // decides whether the next click starts or stops the server.
        if (HttpServerService.isRunning()) {
            startStopButton.setText(R.string.stop_server);
            InetAddress address = HttpServerService.getWifiIp();
            if (address != null) {
                ipAddressView.setText("http://" + address.getHostAddress() + ":" + HttpServerService.getPort() + "/");
            } else {
                ipAddressView.setText(R.string.cant_get_url);
            }
            serverStatusView.setText(R.string.running);
        } else {
            ipAddressView.setText(R.string.no_url_yet);
            serverStatusView.setText(R.string.stopped);
            startStopButton.setText(R.string.start_server);
        }

        // Only WIFI_STATE_ENABLED counts as enabled; states such as enabling or disabling show the
        // waiting text and leave the toggle unchecked.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                wifiStatusView.setText(R.string.enabled);
                wifiEnabled = true;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                wifiStatusView.setText(R.string.disabled);
                wifiEnabled = false;
                break;
            default:
                wifiStatusView.setText(R.string.waiting);
                wifiEnabled = false;
                break;
        }

        // The toggle only mirrors the state; clicking it opens the system Wi-Fi settings instead
        // of switching Wi-Fi.
        wifiToggle.setChecked(wifiEnabled);
    }

    @Override
    public void onClick(View v) {
        if (startStopButton == v) {
            // When the helper reports notifications disabled, the click ends without starting or
            // stopping anything.
            boolean notice_disabled = NotificationUtil.checkAndRedirectIfNotificationsDisabled(HttpServerActivity.this);
            if (notice_disabled)
                return;

            Context appContext = getApplicationContext();
            Intent serverService = new Intent(appContext, HttpServerService.class);

            String start = getString(R.string.start_server);
            String stop = getString(R.string.stop_server);
            // The action is chosen by matching the visible label; a label equal to neither string
            // does nothing.
            String state = startStopButton.getText().toString();
            if (state.equals(start)) {
                startServer();
            } else if (state.equals(stop)) {
                // The pending search is stopped first so it cannot start the service again after
                // stopService.
                if (portTask != null) {
                    portTask.stopTask();
                    portTask = null;
                }
                appContext.stopService(serverService);
            }
        } else if (instructionsButton == v) {
            RoundCornerAlertBuilder alertBuilder = new RoundCornerAlertBuilder(this);
            AlertDialog dialog = alertBuilder.create();
            dialog.setMessage(HttpServerActivity.this.getText(R.string.http_instructions_text));
            dialog.setTitle(HttpServerActivity.this.getText(R.string.instructions_label));
            dialog.setButton(HttpServerActivity.this.getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (setupButton != v && wifiToggle == v) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Copies plupload.zip from the assets into the temp folder and extracts it into the plupload
     * folder in the background, showing a spinner from start to finish. stopTask sets a flag that
     * the loops poll, and a run that does not finish extraction removes the folder.
     */
    @SuppressWarnings("unused")
    private class PluploadUnzipTask extends CommonTask {
        /**
         * Set by stopTask and polled by the copy and extraction loops, together with isCancelled.
         */
        private boolean cancelled = false;
        /**
         * Becomes true only after every entry is extracted with no cancellation; the cleanup in
         * unzipInBackground depends on it.
         */
        private boolean extracted = false;

        /**
         * Entry names are resolved under targetDir. Names ending in '/' or flagged as directories
         * only create folders; other entries create missing parent folders and are copied in 1 KB
         * chunks. A cancel between chunks leaves a truncated file, which the folder cleanup then
         * removes because extracted stays false.
         */
        private void extractEntry(ZipFile zipfile, ZipEntry ze, String targetDir) throws IOException {
            String zipName = ze.getName();
            boolean iszipdir = zipName.endsWith("/");
            File f = new File(targetDir, zipName);
            LogUtil.d("Zipper", "unCompressFile:" + f);
            if (ze.isDirectory() || iszipdir) {
                f.mkdirs();
            } else {
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    InputStream is = zipfile.getInputStream(ze);
                    try {
                        int count = 0;
                        byte[] buf = new byte[1024];
                        while ((count = is.read(buf)) > 0) {
                            if (cancelled)
                                break;
                            fos.write(buf, 0, count);
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    fos.close();
                }
            }
        }

        /**
         * Returns early, leaving extracted false, when the asset copy fails, on cancellation, or
         * when the target folder cannot be created; once opened, the zip is closed in every case.
         */
        private void extractPlupload() throws IOException {
            String parent_dir = StoragePaths.tempDeleteDir;
            if (!FileUtil.saveFileFromAssetToSdcard(HttpServerActivity.this, "plupload.zip", parent_dir))
                return;//copy failed.

            if (cancelled)
                return;

            //unzip
            File zipFile = new File(parent_dir, "plupload.zip");
            ZipFile zf = new ZipFile(zipFile);
            try {
                //collect the entries
                List<ZipEntry> zealist = new ArrayList<ZipEntry>();
                // Entries are gathered into a list first so extraction can check for cancellation
                // between entries; a cancel here leaves a partial list, but the extraction loop
                // then breaks before its first entry.
                for (Enumeration<ZipEntry> zeas = zf.getEntries(); zeas.hasMoreElements(); ) {
                    ZipEntry ze = zeas.nextElement();
                    zealist.add(ze);
                    LogUtil.d("Zipper", ze.getName());
                    ze.getGeneralPurposeBit().usesUTF8ForNames();
                    if (cancelled)
                        break;
                }

                //extract the zip into the plupload folder
                File target_folder = new File(StoragePaths.pluploadDir);
                if (!target_folder.exists()) {
                    if (!target_folder.mkdirs())
                        return;
                }

                for (int i = 0; i < zealist.size(); i++) {
                    if (cancelled || isCancelled()) {
                        break;
                    }

                    ZipEntry ze = zealist.get(i);
                    extractEntry(zf, ze, target_folder.getAbsolutePath());
                }
                if (!cancelled && !isCancelled())
                    extracted = true;
                zealist.clear();
            } finally {
                ZipFile.closeQuietly(zf);
            }
        }

        /**
         * Returns null in every case, because its result is the folder on disk. The finally block
         * deletes that folder whenever extraction did not complete, including after an exception
         * or an early cancel.
         */
        protected Long unzipInBackground(File... params) {
            try {
                if (cancelled)
                    return null;

                //create plupload folder
                FileMgr.createFolder(StoragePaths.pluploadDir);

                if (cancelled)
                    return null;

                //extract plupload
                extractPlupload();

            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (!extracted) {
                    // Removes an incomplete folder so the next start extracts again.
                    try {
                        FileMgr.delete_dir(new File(StoragePaths.pluploadDir));
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }

            return null;
        }

        /**
         * Reached from onPostExecute; it closes the spinner that onPreExecute opened.
         */
        protected void finishUnzip(Long value) {
            super.onPostExecute(value);
            dismissProgress();
        }

        @Override
        protected void onPostExecute(Object o) {
            finishUnzip((Long) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return unzipInBackground((File[]) objects);
        }

        /**
         * Only the first call has an effect; later calls find the flag already set.
         */
        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

    }

    /**
     * Searches upward from a starting port for one that a ServerSocket can bind. Unless the task
     * was stopped, it then stores that port in HttpServerConstants and starts HttpServerService.
     */
    private class PortFinderTask extends CommonTask {
        boolean cancelled = false;
        boolean portFound = false;
        /**
         * Holds the found port after the loop breaks; if no port binds, it ends at 10000 with
         * portFound false.
         */
        int port;

        /**
         * Tries each port from params[0] up to 9999 and stops at the first that binds. Example:
         * with a start of 8080, 8080 in use and 8081 free, the 8080 attempt throws and is logged,
         * 8081 binds, and the loop breaks with port 8081. The probe socket is then closed so the
         * service can bind that port. A start of 10000 or more tries no port at all.
         */
        protected Void findFreePort(Integer... params) {
            ServerSocket a_socket = null;
            for (port = params[0]; port < 10000; port++) {
                if (cancelled)
                    return null;

                a_socket = null;
                try {
                    a_socket = new ServerSocket(port);
                    break;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            if (a_socket != null) {
                try {
                    a_socket.close();
                    portFound = true;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            return null;
        }

        // Forwards the untyped callback to the typed one below
        @Override
        protected void onPostExecute(Object o) {
            onPostExecute((Void) o);
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // If the search was stopped or found no port, nothing happens: the service is not
            // started and no message is shown.
            if (!cancelled && portFound) {
                HttpServerConstants.setPort(port);
                Context appContext = getApplicationContext();
                Intent serverService = new Intent(appContext, HttpServerService.class);
                // From API 26 the service is started with startForegroundService, which requires
                // it to enter the foreground soon after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(serverService);
                } else {
                    appContext.startService(serverService);
                }

                updateUi();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return findFreePort((Integer[]) objects);
        }


        /**
         * A stop that arrives before the result keeps onPostExecute from starting the service.
         */
        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }
    }

}
