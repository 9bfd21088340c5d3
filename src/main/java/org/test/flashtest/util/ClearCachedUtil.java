/*
 * Frees app cache storage on the device, and if that fails, deletes cache folders and opens a
 * vendor storage screen. clearAllCache first asks PackageManager, through reflection, to free
 * nearly the whole environment size, and reports the result from the system's observer. If that
 * call throws, a job posted to the app's task queue deletes the external cache folder of each
 * installed app, then tries to launch a cleaner activity chosen from the manufacturer name. A
 * static flag stops a second run from starting until the first one clears it. createShortCutIntent
 * and checkWantedActivity build the launch intents that both __startManufacturerCleanApp overloads
 * start.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;

import dialog.BiCallback;

public class ClearCachedUtil {
    /**
     * Set when clearAllCache starts and reset after the reflective call returns, or in the
     * fallback job's finally block. While it is true, further calls return without doing anything
     * or calling back.
     */
    private static boolean gIsCacheWorking;

    /**
     * Deletes a file or a whole directory tree depth-first, since File.delete removes only empty
     * directories. Returns false at the first child that cannot be removed and leaves the rest in
     * place.
     */
    private static boolean __deleteFile(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();

            for (String aChildren : children) {
                boolean success = __deleteFile(new File(file, aChildren));
                if (!success) {
                    return false;
                }
            }
        }

        // For a directory this runs only after every child is gone. For a plain file it is the
        // only step.
        return file.delete();
    }

    /**
     * Tries each pair in array order, matching pkg[i] with activity[i], so activity needs at least
     * as many entries as pkg. Returns true at the first activity that starts, or false if every
     * pair failed.
     */
    private static boolean __startManufacturerCleanApp(Context context, String[] pkg, String[] activity) {
        for (int i = 0; i < pkg.length; i++) {
            Intent intent = createShortCutIntent(context, pkg[i], activity[i]);

            if (intent != null) {
                try {
                    // NEW_TASK is set because clearAllCache passes the application instance, and
                    // starting an activity from outside an activity requires this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        return false;
    }

    /**
     * check if an activity is the wanted.
     *
     * @param provide Intent to query activity
     * @param pkgname Package name of wanted activity
     * @param activity Activity name of wanted in the Package
     * @return true if this activity is exactly, false otherwise
     */
    public static boolean checkWantedActivity(Context context, Intent provide, String pkgname, String activity) {
        final PackageManager packageManager = context.getPackageManager();
        // Lists every activity that answers the given intent, then looks for an exact match among
        // them. A null or empty list gives false.
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(provide, 0);

        if (infoList != null && infoList.size() > 0) {
            for (ResolveInfo info : infoList) {
                if (info.activityInfo != null) {
                    // Both the package and the class name must match, so the same class in another
                    // package does not count.
                    if (info.activityInfo.packageName.equals(pkgname) &&
                            info.activityInfo.name.equals(activity)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clear all cache data in the phone through PackageManager.freeStorageAndNotify.
     * If that fails, the external cache folders of the installed apps are deleted
     * and the manufacturer's cleaner app is opened.
     *
     * @param callback callback for notification
     */
    public static void clearAllCache(BiCallback callback) {
        if (!gIsCacheWorking) {
            gIsCacheWorking = true;
            final Context context = ImageViewerApp.getInstance();
            PackageManager pm = context.getPackageManager();

            try {
                // Looked up by reflection. If the method is absent or the call throws, control
                // goes to the fallback in the catch block.
                Method gc = pm.getClass().getMethod("freeStorageAndNotify", Long.TYPE,
                        IPackageDataObserver.class);
                long totalSize = FileUtil.getEnvironmentSize();
                // Asks for one less than the size FileUtil reports, which means freeing nearly
                // everything. For example, a size of 1000 requests 999.
                long sizeToFree = totalSize - 1;

                // The system calls this when freeing ends. The callback, if not null, gets
                // succeeded together with the matching completed or failed message.
                IPackageDataObserver.Stub obs = new IPackageDataObserver.Stub() {
                    @Override
                    public void onRemoveCompleted(final String s, final boolean succeeded) {
                        if (callback != null) {
                            callback.onResult(succeeded, context.getString(succeeded
                                    ? R.string.completed_cache_clean : R.string.failed_cache_clean));
                        }
                    }
                };

                gc.invoke(pm, sizeToFree, obs);
                // Cleared as soon as the request is sent, not when onRemoveCompleted fires, so a
                // new call can start while the first is still pending.
                gIsCacheWorking = false;
            } catch (Exception e) {
                LogUtil.e(e);
                // The fallback runs on the app's task queue. The flag stays set until the job's
                // finally block clears it.
                ImageViewerApp.getTaskQueue().post(new Runnable() {
                    @Override
                    public void run() {

                        boolean isSamsung = false, isLge = false, isFoxconn = false,
                                isAsus = false, isXiaomi = false, isGooglePhone = false;
                        try {
                            // Only the first matching name is flagged, so at most one vendor
                            // branch runs below. An unknown manufacturer leaves all flags false,
                            // and no cleaner app is tried.
                            String manufacturer = Build.MANUFACTURER.toLowerCase();

                            if (manufacturer.contains("samsung")) {
                                isSamsung = true;
                            } else if (manufacturer.contains("lge")) {
                                isLge = true;
                            } else if (manufacturer.contains("foxconn")) {
                                isFoxconn = true;
                            } else if (manufacturer.contains("asus")) {
                                isAsus = true;
                            } else if (manufacturer.contains("xiaomi")) {
                                isXiaomi = true;
                            } else if (manufacturer.contains("google")) {
                                isGooglePhone = true;
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        boolean isAllDeleted = true;
                        boolean hasCacheDir = false;
                        boolean isFinished = false;

                        try {
                            // When this is null, nothing is deleted and hasCacheDir stays false,
                            // so the failed message is sent if no cleaner app starts.
                            File cachedir = context.getExternalCacheDir();
                            if (cachedir != null) {
                                hasCacheDir = true;
                                try {
                                    context.getPackageManager();
                                    PackageManager pm = context.getPackageManager();
                                    List<ApplicationInfo> lis = pm.getInstalledApplications
                                            (PackageManager.GET_GIDS);
                                    // the first failure stops the deletion
                                    for (ApplicationInfo dir : lis) {
                                        String path = cachedir.getAbsolutePath();
                                        // Builds each app's cache path by replacing this app's
                                        // package name in its own path with the other app's name.
                                        // For example, /x/a.b/cache with own package a.b becomes
                                        // /x/c.d/cache for c.d. Every occurrence of the name is
                                        // replaced, and paths that are not existing directories
                                        // are skipped.
                                        path = path.replace(context.getPackageName(), dir.packageName);
                                        File file = new File(path);
                                        if (file.exists() && file.isDirectory()) {
                                            if (!__deleteFile(file)) {
                                                isAllDeleted = false;
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                    // An exception while listing or deleting counts as not all
                                    // deleted.
                                    isAllDeleted = false;
                                }
                            }
                            // Reached only if nothing above threw past the inner catch, which
                            // tells the finally block whether the deletion step completed.
                            isFinished = true;
                        } finally {
                            // Cleared in finally, so even an unexpected exception in the job lets
                            // later calls run again.
                            gIsCacheWorking = false;

                            // open the manufacturer's cleaner app, report only if none could be started
                            boolean isStarted = false;
                            if (isSamsung) {
                                // Pairs are matched by index: one storage activity class is tried
                                // in two packages, then a different class in the second package.
                                String[] apk = {"com.samsung.android.sm", "com.samsung.android" +
                                        ".lool", "com.samsung.android.lool"};
                                String[] activity = {"com.samsung.android.sm.ui.storage" +
                                        ".StorageActivity", "com.samsung.android.sm.ui" + ".storage"+
                                        ".StorageActivity",
                                        "com.samsung.android.sm.storage" + ".StorageActivity"};
                                isStarted = __startManufacturerCleanApp(context, apk, activity);
                            } else if (isLge) {
                                String[] apk = {"com.lge.springcleaning", "com.lge.phonemanagement"};
                                String[] activity = {"com.lge.springcleaning.ui" +
                                        ".SpringCleaningActivity", "com.lge.phonemanagement.spring"
                                        + "cleaning.SpringCleaningActivity"};
                                isStarted = __startManufacturerCleanApp(context, apk, activity);
                            } else if (isFoxconn) {
                                // Single-pair overload. The split literals join into one package
                                // name and one class name.
                                isStarted = __startManufacturerCleanApp(context, "com.fihtdc" + ".lun" +
                                        "acare", "com.fihtdc.lunacare" + ".storage.StorageActivity");
                            } else if (isAsus) {
                                isStarted = __startManufacturerCleanApp(context, "com.android" +
                                        ".settings", "com.android.settings.Settings$StorageSettings"
                                        + "Activity");
                            } else if (isXiaomi) {
                                isStarted = __startManufacturerCleanApp(context, "com.miui.cleanmaster",
                                        "com.miui.optimizecenter.MainActivity");
                            } else if (isGooglePhone) {
                                isStarted = __startManufacturerCleanApp(context, "com.android.settings",
                                        "com.android.settings" + ".Settings$StorageDashboardActivity");
                            }

                            // The callback runs here only when no cleaner app started. If an app
                            // started, no result is reported at all.
                            if (!isStarted) {
                                // A completed run that had a cache dir and deleted every folder it
                                // found reports the not_all_deleted_cache_data message. Any other
                                // outcome reports the failed message, and both pass false.
                                if (isFinished && hasCacheDir && isAllDeleted) {
                                    if (callback != null) {
                                        callback.onResult(false, context.getString(R.string.not_all_deleted_cache_data));
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onResult(false, context.getString(R.string.failed_cache_clean));
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * get short cut intent to restart some apk ( setting, clean master and other so on )
     *
     * @param pkg package name
     * @param activity activity name
     * @return a launcher intent when the activity is found, a view intent otherwise
     */
    public static Intent createShortCutIntent(Context context, String pkg, String activity) {
        // Only FILTER[0], the launcher query, is used below.
        final Intent[] FILTER = new Intent[] {
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT)
        };

        // Chooses the intent form. An activity found among launcher entries gets a MAIN/LAUNCHER
        // intent, and anything else gets a VIEW intent aimed at the same class.
        boolean found = ClearCachedUtil.checkWantedActivity(context, FILTER[0], pkg, activity);
        Intent intent;

        if (found) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(pkg, activity);
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(pkg, activity);
        }

        // This method never returns null. Whether the target exists only shows when the caller
        // tries to start it.
        return intent;
    }

    /**
     * we have a alternative in case we can't clear the cache
     *
     * @param pkg package name
     * @param activity activity name
     * @return true if we can start one apk, false if error occur
     */
    private static boolean __startManufacturerCleanApp(Context context, String pkg, String activity) {
        // Same as the array overload with a single pair: returns true once the activity starts, or
        // false when starting throws.
        Intent intent = createShortCutIntent(context, pkg, activity);
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        return false;
    }
}
