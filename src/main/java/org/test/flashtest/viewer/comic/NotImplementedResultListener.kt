package org.test.flashtest.viewer.comic

import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.async.RxAsyncTask

internal class NotImplementedResultListener:RxAsyncTask.OnResultListener<Void?> {
    override fun onResult(result: Void?) {
        // The clear-history task has no result to show.
    }

    /**
     * Errors from the background task are only logged and never shown to the user.
     */
    override fun onError(t: Throwable) {
        LogUtil.e(t)
    }
}
