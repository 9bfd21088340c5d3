package org.sellatec.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The running processes this app may see, with their memory (the start page's process tool).
 * Picking one offers to end it, when it runs in the background.
 */
public class ProcessManager extends MyAppCompatActivity implements AdapterView.OnItemClickListener {

    /** One running process as the list shows it. */
    public static class ProcessEntry {
        public final String label;
        public final ActivityManager.RunningAppProcessInfo info;
        public final long memoryKb;

        ProcessEntry(String label, ActivityManager.RunningAppProcessInfo info, long memoryKb) {
            this.label = label;
            this.info = info;
            this.memoryKb = memoryKb;
        }

        @Override
        public String toString() {
            return label + "\n" + info.processName + "  (pid " + info.pid + ", " + memoryKb + " KB)";
        }
    }

    ListView listView;
    final ArrayList<ProcessEntry> processes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.procmgr_title);
        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadProcesses();
    }

    void loadProcesses() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = getPackageManager();
        processes.clear();
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        if (running != null) {
            int[] pids = new int[running.size()];
            for (int i = 0; i < pids.length; i++) pids[i] = running.get(i).pid;
            android.os.Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(pids);
            for (int i = 0; i < running.size(); i++) {
                ActivityManager.RunningAppProcessInfo info = running.get(i);
                String label = info.processName;
                try {
                    label = pm.getApplicationLabel(pm.getApplicationInfo(info.pkgList != null && info.pkgList.length > 0 ? info.pkgList[0] : info.processName, 0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    // a process of no installed package keeps its process name
                }
                long kb = memory != null && i < memory.length && memory[i] != null ? memory[i].getTotalPss() : 0;
                processes.add(new ProcessEntry(label, info, kb));
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, processes));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ProcessEntry process = processes.get(position);
        new AlertDialog.Builder(this).setTitle(process.label)
                .setMessage(process.toString())
                .setPositiveButton(R.string.procmgr_end, (dialog, which) -> {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    String pkg = process.info.pkgList != null && process.info.pkgList.length > 0 ? process.info.pkgList[0] : process.info.processName;
                    am.killBackgroundProcesses(pkg);
                    loadProcesses();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
