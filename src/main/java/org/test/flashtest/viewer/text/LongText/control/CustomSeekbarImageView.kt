/*
 * A seek-bar toggle button with the same show, fade and hide cycle as the hidden menu button,
 * started once from the constructor. resetTimers picks the icon and ring colour from darkMode and
 * schedules a 2 s fade and a 6 s hide. FadeEndListener ends the fade on the transparent image and
 * cancels the hide. A press draws a ring for 1.2 s through a Timer, and onDetachedFromWindow sets
 * the detached flag and stops that Timer.
 */
package org.test.flashtest.viewer.text.LongText.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil

class CustomSeekbarImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val strokePaint: Paint
    private val bitmapPaint: Paint
    private var ringVisible = false
    private var hideTimer: Timer? = null
    private var fadeAnimation: Animation? = null

    /**
     * Never reassigned in this class, so hideRunnable sets the top margin to 0.
     */
    private var restMargin = 0

    private var darkMode = false
    private var imageResId = 0

    /**
     * Set once on detach and checked by callbacks that may run after it.
     */
    private val detached = AtomicBoolean(false)

    private val hideRunnable = Runnable {
        if (detached.get()) return@Runnable
        try {
            val lp = this.layoutParams
            if (lp is RelativeLayout.LayoutParams) {
                lp.topMargin = restMargin
                this.layoutParams = lp
            }
            setImageResource(R.drawable.circle_menu_transparent)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * Unlike the menu button, the current icon is faded as it is, with no image swap first.
     */
    private val fadeRunnable = Runnable {
        try {
            fadeAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
            fadeAnimation?.setAnimationListener(FadeEndListener(this))
            fadeAnimation?.duration = 2000L
            this.startAnimation(fadeAnimation)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    init {
        setWillNotDraw(false)
        strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = 0x40FFFFFF
            isAntiAlias = true
            strokeWidth = ScreenUtil.convertDpToPixel(context, 1F)
        }
        bitmapPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        resetTimers()
    }

    private fun resetTimers() {
        // Removing before posting means each call restarts both delays rather than adding more.
        removeCallbacks(fadeRunnable)
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, 6000L)

        // Unlike the menu button, the ring colour also follows darkMode here.
        if (darkMode) {
            setImageResource(R.drawable.seekbar_menu_icon_dark)
            strokePaint.color = 0x40808080
        } else {
            setImageResource(R.drawable.seekbar_menu_icon)
            strokePaint.color = 0x40FFFFFF
        }
        postDelayed(fadeRunnable, 2000L)
    }

    class FadeEndListener(private val view: CustomSeekbarImageView) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            try {
                // After detach the view is left alone; otherwise the fade ends transparent and the
                // pending hide is cancelled.
                if (view.detached.get()) return
                view.setImageResource(R.drawable.circle_menu_transparent)
                view.removeCallbacks(view.hideRunnable)
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }

    private fun scheduleRingHide() {
        cancelTimer()
        // The task runs on the Timer's own thread, so it redraws through postInvalidate.
        hideTimer = Timer()
        hideTimer?.schedule(object : TimerTask() {
            override fun run() {
                ringVisible = false
                postInvalidate()
            }
        }, 1200L)
    }

    private fun cancelTimer() {
        hideTimer?.cancel()
        hideTimer = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached.set(true)
        cancelTimer()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width
        val height = height
        if (width <= 0 || height <= 0) return
        if (!ringVisible) return

        val drawableWidth = width - (paddingLeft + paddingRight)
        val halfHeight = (height - (paddingTop + paddingBottom)) / 2

        // E.g. a 60 px tall view with 5 px top and bottom padding and a 3 px stroke: halfHeight
        // 25, radius 25 - 6 = 19, centerY 30.
        val ringRadius = (halfHeight - strokePaint.strokeWidth * 2).toInt()
        val centerX = (drawableWidth / 2) + paddingLeft
        val centerY = halfHeight + paddingTop
        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), ringRadius.toFloat(), strokePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a press shows the ring, and later presses push its 1.2 s hide back.
        if (event.action == MotionEvent.ACTION_DOWN) {
            ringVisible = true
            invalidate()
            scheduleRingHide()
        }
        return super.onTouchEvent(event)
    }

    fun setDarkColor(dark: Boolean) {
        this.darkMode = dark
        // While transparent only the flag is stored; icon and colour apply on the next
        // resetTimers.
        if (imageResId == R.drawable.circle_menu_transparent) {
            return
        }
        if (dark) {
            setImageResource(R.drawable.seekbar_menu_icon_dark)
            strokePaint.color = 0x40808080
        } else {
            setImageResource(R.drawable.seekbar_menu_icon)
            strokePaint.color = 0x40FFFFFF
        }
    }

    /**
     * Records the resource so setDarkColor can detect the transparent state.
     */
    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        imageResId = resId
    }
}
