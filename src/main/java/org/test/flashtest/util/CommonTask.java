/*
 * AsyncTask base that runs tasks on the shared thread pool and lets other code publish progress.
 */
package org.test.flashtest.util;

import android.os.AsyncTask;

public abstract class CommonTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public void notifyProgress(Progress progress) {
        publishProgress(progress);
    }

    public void startTask(Params... params) {
        try {
            // THREAD_POOL_EXECUTOR lets tasks run in parallel. Starting the same task a second
            // time throws, and the exception is only logged.
            executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
