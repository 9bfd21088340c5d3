/*
 * Pairs a display name with a loaded Typeface as one value.
 */
package com.dalvero.myedit.util

import android.graphics.Typeface

data class DefaultFont(
    val name: String,
    val typeface: Typeface
)
