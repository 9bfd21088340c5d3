package org.sellatec.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.sellatec.app.task.SendAppTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.Util;

import listener.ChoiceListener;

/**
 * The installed apps, by name (the start page's app tool). Picking one offers to open it, show
 * its system info screen, uninstall it or send its APK.
 */
public class ApplicationManager extends MyAppCompatActivity implements AdapterView.OnItemClickListener {

    /** One installed app as the list shows it. */
    public static class AppEntry implements Comparable<AppEntry> {
        public final String label;
        public final ApplicationInfo info;

        AppEntry(String label, ApplicationInfo info) {
            this.label = label;
            this.info = info;
        }

        @Override
        public int compareTo(AppEntry o) {
            return label.compareToIgnoreCase(o.label);
        }

        @Override
        public String toString() {
            return label + "\n" + info.packageName;
        }
    }

    ListView listView;
    final ArrayList<AppEntry> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.appmgr_title);
        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadApps();
    }

    void loadApps() {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> installed = pm.getInstalledApplications(0);
        apps.clear();
        for (ApplicationInfo info : installed) {
            CharSequence label = info.loadLabel(pm);
            apps.add(new AppEntry(label != null ? label.toString() : info.packageName, info));
        }
        Collections.sort(apps);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, apps));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AppEntry app = apps.get(position);
        String[] actions = {getString(R.string.appmgr_open), getString(R.string.appmgr_details),
                getString(R.string.appmgr_uninstall), getString(R.string.appmgr_send)};
        new AlertDialog.Builder(this).setTitle(app.label).setItems(actions, (dialog, which) -> {
            switch (which) {
                case 0: {
                    Intent launch = getPackageManager().getLaunchIntentForPackage(app.info.packageName);
                    if (launch != null) startActivity(launch);
                    break;
                }
                case 1:
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", app.info.packageName, null)));
                    break;
                case 2:
                    startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.info.packageName, null)));
                    break;
                case 3:
                    sendApk(app);
                    break;
            }
        }).show();
    }

    /** Copies the app's APK as "label.apk" into the cache and hands it to a sharing app. */
    void sendApk(AppEntry app) {
        File source = new File(app.info.publicSourceDir != null ? app.info.publicSourceDir : app.info.sourceDir);
        File target = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
                app.label.replaceAll("[\\\\/:*?\"<>|]", "_") + ".apk");
        new SendAppTask(this, source, target, new ChoiceListener<File>() {
            @Override
            public void onChoice(File file) {
                Util.sendFileToOtherApp(ApplicationManager.this, file, "application/vnd.android.package-archive");
            }
        }).startTask((Void) null);
    }
}
