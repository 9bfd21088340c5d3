package com.dalvero.myedit.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

/**
 * Seek bar for 0..100 % blur whose track runs from sharp (dark) to blurred (light grey).
 */
class BlurSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : GradientSeekBar(context, attrs, defStyleAttr) {
    override val startColor: Int get() = Color.DKGRAY
    override val endColor: Int get() = Color.LTGRAY
}
