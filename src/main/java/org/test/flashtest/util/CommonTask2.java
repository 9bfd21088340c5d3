/*
 * Adds a stop request to CommonTask, which background work must check through __isStop.
 */
package org.test.flashtest.util;

public abstract class CommonTask2<Params, Progress, Result> extends CommonTask<Params, Progress, Result> {
    protected boolean mUserCancelled = false;

    protected boolean __isStop() {
        return mUserCancelled || isCancelled();
    }

    public void stopTask() {
        if (!mUserCancelled) {
            mUserCancelled = true;
            // cancel(false) does not interrupt the worker thread, and repeat calls do nothing.
            cancel(false);
        }
    }
}
