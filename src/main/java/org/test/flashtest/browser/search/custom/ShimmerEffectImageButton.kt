/*
 * Image button that sweeps a translucent white band across a padded area over its image.
 * onSizeChanged builds a horizontal gradient 30% of that area wide, the animator moves
 * shimmerPosition from -1 to 2, and onDraw turns the position into a tilted, shifted shader matrix
 * and fills the clipped rectangle. Shimmer follows attachment, the view's own visibility and,
 * through a global layout listener, whether the view and its ancestors are shown.
 */
package org.test.flashtest.browser.search.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageButton
import org.test.flashtest.util.kotlin.dpToPx

class ShimmerEffectImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    companion object

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shaderMatrix = Matrix()
    private var shader: LinearGradient? = null
    private var shimmerPosition = 0f
    private var shimmerAnimator: ValueAnimator? = null

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    init {
        setupAnimator()
    }

    private fun setupAnimator() {
        shimmerAnimator = ValueAnimator.ofFloat(-1f, 2f).apply {
            duration = 1500L
            interpolator = LinearInterpolator()
            // Twenty repeats after the first run: 21 cycles of 1.5 s, then it stays stopped until
            // startShimmer runs again.
            repeatCount = 20
            repeatMode = ValueAnimator.RESTART
            addUpdateListener { animator ->
                shimmerPosition = animator.animatedValue as Float
                invalidate()
            }
        }
    }

    private fun updateShader() {
        val paddingLeft = 7f.dpToPx()
        val paddingRight = 7f.dpToPx()
        // Must match shimmerWidth in onDraw, which uses the same 7dp side paddings.
        val drawWidth = (width - paddingLeft - paddingRight) * 0.3f

        shader = LinearGradient(
            0f, 0f,
            drawWidth, 0f,
            intArrayOf(
                0x00FFFFFF.toInt(),
                0x33FFFFFF.toInt(),
                0x66FFFFFF.toInt(),
                0x33FFFFFF.toInt(),
                0x00FFFFFF.toInt()
            ),
            floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            Shader.TileMode.CLAMP
        )
        paint.shader = shader
    }

    fun startShimmer() {
        stopShimmer()
        shimmerAnimator?.takeIf { it.isRunning.not() }?.start()
    }

    fun stopShimmer() {
        shimmerAnimator?.takeIf { it.isRunning }?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A listener kept from an earlier attach is removed first so listeners do not pile up.
        layoutListener?.let {
            viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            if (isShown) {
                startShimmer()
            } else {
                stopShimmer()
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        if (isShown) {
            startShimmer()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        layoutListener?.let {
            viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        layoutListener = null
        stopShimmer()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // shader stays null until onSizeChanged sees a positive size, so nothing is drawn before
        // then.
        if (width == 0 || height == 0 || shader == null) return

        val paddingLeft = 7f.dpToPx()
        val paddingTop = 9f.dpToPx()
        val paddingRight = 7f.dpToPx()
        val paddingBottom = 9f.dpToPx()

        val right = width - paddingRight
        val bottom = height - paddingBottom
        val drawWidth = right - paddingLeft
        val drawHeight = bottom - paddingTop

        if (drawWidth <= 0 || drawHeight <= 0) return

        val shimmerWidth = drawWidth * 0.3f
        // Example with drawWidth 100: shimmerWidth is 30, position 0 gives offset -30, just left
        // of the area, and position 1 gives 100, just past it; -1 and 2 lie further out, so the
        // band shows for about a third of each cycle.
        val animatedOffset = shimmerPosition * (drawWidth + shimmerWidth) - shimmerWidth
        shaderMatrix.reset()
        // The band is tilted 20 degrees about its own center before being moved into the padded
        // area.
        shaderMatrix.setRotate(20f, shimmerWidth / 2, drawHeight / 2)
        shaderMatrix.postTranslate(animatedOffset + paddingLeft, paddingTop)

        shader?.setLocalMatrix(shaderMatrix)

        canvas.save()
        canvas.clipRect(paddingLeft, paddingTop, right, bottom)
        canvas.drawRect(paddingLeft, paddingTop, right, bottom, paint)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            updateShader()
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when (visibility) {
            // isShown also needs every ancestor visible, so a VISIBLE button inside a hidden
            // parent stays idle.
            VISIBLE -> if (isShown) startShimmer()
            INVISIBLE, GONE -> stopShimmer()
        }
    }
}
