/*
 * Detects the character encoding of a file or a Uri on a worker thread and passes the charset name
 * to a ResultCallback2 on the UI thread, with a non-cancelable spinner dialog shown meanwhile.
 * startCheck runs the task; the Uri is used when set, otherwise the file path. If the context has
 * been collected or detection throws, the result falls back to "UTF-8". After onPostExecute, the
 * context and callback references are dropped and stopped is set, so the callback runs at most
 * once.
 */
package org.test.flashtest.browser.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class EncodingCheckerTask extends CommonTask<Void, Void, String> {

    private File file;
    private Uri uri;
    private ResultCallback2 callback;
    private boolean stopped = false;

    /**
     * Held weakly so the task does not keep an Activity alive. Once the context is collected,
     * detection is skipped and the callback is not called.
     */
    private WeakReference contextRef;
    private ProgressDialog progressDialog;

    private boolean hasError;
    private String errorMessage;

    public EncodingCheckerTask(Context context, File file, ResultCallback2 callback) {
        this.contextRef = new WeakReference(context);
        this.file = file;
        this.callback = callback;
    }

    public EncodingCheckerTask(Context context, Uri uri, ResultCallback2 callback) {
        this.contextRef = new WeakReference(context);
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * Combines the task's own flag with its cancelled state; either one makes onPostExecute skip
     * the callback.
     */
    private boolean __isStop() {
        return stopped || isCancelled();
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if (contextRef.get() == null)
                return "UTF-8";
            String encode;
            if (uri != null) {
                encode = new CharsetUtils().getCharset(uri);
            } else {
                encode = new CharsetUtils().getCharset(file.getAbsolutePath());
            }
            return encode;
        } catch (Exception e) {
            LogUtil.e(e);
            // The error is recorded only when the exception carries a message, so a toast appears
            // only then; the callback still receives "UTF-8".
            if (StringUtils.isNotNull(e.getMessage())) {
                hasError = true;
                errorMessage = e.getMessage();
            }
        }
        return "UTF-8";
    }

    @Override
    protected void onPostExecute(String encode) {
        super.onPostExecute(encode);
        try {
            // A stopped task returns without dismissing the dialog, because stopTask has already
            // dismissed it.
            if (__isStop())
                return;
            dismissDialog();
            if (contextRef.get() == null || callback == null)
                return;

            if (hasError)
                ToastUtil.show(ImageViewerApp.getInstance(), errorMessage, Toast.LENGTH_SHORT);
            callback.run(encode);
        } finally {
            // Setting stopped makes any later stopTask call do nothing.
            stopped = true;
            if (this.contextRef != null) {
                this.contextRef.clear();
                this.contextRef = null;
            }
            callback = null;
        }
    }

    public void startCheck() {
        super.startTask(new Void[]{null});
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With a destroyed context, no dialog is created; dismissDialog copes with the null.
        if (ActivityUtil.isContextDestroyed((Context) contextRef.get()))
            return;
        progressDialog = ProgressDialogX.createProgressDialog((Context) contextRef.get());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(((Context) contextRef.get()).getString(R.string.reading_a_file));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Only the first call dismisses the dialog and requests cancellation.
     */
    public void stopTask() {
        if (stopped == false) {
            dismissDialog();
            stopped = true;
            cancel(false);
        }
    }

}
