/*
 * Detects a text file's character encoding behind a spinner, then passes the file and encoding to
 * ActivityUtil.openTextFile or shows the error as a toast. showProgress shows the dialog and then
 * starts the task. run does the detection and posts its outcome through a Handler created in the
 * constructor, so results arrive on the constructing thread's looper. cancel sets a flag and
 * dismisses the dialog through the same handler.
 */
package textviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.DialogUtil;
import org.test.flashtest.util.EncodingDetector;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import worker.CancellableTask;
import worker.TaskLog;

public class EncodingTask extends CancellableTask {
  private final Activity activity;
  private final File file;
  private ProgressDialog progressDialog;
  private String encoding;
  private final Handler handler;
  /**
   * Volatile so the flag set by cancel() is visible wherever run() executes.
   */
  private volatile boolean cancelled = false;
  private final TaskLog logger;

  public EncodingTask(Activity activity, File file) {
    this.activity = activity;
    this.file = file;
    this.handler = new Handler();
    logger = new TaskLog("TextViewer");
  }

  private void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void cancel() {
    cancelled = true;
    handler.post(new Runnable() {

      @Override
      public void run() {
        dismissProgress();
      }
    });
  }

  public void showProgress() {
    // A second call while the dialog is showing is ignored, so the task is not started twice.
    if (progressDialog != null)
      return;
    progressDialog = DialogUtil.createProgressDialog(activity);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(activity.getString(R.string.reading_a_file));
    // Not cancelable by the user; the dialog is closed by the posted result or error runnable,
    // or by cancel().
    progressDialog.setCancelable(false);
    progressDialog.show();
    start();
  }

  public void onEncodingChecked() {
    dismissProgress();
    writeLog(logger, "encoding_checker");
  }

  @Override
  public void run() {
    try {
      encoding = new EncodingDetector().detect(file.getAbsolutePath());
      // Checked here and again inside each posted runnable, because cancel can arrive after the
      // post but before the runnable runs.
      if (cancelled) {
        return;
      }
      handler.post(new Runnable() {

        @Override
        public void run() {
          if (cancelled)
            return;
          dismissProgress();
          ActivityUtil.openTextFile(activity, file, encoding, true);
        }
      });
    } catch (final Exception e) {
      LogUtil.logError(e);
      // Read here because the posted runnable can only use a final local value.
      final String message = e.getMessage();
      handler.post(new Runnable() {

        @Override
        public void run() {
          if (cancelled)
            return;
          dismissProgress();
          ToastUtil.showText(activity, message, Toast.LENGTH_SHORT);
        }
      });
    }
  }
}
