/*
 * Shows an Android screen that lists device facts gathered by SystemInfoCollector and opens a
 * detail list when a row is tapped. onResume starts a LoadInfoTask that runs collector.collect()
 * off the main thread, then turns the collector's bundle into InfoItem rows for SystemInfoAdapter.
 * Battery facts arrive separately through a sticky ACTION_BATTERY_CHANGED receiver that fills
 * infoMap while the screen is resumed. The loaded flag and loadTask together decide whether a
 * first load, a swipe refresh or the refresh menu entry may start a new task, and the floating
 * button reuses the options menu as a popup.
 */
package org.test.flashtest.systeminfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.os.BaseBundle;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import app.sysinfo.CpuMonitorDialog;
import app.sysinfo.SystemInfoCollector;

import settings.AppSettings;

import org.sellatec.app.AppIntentUtil;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import dialog.ResultCallback2;

import app.dialog.MenuItem2;

public class SystemInfoAct extends GalaxyMenuAppCompatActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * One list row: key is the collector's bundle key and selects the detail branch in
     * onItemClick, title is the shown label, value the shown text, and showArrow marks rows that
     * open details.
     */
    private class InfoItem {
        public String key;
        public String title;
        public String value;
        public boolean showArrow;

        public InfoItem(String key, String title, String value, boolean showArrow) {
            this.key = key;
            this.title = title;
            this.value = value;
            this.showArrow = showArrow;
        }
    }

    /**
     * Backs the ListView with the rows built in LoadInfoTask.onPostExecute; a null list counts as
     * empty, so the list shows nothing before the first load finishes.
     */
    private class SystemInfoAdapter extends BaseAdapter {
        private ArrayList<InfoItem> items;

        /**
         * These fields are overwritten on every getView call and only hold the views of the row
         * being bound at that moment.
         */
        private TextView labelView;
        private TextView contentView;
        private ImageView arrowView;

        @Override
        public InfoItem getItem(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        public void setItems(ArrayList<InfoItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a row by reusing the recycled view when given and inflating system_list_item
         * otherwise, then fills label, value and arrow from the item at that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            // A null convertView means no row is free for reuse, so a new one is inflated without
            // attaching it to the parent, as the ListView attaches it itself.
            if (convertView == null) {
                layout = (LinearLayout) inflater.inflate(R.layout.system_list_item, parent, false);
            } else {
                layout = (LinearLayout) convertView;
            }
            labelView = layout.findViewById(R.id.label);
            contentView = layout.findViewById(com.dalvero.myedit.R.id.content);
            arrowView = layout.findViewById(R.id.rightarrow);

            InfoItem o = getItem(position);
            if (o != null) {
                labelView.setText(o.title);
                contentView.setText(o.value);
                if (o.showArrow) {
                    arrowView.setVisibility(View.VISIBLE);
                } else {
                    arrowView.setVisibility(View.GONE);
                }
            } else {
                arrowView.setVisibility(View.GONE);
            }
            return layout;
        }

    }

    /**
     * Loads the system information once per instance: collect() runs in the background, then
     * onPostExecute rebuilds the list, sets loaded and hides both progress indicators.
     */
    private class LoadInfoTask extends CommonTask<Void, Void, Void> {
        /**
         * The order of these keys is the order of the rows; a key the bundle lacks yields no row,
         * except Features and Battery, which are always added.
         */
        private String[] keys;

        /**
         * Set from the main thread by requestStop so a task replaced by reloadInfo or left behind
         * by onDestroy skips its UI work.
         */
        private boolean stopped = false;

        public LoadInfoTask() {
            keys = new String[]{
                    "CPU", "RAM memory", "sd card",
                    "sd card2",
                    "internal memory", "A2SD storage", "System storage",
                    "System cache", "Build ID", "Screen",
                    "Network", "Sensor", "Battery",
                    "Android platform version", "Touch",
                    "Navigation", "OpenGLES version", "camera picture size",
                    "camera preview size", "Features"
            };
        }

        public void requestStop() {
            stopped = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Refreshes the list only while the task has not been asked to stop.
            if (!stopped) adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Checks stopped both before and after collect() so a stop request at either point cancels
         * the task instead of letting results through.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (stopped) {
                cancel(true);
                return null;
            }

            try {
                collector.collect();
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (Error e) {
                LogUtil.e(e);
            }
            if (stopped) cancel(true);

            return null;
        }

        /**
         * Rebuilds the rows only for a task that was neither stopped nor cancelled; the loaded
         * flag and the progress indicators are reset in every case.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!stopped && !this.isCancelled()) {
                BaseBundle b = collector.getInfo();
                ArrayList<InfoItem> items = new ArrayList<InfoItem>();
                // Rows with a localized title come from the chain below; Sensor, CPU and any key
                // without a branch show the raw key as title.
                for (int i = 0; i < keys.length; i++) {
                    if (b.containsKey(keys[i])) {
                        String k, title;
                        boolean showArrow = false;
                        if (keys[i].equals("RAM memory")) {
                            title = getString(R.string.ram_memory);
                            showArrow = true;
                        } else if (keys[i].equals("sd card")) {
                            title = getString(R.string.external_stroage);
                            AppSettings settings = AppSettings.getInstance();
                            if (settings.useInternalSdcard) title = getString(R.string.internal_sdcard);
                        } else if (keys[i].equals("sd card2")) {
                            title = getString(R.string.external_stroage2);
                            AppSettings settings = AppSettings.getInstance();
                            if (settings.useInternalSdcard) title = getString(R.string.external_stroage);
                            showArrow = true;
                        } else if (keys[i].equals("internal memory")) {
                            title = getString(R.string.internal_stroage);
                        } else if (keys[i].equals("A2SD storage")) {
                            title = getString(R.string.a2sd_stroage);
                        } else if (keys[i].equals("System storage")) {
                            title = getString(R.string.system_storage);
                        } else if (keys[i].equals("System cache")) {
                            title = getString(R.string.system_cache);
                        } else if (keys[i].equals("Build ID")) {
                            title = getString(R.string.build_id);
                            showArrow = true;
                        } else if (keys[i].equals("Network")) {
                            title = getString(R.string.network);
                            showArrow = true;
                        } else if (keys[i].equals("Screen")) {
                            title = getString(R.string.screen);
                            showArrow = true;
                        } else if (keys[i].equals("Sensor")) {
                            title = keys[i];
                            showArrow = true;
                        } else if (keys[i].equals("CPU")) {
                            title = keys[i];
                            showArrow = true;
                        } else {
                            title = keys[i];
                        }
                        k = keys[i];
                        // The bundle value is turned into text with toString, so each value stored
                        // under a listed key must be non-null.
                        items.add(new InfoItem(k, title, b.get(k).toString(), showArrow));
                    } else if (keys[i].equals("Features")) {
                        String k, title;
                        title = keys[i];
                        k = keys[i];
                        items.add(new InfoItem(k, title, "", true));
                    } else if (keys[i].equals("Battery")) {
                        String value = infoMap.get("Battery");
                        if (value == null) value = "";
                        items.add(new InfoItem(keys[i], getString(R.string.battery), value, true));
                    }
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
            // Set after every run, so reloadInfo can start the next load even when this run was
            // stopped.
            loaded = true;
            progressBar.setVisibility(View.GONE);
            // Ends the swipe animation when the load was started by pulling the list.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

    }

    private LayoutInflater inflater;
    private Toolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ProgressBar progressBar;

    private CircleButton fab;

    private SystemInfoAdapter adapter;

    private SystemInfoCollector collector;
    private LoadInfoTask loadTask = null;
    private boolean loaded = false;

    /**
     * Battery facts written by batteryReceiver and read both when rows are built and by the
     * Battery detail view; keys are Battery, Level, Health, Status, Technology, Voltage,
     * Temperature and Plugged.
     */
    private Hashtable<String, String> infoMap;

    /**
     * Turns each battery broadcast into display strings in infoMap; it does not refresh the list,
     * so the Battery row shows the new value the next time rows are built.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips broadcasts that arrive before onCreate has built the collector.
            if (collector == null) return;
            try {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    String batteryLevel = "";
                    int rawlevel = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    // Converts the raw level to a percentage with integer division, e.g. level 45
                    // with scale 100 gives 45, and level 3 with scale 4 gives 75.
                    int level = rawlevel * 100 / scale;
                    batteryLevel = String.valueOf(level) + "%";

                    // A missing extra counts as unknown, and any health code not listed below also
                    // stays as the unknown text.
                    int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
                    String batteryHealth = getString(R.string.unknown);
                    switch (health) {
                        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            batteryHealth = getString(R.string.good);
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            batteryHealth = getString(R.string.over_heat);
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            batteryHealth = getString(R.string.dead);
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            batteryHealth = getString(R.string.over_voltage);
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            batteryHealth = getString(R.string.failure);
                            break;
                    }

                    // The summary shown in the list row combines health and level, e.g. good
                    // health at 45% gives the good text followed by " (45%)".
                    infoMap.put("Battery", batteryHealth + " (" + batteryLevel + ")");
                    infoMap.put("Level", batteryLevel);
                    infoMap.put("Health", batteryHealth);

                    // Status codes not named below keep the unknown text, just as for health.
                    int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                    String batteryStatus = context.getString(R.string.unknown);
                    switch (status) {
                        case BatteryManager.BATTERY_STATUS_UNKNOWN:
                            break;
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            batteryStatus = getString(R.string.charging);
                            break;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:
                            batteryStatus = getString(R.string.discharging);
                            break;
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                            batteryStatus = getString(R.string.not_charging);
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            batteryStatus = getString(R.string.full);
                            break;
                    }
                    infoMap.put("Status", batteryStatus);
                    // A missing technology extra is replaced by the unknown text.
                    String technology = intent.getStringExtra("technology");
                    technology = StringUtils.checkNull(technology, getString(R.string.unknown));
                    infoMap.put("Technology", technology);
                    String voltage = String.valueOf(intent.getIntExtra("voltage", 0)) + "mV";
                    infoMap.put("Voltage", voltage);

                    // temperature is reported in tenths of a degree Celsius
                    int temp = intent.getIntExtra("temperature", 0);
                    // The extra is in tenths of a degree, so 253 gives "25" plus "." plus 253
                    // minus 250, that is "25.3".
                    String sCelsius = Integer.toString(temp / 10) + "." + Integer.toString(temp - ((temp / 10) * 10));
                    // Multiplying by 18 gives hundredths of a degree of difference in Fahrenheit:
                    // 253 gives 4554, whole part 4554/100 + 32 = 77 and two-digit remainder 54, so
                    // "77.54".
                    String sFahrenheit = Integer.toString(((temp * 18) / 100) + 32) + "." + String.format(java.util.Locale.US, "%02d", (temp * 18) - (((temp * 18) / 100) * 100));
                    String temperature = sCelsius + "°C / " + sFahrenheit + "°F";
                    infoMap.put("Temperature", temperature);

                    // The plugged extra is a bit set; 0 means no power source, and a value
                    // matching no case, such as a wireless source, keeps the unknown text.
                    int pluged_level = intent.getIntExtra("plugged", 0);
                    String plugged = context.getString(R.string.unknown);
                    switch (pluged_level) {
                        case 0:
                            plugged = getString(R.string.unplugged);
                            break;
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            plugged = "AC";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            plugged = "USB";
                            break;
                        // Both the AC and USB bits set at once are shown together.
                        case BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB:
                            plugged = "AC USB";
                            break;
                    }

                    infoMap.put("Plugged", plugged);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    private void __loadAd() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the app's chosen language after a configuration change so the following string
        // lookups use it.
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    /**
     * Wires up views, adapter and listeners and creates infoMap and the collector; loading does
     * not start here but in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_act);

        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sysinfo_system_information);
        setSubtitle();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        listView = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        fab = (CircleButton) findViewById(R.id.fab);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        adapter = new SystemInfoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setItemsCanFocus(false);
        refreshLayout.setOnRefreshListener(this);

        // Created before the receiver is registered in onResume, so onReceive never writes to a
        // null map.
        infoMap = new Hashtable<String, String>();

        // The collector lives for the whole activity; reloadInfo resets it instead of creating a
        // new one.
        collector = new SystemInfoCollector(this);

        // The floating button opens the same entries as the options menu through showPopupMenu.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });

        try {
            this.__loadAd();
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 103 is refresh, 106 usage stats and 112 battery use; onOptionsItemSelected dispatches
        // on these same numbers.
        menu.add(Menu.NONE, 103, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
        // Each system settings entry is added only when an intent for that settings activity is
        // found.
        Intent i = AppIntentUtil.getActivityIntent(getPackageManager(), "com.android.settings.UsageStats");
        if (i != null) {
            menu.add(Menu.NONE, 106, 0, R.string.usage_stats).setIcon(android.R.drawable.ic_menu_recent_history);
        }
        i = AppIntentUtil.getActivityIntent(getPackageManager(), "com.android.settings.fuelgauge.PowerUsageSummary");
        if (i != null) {
            menu.add(Menu.NONE, 112, 0, R.string.battery_use_stats).setIcon(android.R.drawable.ic_menu_info_details);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops any running load so its callbacks leave the views alone; the null reference also lets
     * a later check see that no task is active.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (loadTask != null) {
                loadTask.requestStop();
                loadTask.cancel(true);
                loadTask = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds a list of "label\nvalue" strings for the tapped row's key and shows it in the
        // detail dialog, or in a CPU monitor for the CPU row; other keys do nothing.
        InfoItem item = adapter.getItem(position);
        if (item == null || collector == null) return;

        String[] items;
        // The bundle is the one last filled by collect(); detail keys it lacks are left out rather
        // than shown empty.
        BaseBundle b = collector.getInfo();
        // Build details are read with getString, so each of these entries is expected to hold a
        // string.
        if ("Build ID".equals(item.key)) {
            String[] keys = new String[]{
                    "Build version",
                    "Build name",
                    "Build device",
                    "Build board",
                    "Build manufacturer",
                    "Build brand",
                    "Build model",
                    "Build type",
                    "Build fingerprint"
            };

            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String k = keys[i];
                if (b.containsKey(k)) {
                    strings.add(sb.append(k + "\n").append(b.getString(k)).toString());
                }
            }

            items = strings.toArray(new String[strings.size()]);
            showDetails(items);
        } else if ("Screen".equals(item.key)) {
            String[] keys = new String[]{
                    "Screen width",
                    "Screen height",
                    "Screen size",
                    "Screen density",
                    "Screen density bucket",
                    "Xdpi",
                    "Ydpi",
            };
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String k = keys[i];
                if (b.containsKey(k)) {
                    strings.add(sb.append(k + "\n").append(b.get(k).toString()).toString());
                }
            }
            items = strings.toArray(new String[strings.size()]);
            showDetails(items);
        } else if ("Features".equals(item.key)) {
            // Shows a single entry titled with the row's title whose text is the whole features
            // description.
            if (b.get("Features details") != null) {
                ArrayList<String> strings = new ArrayList<String>();
                StringBuilder sb = new StringBuilder(item.title + "\n");
                strings.add(sb.append(b.get("Features details").toString()).toString());
                items = strings.toArray(new String[strings.size()]);
                showDetails(items);
            }
        } else if ("Network".equals(item.key)) {
            String[] keys = new String[]{
                    "Network type",
                    "Extra Info",
                    "Roaming State",
                    "Network address",
                    "Wifi State"
            };
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String k = keys[i];
                if (b.containsKey(k)) {
                    String key = k;
                    // Only three network labels are localized; the others are shown with their raw
                    // key.
                    if (k.equals("Network address")) {
                        key = getString(R.string.local_address);
                    } else if (k.equals("Network type")) {
                        key = getString(R.string.network_type);
                    } else if (k.equals("Wifi State")) {
                        key = getString(R.string.wifi_state);
                    }
                    strings.add(sb.append(key + "\n").append(b.get(k).toString()).toString());
                }
            }
            items = strings.toArray(new String[strings.size()]);
            showDetails(items);
        } else if ("Sensor".equals(item.key)) {
            // Sensor details come from the collector's sensor list rather than the bundle, and
            // nothing opens when that list is null or empty.
            if (collector.getSensors() != null && collector.getSensors().size() > 0) {
                ArrayList<String> strings = new ArrayList<>();
                for (int i = 0; i < collector.getSensors().size(); i++) {
                    StringBuilder sb = new StringBuilder();
                    Sensor sensor = collector.getSensors().get(i);
                    String title = TextUtils.isEmpty(sensor.getName()) ? getString(R.string.unknown) : sensor.getName();
                    String vendor = TextUtils.isEmpty(sensor.getVendor()) ? getString(R.string.unknown) : sensor.getVendor();
                    // A blank sensor name or vendor is replaced by the unknown text, and vendor,
                    // version, power, resolution and maximum range fill the sensor_msg format in
                    // that order.
                    sb.append(title + "\n")
                            .append(getString(R.string.sensor_msg, vendor, sensor.getVersion(), sensor.getPower(), sensor.getResolution(), sensor.getMaximumRange()));
                    strings.add(sb.toString());
                }
                items = strings.toArray(new String[strings.size()]);
                showDetails(items);
            }
        } else if ("CPU".equals(item.key)) {
            String[] keys = new String[]{
                    "Model",
                    "Current Frequency",
                    "CPU Frequency Range",
                    "Scaling Range",
                    "Scaling Governor"
            };
            // CPU facts are loaded on tap rather than during collect(), and the result is shown in
            // a CpuMonitorDialog instead of the detail dialog.
            collector.loadCpuInfo(this);

            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String k = keys[i];
                if (b.containsKey(k)) {
                    String key = k;
                    if (k.equals("Model")) {
                        key = getString(R.string.model);
                    } else if (k.equals("Current Frequency")) {
                        key = getString(R.string.cur_freq);
                    } else if (k.equals("CPU Frequency Range")) {
                        key = getString(R.string.cpu_freq_range);
                    } else if (k.equals("Scaling Range")) {
                        key = getString(R.string.scaling_range);
                    } else if (k.equals("Scaling Governor")) {
                        key = getString(R.string.scaling_governor);
                    }
                    strings.add(sb.append(key + "\n").append(b.get(k).toString()).toString());
                }
            }
            items = strings.toArray(new String[strings.size()]);
            // A new monitor dialog is made on each tap and given the labelled lines built above.
            CpuMonitorDialog monitor = new CpuMonitorDialog();
            monitor.show(this, items);
        } else if ("Battery".equals(item.key)) {
            String[] keys = new String[]{
                    "Level",
                    "Health",
                    "Status",
                    "Technology",
                    "Voltage",
                    "Temperature",
                    "Plugged"
            };
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String k = keys[i];
                // Battery details are read from infoMap, so only values set by a battery broadcast
                // appear.
                if (infoMap.containsKey(k)) {
                    strings.add(sb.append(k + "\n").append(infoMap.get(k).toString()).toString());
                }
            }
            items = strings.toArray(new String[strings.size()]);
            showDetails(items);
        } else if ("RAM memory".equals(item.key)) {
            String[] keys = new String[]{
                    "Total",
                    "Free",
                    "Idle",
                    "Threshold",
                    "Buffers",
                    "Cached",
                    "Swap Total",
                    "Swap Free"
            };
            // Memory figures are loaded on tap, before the bundle keys are read, rather than
            // during collect().
            collector.loadMemoryInfo(this);
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String k = keys[i];
                if (b.containsKey(k)) {
                    strings.add(sb.append(k + "\n").append(b.get(k).toString()).toString());
                }
            }
            items = strings.toArray(new String[strings.size()]);
            showDetails(items);
        } else if ("sd card2".equals(item.key)) {
            String[] keys = new String[]{
                    "sd card2 path",
            };
            // Parallel to keys: the label at the same index replaces the key in the shown text.
            String[] names = new String[]{
                    "Path",
            };
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String k = keys[i];
                if (b.containsKey(k)) {
                    strings.add(sb.append(names[i] + "\n").append(b.get(k).toString()).toString());
                }
            }
            items = strings.toArray(new String[strings.size()]);
            showDetails(items);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles both the options menu and the popup menu; ids 106 and 112 start system settings
        // screens when they can be resolved, 103 reloads.
        if (item.getItemId() == 106) {
            Intent i = AppIntentUtil.getActivityIntent(this.getPackageManager(), "com.android.settings.UsageStats");
            if (i != null) {
                try {
                    startActivity(i);
                } catch (Exception e) {
                    LogUtil.e(e);
                    // The failure message is shown only when the exception carries one.
                    if (e.getMessage() != null) {
                        ToastUtil.show(SystemInfoAct.this, e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
            }
        } else if (item.getItemId() == 112) {
            Intent intent = AppIntentUtil.getActivityIntent(this.getPackageManager(), "com.android.settings.fuelgauge.PowerUsageSummary");
            if (intent != null) {
                startActivity(intent);
            }
        } else if (item.getItemId() == 103) {
            this.reloadInfo();
        } else {
            // Returning false lets ids this screen did not add go to default handling.
            return false;
        }
        return true;
    }

    /**
     * Restarts loading the system information. Does nothing and returns false
     * while a previous load has not finished yet.
     */
    private boolean reloadInfo() {
        // The loaded flag is the only guard, so a load cannot be restarted while the first one
        // still runs.
        if (!loaded) {
            return false;
        }
        try {
            // Cleared first so a second refresh before this load ends is refused.
            loaded = false;
            if (loadTask != null) {
                loadTask.requestStop();
                loadTask.cancel(true);
            }
            // Clears the collector's previous results before the new task collects again.
            collector.reset();
            loadTask = new LoadInfoTask();
            loadTask.startTask((Void) null);
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Fills a popup anchored at the button by calling the same menu creation and preparation
     * methods as the options menu, so both show the same entries.
     */
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        // The menu ids given here are the ones onOptionsItemSelected checks, which is why
        // forwarding clicks below works.
        onCreateOptionsMenu(popupMenu.getMenu());
        onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click is always reported as handled, even for ids the handler rejects.
                onOptionsItemSelected(item);
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so battery updates are received only while the
        // screen is in the foreground.
        unregisterReceiver(batteryReceiver);
    }

    /**
     * When reloadInfo refuses because a load is still running, the swipe spinner is stopped at
     * once; otherwise onPostExecute stops it.
     */
    @Override
    public void onRefresh() {
        if (reloadInfo() == false) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the first load on the first resume only; after that, loads come from refresh
        // requests.
        if (!loaded && loadTask == null) {
            loadTask = new LoadInfoTask();
            loadTask.startTask((Void) null);
        }
        // Battery changes are sent as a sticky broadcast, so the receiver is handed the current
        // state as soon as it is registered.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private ResultCallback2 detailCallback = null;
    private SystemDetailDialog detailDialog;

    /**
     * Creates the detail dialog and its callback once and reuses them for every later showDetails
     * call.
     */
    private void initDetailDialog() {
        if (detailDialog != null) return;

        if (detailCallback == null) {
            // The callback casts its argument to Integer and passes it to an empty handler.
            detailCallback = new ResultCallback2() {
                @Override
                public void run(Object arg) {
                    onResult((Integer) arg);
                }

                public void onResult(Integer result) {
                }
            };
        }

        detailDialog = new SystemDetailDialog(this, null, detailCallback);
        detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Replaces the dialog's contents with one entry per string, scrolls back to the top and shows
     * it; an empty array shows an empty dialog.
     */
    public void showDetails(String[] items) {
        initDetailDialog();
        ArrayList<MenuItem2> list = new ArrayList<MenuItem2>();
        for (int i = 0; i < items.length; i++) {
            // Each line becomes an entry with no icon value or extra data; the text keeps its
            // "label\nvalue" form.
            list.add(new MenuItem2(items[i], 0, null, null));
        }
        detailDialog.setCallback(detailCallback);
        detailDialog.setItems(list);

        // The tag is cleared so no value from an earlier showing stays attached to the dialog.
        detailDialog.setTag(null);
        detailDialog.scrollToTop();
        detailDialog.show();
    }

    /** The device's maker and model under the screen's title. */
    private void setSubtitle() {
        getSupportActionBar().setSubtitle(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
    }
}
