/*
 * Counts, for each registered permission item, how many installed non-system packages are granted
 * that permission, and shows a LoadDialog while it works. Callers add items with addItem, set a
 * callback, then call start. The background pass gets installed packages with GET_PERMISSIONS and
 * calls checkPermission once per item for each package. On success the dialog is dismissed and the
 * same item list, now with counts, goes to the callback. stopTask sets a flag and cancels; the
 * loop checks the flag before each package.
 */
package org.dalvero.appperm.controller;

import model.MenuItem2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.appperm.view.LoadDialog;
import org.test.flashtest.util.CommonTask;

public class MenuBuildTask extends CommonTask<Void, Void, Boolean> {

    private PackageManager packageManager;
    /**
     * Filled on the calling thread before start and read during the background pass, so items must
     * not be added after start.
     */
    private List<MenuItem2> items = new ArrayList<>();
    private MenuBuildCallback callback;
    private LoadDialog loadDialog;
    private Context context;
    private boolean stopped = false;

    public MenuBuildTask(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public void addItem(int group, String label, String permission) {
        MenuItem2 item = new MenuItem2();
        item.setGroup(group);
        item.setTitle(label);
        item.setPermission(permission);
        items.add(item);
    }

    @Override
    protected void onPreExecute() {
        loadDialog = new LoadDialog(context);
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        try {
            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            boolean isSystem;
            for (PackageInfo pinfo : packages) {
                if (isStopRequested()) {
                    break;
                }
                // Tests the FLAG_SYSTEM bit; system apps are skipped and never counted.
                isSystem = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
                if (!isSystem) {
                    for (int ii = 0; ii < items.size(); ii++) {
                        MenuItem2 item = items.get(ii);
                        // The work is packages times items; for example, 100 user apps and 14
                        // items make 1400 checkPermission calls.
                        int pr = packageManager.checkPermission(item.getPermission(), pinfo.packageName);
                        if (pr == PackageManager.PERMISSION_GRANTED) {
                            item.increaseCount();
                        }
                    }
                }
            }
            // A stop that breaks the loop makes the result false, so partial counts are never
            // delivered.
            result = !isStopRequested();
        } catch (Exception e) {
        }

        // Any exception leaves result false, so the callback is not called and the counts are
        // discarded.
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
        // A stop requested after the background pass but before this point still suppresses the
        // callback.
        if (!result || isStopRequested()) {
            return;
        }

        if (callback != null) {
            callback.onResult(items);
        }
    }

    @Override
    protected void onCancelled() {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    public void start() {
        // Runs on the shared thread pool, so it can run alongside other tasks.
        executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopTask() {
        if (!stopped) {
            stopped = true;
            // cancel(false) does not interrupt the thread; the loop ends when it next checks
            // isStopRequested.
            cancel(false);
        }
    }

    private boolean isStopRequested() {
        return stopped || isCancelled();
    }

    public void setCallback(MenuBuildCallback callback) {
        this.callback = callback;
    }

    public interface MenuBuildCallback {
        void onResult(List<MenuItem2> items);
    }
}
