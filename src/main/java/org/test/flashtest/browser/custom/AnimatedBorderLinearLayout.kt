/*
 * Draws an animated outline around a LinearLayout's rounded rectangle. A ValueAnimator sweeps an
 * angle from 0 to 360 degrees, and its listener keeps currentAngle and isAnimating up to date.
 * onDraw paints a solid base border plus a rotating sweep-gradient highlight, but only while
 * isAnimating is true, so once the animation ends or is cancelled no border is drawn. Attaching to
 * a window, and setVisibility, start or stop the animation. onSizeChanged must run before onDraw
 * so that borderRect has real bounds.
 */
package org.test.flashtest.browser.custom

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import org.test.flashtest.util.kotlin.dpToPx

class AnimatedBorderLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val borderPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f.dpToPx()
        }
    }

    /**
     * Kept in step with borderPaint's strokeWidth by hand, because onSizeChanged uses it to inset
     * borderRect by half the stroke.
     */
    private val borderWidth by lazy { 1f.dpToPx() }
    private val cornerRadius by lazy { 4f.dpToPx() }

    private var baseColor = Color.parseColor("#BDBDBD")
    private var gradientColor = Color.parseColor("#424242")

    private val borderRect = RectF()
    private var currentAngle = 0f
    private var animator: ValueAnimator? = null
    private var isAnimating = false

    init {
        // Tangani atribut XML
        attrs?.let {
            // Colours missing from the XML attributes keep the defaults above, and the TypedArray
            // is recycled straight after it is read.
            val a = context.obtainStyledAttributes(it, org.dalvero.zipperplus7v2.R.styleable.AnimatedBorderLinearLayout, defStyle, 0)
            baseColor = a.getColor(org.dalvero.zipperplus7v2.R.styleable.AnimatedBorderLinearLayout_abl_baseColor, baseColor)
            gradientColor = a.getColor(org.dalvero.zipperplus7v2.R.styleable.AnimatedBorderLinearLayout_abl_gradientColor, gradientColor)
            a.recycle()
        }

        // Aktifkan onDraw agar border terlukis
        setWillNotDraw(false)

        // Only one animator is ever built, and later starts reuse it.
        createAnimator()
        // Kita tidak langsung start animasi di sini,
        // tapi di onAttachedToWindow atau berdasarkan visibilitas
    }

    private fun createAnimator() {
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 3000
            // One repeat means each start plays the 0 to 360 sweep twice, about 6000 ms in all,
            // before onAnimationEnd clears isAnimating.
            repeatCount = 1 // Bisa disesuaikan
            interpolator = LinearInterpolator()
            addUpdateListener {
                currentAngle = it.getAnimatedValue() as Float
                invalidate()
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    isAnimating = false
                    invalidate()
                }
                override fun onAnimationStart(animation: Animator) {
                    // onDraw reads this flag to decide whether any border is painted at all.
                    isAnimating = true
                }
                override fun onAnimationCancel(animation: Animator) {
                    isAnimating = false
                    invalidate()
                }
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    fun startBorderAnimation() {
        // Cancelling first means a second call restarts the sweep from 0 instead of being ignored
        // while the first run is still going.
        stopBorderAnimation() // ✅ Hentikan animasi yang mungkin masih berjalan
        animator?.takeIf { !it.isRunning }?.start()
    }

    fun stopBorderAnimation() {
        animator?.takeIf { it.isRunning }?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this.visibility == VISIBLE) {
            startBorderAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopBorderAnimation() // ✅ Hentikan animasi saat dilepas dari window
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) {
            super.onDraw(canvas)
            return
        }

        // The border is drawn before super.onDraw, so for this ViewGroup the child views, which
        // are drawn later, paint over it.
        if (isAnimating) {
            // 🔹 1. Gambar border dasar
            borderPaint.shader = null // ✅ Pastikan shader (gradient) dimatikan
            borderPaint.color = baseColor
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)

            // 🔹 2. Gambar gradient berputar
            val colors = intArrayOf(
                Color.TRANSPARENT,    // 0 derajat
                gradientColor,        // 180 derajat
                Color.TRANSPARENT     // 360 derajat
            )
            // ✅ Gunakan posisi stop yang sesuai dengan peta panjang warna
            val positions = floatArrayOf(0f, 0.5f, 1f)

            // The gradient is centred on the view. It is transparent at 0 and 1 and peaks at 0.5,
            // so a single bright arc sits opposite the start angle. For example, with currentAngle
            // at 90 the rotation below moves the peak from 180 to 270 degrees.
            val shader = SweepGradient(
                width / 2f,
                height / 2f,
                colors,
                positions
            )

            val matrix = Matrix()
            matrix.postRotate(currentAngle, width / 2f, height / 2f)
            shader.setLocalMatrix(matrix)

            borderPaint.shader = shader
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
        }

        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With a 1 dp stroke at density 2, halfStroke is 1 px, so the rect runs from 1 to w - 1
        // and the outer edge of the stroke lands exactly on the view's bounds.
        val halfStroke = borderWidth / 2
        // ✅ Pastikan border tidak terpotong
        borderRect.set(
            halfStroke,
            halfStroke,
            w - halfStroke,
            h - halfStroke
        )
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // ✅ Kontrol animasi berdasarkan visibilitas
        when (visibility) {
            // Setting VISIBLE again while already visible still restarts the sweep from the
            // beginning.
            VISIBLE -> startBorderAnimation()
            INVISIBLE, GONE -> stopBorderAnimation()
        }
    }
}
