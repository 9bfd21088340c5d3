package com.dalvero.myedit.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Seek bar for 0..100 % opacity whose track runs from transparent to opaque.
 */
open class GradientSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected open val startColor: Int = Color.TRANSPARENT
    protected open val endColor: Int = Color.DKGRAY

    init {
        max = 100
        progressDrawable = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        trackPaint.shader = LinearGradient(
            paddingLeft.toFloat(), 0f, (w - paddingRight).toFloat(), 0f,
            startColor, endColor, Shader.TileMode.CLAMP
        )
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        val centerY = height / 2f
        val halfTrack = resources.displayMetrics.density * 3f
        canvas.drawRoundRect(
            paddingLeft.toFloat(), centerY - halfTrack,
            (width - paddingRight).toFloat(), centerY + halfTrack,
            halfTrack, halfTrack, trackPaint
        )
        super.onDraw(canvas)
    }
}
