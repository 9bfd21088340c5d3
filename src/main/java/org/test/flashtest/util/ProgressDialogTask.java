/*
 * Runs an optional background Runnable while a spinner dialog is shown, and lets that dialog
 * cancel the task. The dialog is built in onPreExecute and dismissed by stopTask or onPostExecute.
 * mUserCancelled records that the task has ended either way, so a later stop or completion does
 * nothing. Subclasses check __isStop to learn whether work should stop.
 */
package org.test.flashtest.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;

public class ProgressDialogTask extends CommonTask<Void, Void, Void> {

    protected ProgressDialog mProgressDialog;
    protected Context mContext;
    /**
     * Set by stopTask and at the end of onPostExecute; once it is true, stopTask returns at once
     * and onPostExecute skips its dismiss.
     */
    protected AtomicBoolean mUserCancelled = new AtomicBoolean(false);
    private boolean mProgressCancelable;
    private String mLoadingMessage;

    private Runnable mBackRunnable;

    public ProgressDialogTask(Context context, boolean progressCancelable) {
        mContext = context;
        mProgressCancelable = progressCancelable;
        mLoadingMessage = context.getString(R.string.msg_wait_a_moment);
    }

    public ProgressDialogTask(Context context, boolean progressCancelable, String loadingMessage) {
        mContext = context;
        mProgressCancelable = progressCancelable;
        mLoadingMessage = loadingMessage;
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The cancel listener is attached only when mProgressCancelable is true; either way, touching
     * outside the dialog does not close it.
     */
    private void showProgressDialog() {
        mProgressDialog = ProgressDialogX.createProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mLoadingMessage);
        if (mProgressCancelable) {
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (__isStop()) {
                        return;
                    }
                    stopTask();
                }
            });
        } else {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
    }

    protected boolean __isStop() {
        return mUserCancelled.get() || isCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (__isStop()) {
            return;
        }
        showProgressDialog();
    }

    public void stopTask() {
        // Guard so a second call, such as the dialog's cancel listener firing after onPostExecute,
        // changes nothing.
        if (mUserCancelled.get()) {
            return;
        }
        mUserCancelled.set(true);
        // The dialog is dismissed here directly, because onPostExecute returns early once
        // mUserCancelled is set.
        dismissProgressDialog();
        cancel(false);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        if (mBackRunnable != null) {
            mBackRunnable.run();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            if (__isStop()) {
                return;
            }
            dismissProgressDialog();
        } finally {
            // Set in finally so the flag is set even if dismiss throws; any later stopTask call
            // then returns at once.
            mUserCancelled.set(true);
        }
    }

}
