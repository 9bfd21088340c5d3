package com.dalvero.myedit.kotlin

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
