/*
 * Uses the same stop mechanism as CommonTask2 but keeps the flag in an AtomicBoolean, so a stop
 * set on one thread is seen by the worker thread.
 */
package org.test.flashtest.util;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CommonTask3<Params, Progress, Result> extends CommonTask<Params, Progress, Result> {
    protected AtomicBoolean mUserCancelled = new AtomicBoolean(false);

    protected boolean __isStop() {
        return mUserCancelled.get() || isCancelled();
    }

    public void stopTask() {
        if (!mUserCancelled.get()) {
            mUserCancelled.set(true);
            // cancel(false) does not interrupt a running doInBackground, which ends only where it
            // checks __isStop.
            cancel(false);
        }
    }
}
