/*
 * Image button that draws a spinning ring of four colored arcs over its normal image. One infinite
 * ValueAnimator sweeps rotationAngle from 0 to 360 every two seconds and invalidates the view, and
 * onDraw rotates the canvas by that angle around the center before drawing the arcs. The animator
 * runs while the view is attached and VISIBLE, and is cancelled on detach or when hidden.
 */
package org.test.flashtest.browser.search.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageButton
import org.test.flashtest.util.ScreenUtil
import org.test.flashtest.util.kotlin.dpToPx

class NougatLoadingImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    companion object

    private var rotationAngle = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f.dpToPx()
        strokeCap = Paint.Cap.ROUND
    }

    private val colors = intArrayOf(
        0xFF4285F4.toInt(),
        0xFF34A853.toInt(),
        0xFFFBBC05.toInt(),
        0xFFEA4335.toInt()
    )

    private var spinAnimator: ValueAnimator? = null

    init {
        setupAnimator()
    }

    private fun setupAnimator() {
        spinAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 2000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                rotationAngle = it.animatedValue as Float
                invalidate()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == VISIBLE) {
            startSpinning()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopSpinning()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (width == 0 || height == 0) return

        val centerX = width / 2f
        val centerY = height / 2f
        // The ring sits 8dp inside the shorter half-side; for a 48dp square view the radius is
        // 16dp.
        val radius = minOf(centerX, centerY) - ScreenUtil.convertDpToPixel(8f)

        canvas.save()
        // save and restore keep the rotation from affecting anything drawn after this method.
        canvas.rotate(rotationAngle, centerX, centerY)

        val rect = RectF(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )

        colors.forEachIndexed { index, color ->
            paint.color = color
            // Arc i starts at i * 90 degrees and sweeps 88, so the four arcs leave four 2-degree
            // gaps.
            canvas.drawArc(rect, index * 90f, 90f - 2, false, paint)
        }

        canvas.restore()
    }

    /**
     * Only the view's own visibility is checked here, not its ancestors'.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when (visibility) {
            VISIBLE -> startSpinning()
            INVISIBLE, GONE -> stopSpinning()
        }
    }

    fun startSpinning() {
        // Cancelling first means every call restarts the sweep from 0.
        stopSpinning()
        spinAnimator?.takeIf { !it.isRunning }?.start()
    }

    fun stopSpinning() {
        spinAnimator?.takeIf { it.isRunning }?.cancel()
    }
}
