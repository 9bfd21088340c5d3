@file:JvmName("ScreenUtilsExt")

package org.test.flashtest.util.kotlin

/**
 * Kotlin form of ScreenUtils.dpToPx for the views that call `16f.dpToPx()`.
 */
fun Float.dpToPx(): Float = ScreenUtils.dpToPx(this)
