package com.dalvero.myedit.util

import android.content.res.Resources
import android.util.TypedValue

fun Float.dpToPx(): Float {
    // Uses the system display metrics, not an activity's; 10dp at density 2.0 gives 20px.
    val density = Resources.getSystem().displayMetrics.density
    return this * density
}

fun spToPx(sp: Float): Float {
    // Unlike dpToPx, this includes the user's font scale.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
        Resources.getSystem().displayMetrics)
}
