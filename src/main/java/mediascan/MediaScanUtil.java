package mediascan;

import settings.AppSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.folder.MediaScannerLaunchDialog;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;
import gallery.media.MediaScanQueue;

/**
 * MediaStore scanner related utility methods.
 */
public abstract class MediaScanUtil {

  /**
   * Collects MediaStore entries below the given directory whose files no longer exist.
   * @param context
   * @param parent parent directory from which you wish to check MediaStore
   * @param stop when set, the search is interrupted
   * @return paths of MediaStore entries whose files are missing
   */
  final private static ArrayList findMissingFiles(final Context context, final File parent, final AtomicBoolean stop) {

    ArrayList rcv = new ArrayList();

    Cursor c = null;

    try {
      String parentPath = parent.getAbsolutePath();

      // This is a prefix match, so parent /sdcard/DCIM also matches entries under a sibling such
      // as /sdcard/DCIM2.
      String where = MediaStore.Files.FileColumns.DATA + " like " +
          DatabaseUtils.sqlEscapeString(parentPath + "%");
      // The values must follow the placeholder order: NOT LIKE, FORMAT, then the three MEDIA_TYPE
      // values.
      List<String> statement = new ArrayList<String>();
      statement.add("%/.%");  // exclude hidden folders
      statement.add("12289");
      statement.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
      statement.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
      statement.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
      where = where + " and " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? and " +
          MediaStore.Files.FileColumns.FORMAT + " != ?  and ( " +
          MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? OR " +
          MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR " +
          MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? " + ")";

      String[] statArray = new String[statement.size()];
      statement.toArray(statArray);

      String[] columns = null;

      // A null column list returns all columns. A null cursor or a missing DATA column ends up in
      // the outer catch, which returns an empty list.
      c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, where, statArray,
              MediaStore.Files.FileColumns.DATA + " ASC");

      int index = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
      while (c.moveToNext()) {
        // A failing row is logged and skipped, so one bad entry does not end the scan.
        try {
          // Checked on every row, so paths already collected are still returned.
          if (stop.get())  // search interruption requested
            break;

          String fullPath = c.getString(index);
          String fName = c.getString(index);

          File f = new File(fName);
          if (!f.exists()) {
            rcv.add(fullPath);
          }
        } catch(Exception e) {
          LogUtil.e(e);
        }
      }
    } catch (Exception e) {
      LogUtil.e(e);
    } finally {
      // The cursor is closed on every path, including after a break or an exception.
      if (c != null) c.close();
    }

    return rcv;
  }

  /**
   * Collects MediaStore entries below the given directory whose files no longer exist.
   * @param context
   * @param parent parent directory from which you wish to check MediaStore
   * @param recursive when false, entries in subfolders are skipped
   * @param stop asked on every row; when it gives true, the search is interrupted
   * @return paths of MediaStore entries whose files are missing
   */
  final private static ArrayList findMissingFilesFiltered(final Context context, final File parent, final boolean recursive, final BooleanSupplier stop) {
    ArrayList rcv = new ArrayList();

    Cursor c = null;

    try {
      String parentPath = parent.getAbsolutePath();

      StringBuilder where = new StringBuilder();
      where.append(MediaStore.Files.FileColumns.DATA).append(" like ? ").append(" escape '|' ");
      where.append(" and ").append(MediaStore.Files.FileColumns.DATA).append(" NOT LIKE ? ");

      // The part after the parent and its separator is checked for a slash. For parent
      // /sdcard/DCIM (12 chars), substr starts at 14: "a.jpg" is kept, but "x/a.jpg" matches %/%
      // and is dropped.
      if (!recursive) {
        where.append(" and ").append("substr").append(" ( ").append(MediaStore.Files.FileColumns.DATA).append(" , ").
            append(String.valueOf(parentPath.length() + 2)).append(") not like ? ");
      }

      where.append(" and ").append(MediaStore.Files.FileColumns.FORMAT).append(" != ? ");

      where.append(" and ( ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("= ? OR ").
          append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" = ? OR ").
          append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" = ? ").append(")");

      // Bind values must follow the clause order above. The subfolder value is added only when the
      // matching clause was appended.
      List<String> statement = new ArrayList<String>();
      statement.add(parentPath + "%");
      statement.add("%/.%");  // exclude hidden folders

      if (!recursive)
        statement.add("%/%");  // exclude entries in subfolders


      statement.add("12289");
      statement.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
      statement.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
      statement.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));

      String[] statArray = new String[statement.size()];
      statement.toArray(statArray);


      String[] columns = null;

      c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, where.toString(), statArray,
              MediaStore.Files.FileColumns.DATA + " ASC");

      int index = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
      while (c.moveToNext()) {
        try {
          // stop is asked on every row, so a cancel ends the walk early.
          if (stop.getAsBoolean())  // search interruption requested
            break;

          String fullPath = c.getString(index);
          String fName = c.getString(index);

          File f = new File(fName);
          if (!f.exists()) {
            rcv.add(fullPath);
          }
        } catch(Exception e) {
          LogUtil.e(e);
        }
      }
    } catch (Exception e) {
      LogUtil.e(e);
    } finally {
      if (c != null) c.close();
    }

    return rcv;
  }

  /**
   * Adds the paths of MediaStore entries directly inside the given directory whose files are missing
   * to the set, and removes those whose files exist again.
   * @param context
   * @param parent
   * @param dnes
   */
  final public static void updateExistenceSet(final Context context, final File parent, final HashSet dnes) {
    // All values are written into the clause through sqlEscapeString, so the query takes no bind
    // arguments.
    Cursor c = null;
    try {
      String[] columns = new String[] {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED};

      String parentPath = parent.getAbsolutePath();

      String where = MediaStore.Files.FileColumns.DATA + " like " +
          DatabaseUtils.sqlEscapeString(parentPath + "%");
      where = where + " AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE " +
          DatabaseUtils.sqlEscapeString("%/.%");
      where = where + " AND " + MediaStore.Files.FileColumns.FORMAT + " != " +
          "12289";
      where = where + " AND ( " +
          MediaStore.Files.FileColumns.MEDIA_TYPE + "= " +
          MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
          MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
          MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " OR " +
          MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
          MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " )";
      // NOT in subfolder
      where = where + " AND " +  "SUBSTR (" +
          MediaStore.Files.FileColumns.DATA + ", " +
          String.valueOf( parentPath.length() + 2) + ") NOT LIKE " +
          DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%");

      c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, where, null,
          MediaStore.Files.FileColumns.DATA + " ASC");

      int index = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

      int total = c.getCount();

      String fName;
      while (c.moveToNext()) {
        try {
          String fullPath = c.getString(index);
          fName = c.getString(index);
          File f = new File(fName);
          // Entries in dnes that this query does not return, such as those from other folders, are
          // left unchanged.
          if (!f.exists()) {
            dnes.add(fullPath);
            LogUtil.d("MediaScanUtilNoUI", "(UnExist) " + fullPath);
          } else {
            // A path whose file exists again is removed, so the set tracks the current state of
            // this folder.
            if (dnes.contains(fullPath)) {
              dnes.remove(fullPath);
              LogUtil.d("MediaScanUtilNoUI", "(Exist) " + fullPath);
            }
          }
        } catch(Exception e) {
          LogUtil.e(e);
        }
      }

    } catch(Exception e) {
      LogUtil.e(e);
    } finally {
      if (c != null) c.close();
    }
  }


  public static boolean hasExternalVolume(Context context) {
    boolean rcv = false;

    // Returns true only when there is exactly one row and its volume is external or external_sd. A
    // null cursor gives false.
    Cursor c = context.getContentResolver().query(MediaStore.getMediaScannerUri(),
        new String[] {"volume"}, null, null, null);
    if (c != null) {
      if (c.getCount() == 1) {
        c.moveToFirst();
        String vStr = c.getString(0);
        if ("external".equalsIgnoreCase(vStr) || "external_sd".equalsIgnoreCase(vStr))
          rcv = true;
      }

      c.close();
    }

    return rcv;
  }

  public static void scanFolder(Context context, File dir) {
    startScan(context, dir, true, true);
  }

  /**
   * Starts a media scan of the given directory; only runs on the main thread.
   * @param context
   * @param dir
   * @param recursive
   * @param force
   */
  public static void startScan(Context context, final File dir, boolean recursive, boolean force) {

    // Does nothing when called off the main thread. If the looper check itself throws, the scan
    // still goes ahead.
    try {
      if (Looper.myLooper() != Looper.getMainLooper()) return;
    } catch(Exception e) {
      LogUtil.e(e);
    }

    // A null, missing or non-directory dir, or unmounted external storage, returns silently.
    if (dir != null && dir.exists() && dir.isDirectory()) {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        List<String> paths = new ArrayList<String>();
        File parentDirFile = dir;
        paths.add(parentDirFile.getAbsolutePath());

        new FileWalker2(recursive, force,
            paths.toArray(new String[paths.size()])).startTask(new Void[] {null});
      }
    }
  }

  /**
   * @param context
   * @param parent
   * @param retDnes
   * @param stop
   * @return retDnes with the missing file paths added
   */
  final public static ArrayList collectMissingFiles(final Context context, final File parent, final ArrayList retDnes, final AtomicBoolean stop) {
    // Appends to the caller's list and returns that same instance. A null list throws.
    ArrayList rcv = retDnes;
    rcv.addAll(findMissingFiles(context, parent, stop));

    return rcv;
  }

  /**
   * Adds the missing file paths below the given directory to the list.
   *
   * @param context
   * @param parent
   * @param rcv
   * @param recursive
   * @param stop
   * @return rcv with the missing file paths added
   */
  final public static ArrayList collectMissingFilesFiltered(final Context context, final File parent, final ArrayList rcv, final boolean recursive, final BooleanSupplier stop) {
    // Appends to and returns the caller's list instead of a new one.
    rcv.addAll(findMissingFilesFiltered(context, parent, recursive, stop));

    return rcv;
  }

  /**
   * Updates the set of missing files directly inside the given directory and returns its contents.
   * @param context
   * @param parent
   * @param dnes
   * @return the paths in the updated set
   */
  final public static ArrayList collectScanResults(final Context context, final File parent, final HashSet dnes) {
    // Returns a new list holding the whole set, including paths added earlier for other folders.
    ArrayList rcv = new ArrayList();
    updateExistenceSet(context, parent, dnes);

    LogUtil.d("MediaScanUtilNoUI", parent.getAbsolutePath());

    // The start marker is logged only for a non-empty set, but the end marker is always logged.
    if (dnes.size() > 0) LogUtil.d("MediaScanUtilNoUI", "[Start] " + "-------------------------------------------->>");
    Iterator iter = dnes.iterator();
    while (iter.hasNext()) {
      String o = (String) iter.next();
      rcv.add(o);
      LogUtil.d("MediaScanUtilNoUI", o);
    }
    LogUtil.d("MediaScanUtilNoUI", "[End] " + "<<--------------------------------------------");

    return rcv;
  }


  /**
   * Asks for confirmation, then either broadcasts a media mount or starts a scan of all storages.
   * @param activity
   */
  public static void confirmAndScan(final Activity activity) {
    try {
      // Off the main thread, no dialog is shown.
      if (Looper.myLooper() != Looper.getMainLooper()) return;
    } catch(Exception e) {
      LogUtil.e(e);
    }

    MediaScannerLaunchDialog.showLaunchDialog(activity, activity.getString(R.string.explorer_confirm_execute),
            AppSettings.getInstance().mediaScanMode,
            new ResultCallback2() {

              @Override
              public void run(Object result) {
                onResult((Integer) result);
              }

              public void onResult(Integer result) {
                // A dismissed dialog or a finishing activity ends here without action.
                if (result == null || activity.isFinishing()) {
                  return;
                }

                // Result 1 broadcasts a media mount for the primary storage instead of walking the
                // files. Error is caught too, so a failure shows a toast rather than ending the
                // app.
                if (result == 1) {
                  try {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                    activity.sendBroadcast(intent);
                  } catch (Exception e) {
                    LogUtil.e(e);
                    ToastUtil.show(activity, activity.getString(R.string.msg_failed_mediascan),
                        Toast.LENGTH_SHORT);
                  } catch (Error e) {
                    LogUtil.e(e);
                    ToastUtil.show(activity, activity.getString(R.string.msg_failed_mediascan),
                        Toast.LENGTH_SHORT);
                  }
                  return;
                }

                // Any other result starts a full scan only after three checks, each of which stops
                // with the same message.
                FileWalker2 singleton = FileWalker2.getInstance();
                if (singleton != null && singleton.isRunning()) {
                  ToastUtil.show(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum),
                      Toast.LENGTH_SHORT);

                  return;
                }
                if (MediaScanQueue.isBusy()) {
                  ToastUtil.show(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum),
                      Toast.LENGTH_SHORT);
                  return;
                }

                if (hasExternalVolume(activity)) {
                  ToastUtil.show(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum),
                      Toast.LENGTH_SHORT);
                  return;
                }

                // Scans every storage path, not just the primary one.
                ScanLauncher scanLauncher = new ScanLauncher(activity);
                scanLauncher.scan();
                return;
              }
            });
  }


  /** True while the system media scanner reports a volume it is scanning. */
  public static boolean isMediaScannerRunning(android.app.Activity activity) {
    android.database.Cursor c = null;
    try {
      c = activity.getContentResolver().query(android.provider.MediaStore.getMediaScannerUri(),
          new String[] { android.provider.MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
      return c != null && c.moveToFirst() && c.getString(0) != null;
    } catch (Exception e) {
      return false;
    } finally {
      if (c != null) c.close();
    }
  }
}
