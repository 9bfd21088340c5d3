/*
 * Finds the installed non-system packages that are granted one permission and hands them to a
 * callback, showing a LoadDialog meanwhile. The permission is set through setPackageName before
 * start. The background pass calls checkPermission once per package and collects the granted ones
 * into matches. On success the dialog is dismissed and matches goes to the callback. stopTask sets
 * a flag and cancels; the loop checks it before each package and stops at once.
 */
package org.dalvero.appperm.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.appperm.view.LoadDialog;

public class PackageSelectTask extends AsyncTask<Void, Void, Boolean> {

    private PackageManager packageManager;
    /**
     * Holds the permission name being searched for, not a package name.
     */
    private String packageName;
    private List<PackageInfo> matches = new ArrayList<>();
    private PackageSelectCallback callback;
    private LoadDialog loadDialog;
    private Context context;
    private boolean stopped = false;

    public PackageSelectTask(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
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
        // A null or blank permission fails at once; onPostExecute then only dismisses the dialog.
        if (packageName == null || packageName.trim().length() == 0) {
            return false;
        }
        try {
            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            boolean isSystem;
            for (PackageInfo pinfo : packages) {
                // Returns false as soon as a stop is seen, so partial matches are never delivered.
                if (isStopRequested()) return false;
                isSystem = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
                if (!isSystem) {
                    int pr = packageManager.checkPermission(packageName, pinfo.packageName);
                    if (pr == PackageManager.PERMISSION_GRANTED) {
                        // A whole PackageInfo is kept, because the detail screen needs its package
                        // name and APK path.
                        matches.add(pinfo);
                    }
                }
            }
            result = true;
        } catch (Exception e) {
        }

        // An exception during the scan leaves result false, which discards any matches.
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
        // Also checks for a stop here, since one can arrive after the scan ends but before
        // delivery.
        if (!result || isStopRequested()) {
            return;
        }

        if (callback != null) {
            callback.onResult(matches);
        }
    }

    @Override
    protected void onCancelled() {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    public void start() {
        // Runs on the shared thread pool, like MenuBuildTask.
        executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setCallback(PackageSelectCallback callback) {
        this.callback = callback;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void stopTask() {
        if (!stopped) {
            stopped = true;
            // cancel(false) leaves the thread running; the flag ends the loop at the next package.
            cancel(false);
        }
    }

    private boolean isStopRequested() {
        return stopped || isCancelled();
    }

    public interface PackageSelectCallback {
        void onResult(List<PackageInfo> infos);
    }
}
