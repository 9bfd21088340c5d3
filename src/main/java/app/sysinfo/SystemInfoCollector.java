package app.sysinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects what the system information screen lists, under the keys it shows: CPU, memory,
 * storages, build, screen, network, sensors, platform, input and features. collect() may run off
 * the UI thread; getInfo() then answers from the bundle.
 */
public class SystemInfoCollector {
    private final Context context;
    private final Bundle info = new Bundle();
    private List<Sensor> sensors = new ArrayList<>();

    public SystemInfoCollector(Context context) {
        this.context = context.getApplicationContext();
    }

    public BaseBundle getInfo() {
        return info;
    }

    public List<Sensor> getSensors() {
        return sensors;
    }

    public void reset() {
        info.clear();
        sensors = new ArrayList<>();
    }

    public void collect() {
        loadCpuInfo(context);
        loadMemoryInfo(context);
        putStorage("sd card", Environment.getExternalStorageDirectory());
        putStorage("internal memory", Environment.getDataDirectory());
        putStorage("System storage", Environment.getRootDirectory());
        putStorage("System cache", Environment.getDownloadCacheDirectory());

        info.putString("Build ID", Build.ID);
        info.putString("Build version", Build.VERSION.INCREMENTAL);
        info.putString("Build name", Build.PRODUCT);
        info.putString("Build device", Build.DEVICE);
        info.putString("Build board", Build.BOARD);
        info.putString("Build manufacturer", Build.MANUFACTURER);
        info.putString("Build brand", Build.BRAND);
        info.putString("Build model", Build.MODEL);
        info.putString("Build type", Build.TYPE);
        info.putString("Build fingerprint", Build.FINGERPRINT);
        info.putString("Android platform version", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        info.putString("Screen", dm.widthPixels + " x " + dm.heightPixels);
        info.putString("Screen width", String.valueOf(dm.widthPixels));
        info.putString("Screen height", String.valueOf(dm.heightPixels));
        double inches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
        info.putString("Screen size", String.format("%.1f\"", inches));
        info.putString("Screen density", String.valueOf(dm.density));
        info.putString("Screen density bucket", dm.densityDpi + " dpi");
        info.putString("Xdpi", String.valueOf(dm.xdpi));
        info.putString("Ydpi", String.valueOf(dm.ydpi));

        Configuration config = context.getResources().getConfiguration();
        info.putString("Touch", config.touchscreen == Configuration.TOUCHSCREEN_FINGER ? "Finger"
                : config.touchscreen == Configuration.TOUCHSCREEN_STYLUS ? "Stylus" : "None");
        info.putString("Navigation", config.navigation == Configuration.NAVIGATION_DPAD ? "D-pad"
                : config.navigation == Configuration.NAVIGATION_TRACKBALL ? "Trackball"
                : config.navigation == Configuration.NAVIGATION_WHEEL ? "Wheel" : "None");

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo ci = am != null ? am.getDeviceConfigurationInfo() : null;
        if (ci != null) info.putString("OpenGLES version", ci.getGlEsVersion());

        loadNetwork();

        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            List<Sensor> list = sm.getSensorList(Sensor.TYPE_ALL);
            sensors = list != null ? new ArrayList<>(list) : new ArrayList<Sensor>();
            info.putString("Sensor", String.valueOf(sensors.size()));
        }

        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        if (features != null) {
            ArrayList<String> names = new ArrayList<>();
            for (FeatureInfo f : features) {
                if (f.name != null) names.add(f.name);
            }
            Collections.sort(names);
            StringBuilder sb = new StringBuilder();
            for (String n : names) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(n);
            }
            info.putString("Features details", sb.toString());
        }
        // a key the device gave no value for is left out, as the screen shows only keys it has
        for (String key : new ArrayList<>(info.keySet())) if (info.get(key) == null) info.remove(key);
    }

    private void putStorage(String key, File dir) {
        try {
            if (dir == null || !dir.exists()) return;
            StatFs fs = new StatFs(dir.getPath());
            long total = fs.getBlockCountLong() * fs.getBlockSizeLong();
            long free = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            if (total <= 0) return;
            info.putString(key, Formatter.formatFileSize(context, free) + " / " + Formatter.formatFileSize(context, total));
        } catch (Exception e) {
            // a storage that cannot be read is left out
        }
    }

    private void loadNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        if (ni != null) {
            info.putString("Network", ni.getTypeName());
            info.putString("Network type", ni.getTypeName() + (ni.getSubtypeName() != null && ni.getSubtypeName().length() > 0 ? " (" + ni.getSubtypeName() + ")" : ""));
            if (ni.getExtraInfo() != null) info.putString("Extra Info", ni.getExtraInfo());
            info.putString("Roaming State", String.valueOf(ni.isRoaming()));
        } else {
            info.putString("Network", "-");
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        info.putString("Network address", a.getHostAddress());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // no address to show
        }
    }

    /** Reads /proc/cpuinfo and the cpufreq files of cpu0 into the CPU keys. */
    public void loadCpuInfo(Context context) {
        String model = null;
        String hardware = null;
        for (String line : readLines(new File("/proc/cpuinfo"))) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (model == null && (name.equals("model name") || name.equals("Processor"))) model = value;
            if (hardware == null && name.equals("Hardware")) hardware = value;
        }
        if (model == null) model = hardware != null ? hardware : Build.HARDWARE != null ? Build.HARDWARE : System.getProperty("os.arch");
        int cores = Runtime.getRuntime().availableProcessors();
        info.putString("CPU", model + " (" + cores + " cores)");
        info.putString("Model", model);
        String dir = "/sys/devices/system/cpu/cpu0/cpufreq/";
        String cur = firstLine(dir + "scaling_cur_freq");
        if (cur != null) info.putString("Current Frequency", mhz(cur));
        String min = firstLine(dir + "cpuinfo_min_freq"), max = firstLine(dir + "cpuinfo_max_freq");
        if (min != null && max != null) info.putString("CPU Frequency Range", mhz(min) + " - " + mhz(max));
        min = firstLine(dir + "scaling_min_freq");
        max = firstLine(dir + "scaling_max_freq");
        if (min != null && max != null) info.putString("Scaling Range", mhz(min) + " - " + mhz(max));
        String governor = firstLine(dir + "scaling_governor");
        if (governor != null) info.putString("Scaling Governor", governor);
    }

    /** Reads the memory keys from ActivityManager and /proc/meminfo. */
    public void loadMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            if (mi.totalMem > 0) {
                info.putString("RAM memory", Formatter.formatFileSize(context, mi.availMem) + " / " + Formatter.formatFileSize(context, mi.totalMem));
                info.putString("Total", Formatter.formatFileSize(context, mi.totalMem));
            }
            info.putString("Idle", Formatter.formatFileSize(context, mi.availMem));
            info.putString("Threshold", Formatter.formatFileSize(context, mi.threshold));
        }
        for (String line : readLines(new File("/proc/meminfo"))) {
            String[] parts = line.split(":");
            if (parts.length != 2) continue;
            String key = parts[0].trim();
            String value = parts[1].trim();
            if (key.equals("MemTotal") && !info.containsKey("Total")) info.putString("Total", value);
            else if (key.equals("MemFree")) info.putString("Free", value);
            else if (key.equals("Buffers")) info.putString("Buffers", value);
            else if (key.equals("Cached")) info.putString("Cached", value);
            else if (key.equals("SwapTotal")) info.putString("Swap Total", value);
            else if (key.equals("SwapFree")) info.putString("Swap Free", value);
        }
    }

    private static String mhz(String khz) {
        try {
            return (Long.parseLong(khz.trim()) / 1000) + " MHz";
        } catch (NumberFormatException e) {
            return khz;
        }
    }

    private static String firstLine(String path) {
        List<String> lines = readLines(new File(path));
        return lines.isEmpty() ? null : lines.get(0).trim();
    }

    private static List<String> readLines(File file) {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
        } catch (Exception e) {
            // an unreadable file gives no lines
        }
        return lines;
    }
}
