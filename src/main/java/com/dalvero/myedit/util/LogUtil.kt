/*
 * Wraps android.util.Log so that every call is dropped unless setEnabled(true) has been called,
 * and adds "MyEdit_" to the front of each tag; logging is off at start.
 */
package com.dalvero.myedit.util

import android.util.Log

object LogUtil {
    private const val TAG_PREFIX = "MyEdit_"
    private var isEnabled = false

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        if (isEnabled) {
            Log.d(TAG_PREFIX + tag, message)
        }
    }

    /**
     * Logs under the bare prefix, with nothing added to the tag.
     */
    @JvmStatic
    fun d(message: String) {
        if (isEnabled) {
            Log.d(TAG_PREFIX, message)
        }
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        if (isEnabled) {
            Log.e(TAG_PREFIX + tag, message)
        }
    }

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable?) {
        if (isEnabled) {
            Log.e(TAG_PREFIX + tag, message, throwable)
        }
    }

    /**
     * A null throwable is skipped; otherwise its message, which may be null, is logged under the
     * bare prefix tag.
     */
    @JvmStatic
    fun e(throwable: Throwable?) {
        if (isEnabled && throwable != null) {
            Log.e(TAG_PREFIX, throwable.message, throwable)
        }
    }
}
