package com.dalvero.myedit.kotlin

import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Checks whether the fragment is not detached.
 * @return `true` if the fragment is not detached, `false` otherwise.
 */
fun Fragment.isAttachedState(): Boolean = !isDetached

/**
 * Checks whether the fragment is not added, detached, without an activity or being removed.
 */
fun Fragment.isDetachedState(): Boolean = !isAdded || isDetached || activity == null || isRemoving

/**
 * Click listener that ignores a second click arriving within [intervalMs] of the last handled one,
 * so a double tap does not run an action twice.
 */
fun View.setOnSafeClickListener(intervalMs: Long = 600L, onSafeClick: (View) -> Unit) {
    var lastClickTime = -1L
    setOnClickListener { v ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime < 0 || now - lastClickTime >= intervalMs) {
            lastClickTime = now
            onSafeClick(v)
        }
    }
}
