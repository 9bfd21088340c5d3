/*
 * Builds bold-styled SpannableStrings, either by bolding the format arguments inside a formatted
 * resource string or by bolding a fixed prefix.
 */
package com.dalvero.myedit.kotlin

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun Context.getBoldString(@StringRes res: Int, vararg formatArgs: Any?): SpannableString {
    val str = getString(res, *formatArgs)
    val boldStr = SpannableString(str)
    for (arg in formatArgs) {
        val argStr = arg?.toString() ?: continue
        // Only the first match is bolded. For "2 files in dir2" with the args 2 and "dir2", the
        // arg 2 matches at 0 and "dir2" matches at 11.
        val pos = str.indexOf(argStr)
        if (pos == -1) continue
        boldStr.setSpan(StyleSpan(Typeface.BOLD), pos, pos + argStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return boldStr
}

fun Fragment.getBoldString(boldText: String, normalText: String): SpannableString {
    val fullText = boldText + normalText
    val spannable = SpannableString(fullText)
    // For "Name: " + "x", characters 0 through 5 are bold.
    spannable.setSpan(
        StyleSpan(Typeface.BOLD), 0, boldText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return spannable
}
