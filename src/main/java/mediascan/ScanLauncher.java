/*
 * Starts a media scan walk over the storage paths from StorageStats when external storage is
 * mounted, and reports problems as toasts on an activity it holds weakly.
 */
package mediascan;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import app.sysinfo.StorageStats;

public class ScanLauncher {

  /**
   * Weak, so the launcher does not keep the activity alive; scan() returns early once it is
   * cleared.
   */
  private WeakReference activityRef;

  public ScanLauncher(Activity activity) {
    this.activityRef = new WeakReference(activity);
  }

  public void scan() {
    if (activityRef == null || activityRef.get() == null) return;

    try {

      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        List<String> paths = StorageStats.getStoragePaths(true);
        new FileWalker2(paths.toArray(new String[paths.size()])).startTask(new Void[] {null});
      } else {
        ToastUtil.show((Context) activityRef.get(), R.string.ms_error_extstorage, Toast.LENGTH_SHORT);
      }

    } catch(Exception e) {
      // Failures while showing the toast or logging are swallowed, so no exception leaves scan().
      try {
        // Exceptions without a message are only logged.
        if (e.getMessage() != null) {
          ToastUtil.show((Context) activityRef.get(), e.getMessage(), Toast.LENGTH_SHORT);
        }
        LogUtil.e(e);
      } catch(Exception ignore) {
      }
    }

  }

}
