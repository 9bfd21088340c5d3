/*
 * Detects a text file's charset on a background thread behind a spinner that cannot be cancelled,
 * then opens the code viewer with that charset or shows the error message as a toast.
 * startDetection shows the dialog and starts the thread, and run posts each result back through a
 * Handler made in the constructor, so the task must be built on a thread with a Looper. cancel
 * only sets a flag, checked before and after posting, so detection itself runs to the end.
 */
package app.textviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import app.log.AbortableThread;
import app.log.Logger;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class EncodingCheckTask extends AbortableThread {
    private final Activity activity;
    private final File file;
    private final Handler handler;
    private final Logger logger;
    private String charset;
    /**
     * Volatile because cancel, the worker thread and the posted UI callbacks read or write it from
     * different threads.
     */
    private volatile boolean cancelled = false;
    private ProgressDialog progressDialog;

    public EncodingCheckTask(Activity activity, File file) {
        this.activity = activity;
        this.file = file;
        handler = new Handler();
        logger = new Logger("TextViewer");
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    public void startDetection() {
        // A dialog still being shown means detection is already running.
        if (progressDialog != null) {
            return;
        }

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity.getString(R.string.reading_a_file));
        progressDialog.setCancelable(false);
        progressDialog.show();

        this.start();
    }

    /**
     * Dismisses the spinner, then uses stopAndWait from AbortableThread to end this thread, with a
     * logger and a tag.
     */
    public void onEncodingChecked() {
        dismissProgress();
        stopAndWait(logger, "encoding_checker");
    }

    @Override
    public void run() {
        try {
            CharsetUtils cu = new CharsetUtils();
            charset = cu.getCharset(file.getAbsolutePath());
            // A cancel during detection means no result is posted.
            if (cancelled) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because cancel can arrive after the post but before this runs
                    // on the UI thread.
                    if (cancelled) {
                        return;
                    }

                    dismissProgress();
                    Util.startCodeViewer(activity, file, charset, true);
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
            // Captured as a final for the posted Runnable; it may be null.
            final String message = e.getMessage();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    dismissProgress();
                    ToastUtil.show(activity, message, Toast.LENGTH_SHORT);
                }
            });
        }
    }
}
