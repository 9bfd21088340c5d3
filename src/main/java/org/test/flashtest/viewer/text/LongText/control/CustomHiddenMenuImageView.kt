/*
 * A floating round menu button that shows its icon, fades it out, ends transparent, and can glide
 * to a new top margin inside a RelativeLayout. resetTimers starts the cycle: after 2 s
 * fadeRunnable runs a 2 s fade, and when the fade ends the image turns transparent and the pending
 * 6 s hideRunnable is cancelled; if hideRunnable does run, it restores restMargin and turns the
 * image transparent. animateTopMargin records a new rest margin, restarts the cycle and animates
 * there over 1 s. Presses draw a ring for 1.2 s through a Timer, and the detached flag keeps later
 * callbacks from touching the view.
 */
package org.test.flashtest.viewer.text.LongText.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil

class CustomHiddenMenuImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val strokePaint: Paint
    private val bitmapPaint: Paint
    /**
     * Read by onDraw on the UI thread but cleared from the Timer thread.
     */
    private var ringVisible = false
    private var hideTimer: Timer? = null
    private var fadeAnimation: Animation? = null
    private var moveAnimation: Animation? = null
    /**
     * Target margin from the latest animateTopMargin; hideRunnable snaps back to it.
     */
    private var restMargin = 0
    /**
     * Atomic because Timer tasks and posted callbacks check it; once set it is never cleared.
     */
    private val detached = AtomicBoolean(false)
    private var darkMode = false
    /**
     * Mirrors the last resource passed to setImageResource, so setDarkColor can detect the
     * transparent state.
     */
    private var imageResId = 0

    /**
     * Runs 6 s after resetTimers unless the fade end removes it first; reassigning layoutParams
     * requests a new layout with the restored margin.
     */
    private val hideRunnable = Runnable {
        if (detached.get()) return@Runnable
        try {
            val lp = layoutParams
            if (lp is RelativeLayout.LayoutParams) {
                lp.topMargin = restMargin
                layoutParams = lp
            }
            setImageResource(R.drawable.circle_menu_transparent)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * Swaps to the plain menu icon, then fades it over 2 s; FadeEndListener finishes the cycle.
     */
    private val fadeRunnable = Runnable {
        try {
            setImageResource(R.drawable.circle_menu_icon)
            fadeAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
            fadeAnimation?.setAnimationListener(FadeEndListener(this))
            fadeAnimation?.setDuration(2000L)
            startAnimation(fadeAnimation)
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
            strokeWidth = ScreenUtil.convertDpToPixel(context, 1f)
        }

        bitmapPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        resetTimers()
    }

    /**
     * Both runnables are removed first, so repeated calls restart the 2 s and 6 s delays instead
     * of stacking them; the icon follows darkMode at the time of the call.
     */
    private fun resetTimers() {
        removeCallbacks(fadeRunnable)
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, 6000L)
        setImageResource(if (darkMode) R.drawable.circle_menu_text_icon_dark else R.drawable.circle_menu_text_icon)
        postDelayed(fadeRunnable, 2000L)
    }

    class FadeEndListener(private val view: CustomHiddenMenuImageView) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationRepeat(animation: Animation) {
        }

        /**
         * Skipped after detach; removing hideRunnable here means a completed fade leaves the
         * margin as it is.
         */
        override fun onAnimationEnd(animation: Animation) {
            try {
                if (!view.detached.get()) {
                    view.setImageResource(R.drawable.circle_menu_transparent)
                    view.removeCallbacks(view.hideRunnable)
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    private fun scheduleRingHide() {
        cancelTimer()
        // A fresh Timer for each press; its task runs off the UI thread, hence postInvalidate.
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

    fun setDarkColor(dark: Boolean) {
        darkMode = dark
        // While transparent only the flag is stored, and the next resetTimers picks the matching
        // icon.
        if (imageResId == R.drawable.circle_menu_transparent) {
            return
        }
        if (dark) {
            setImageResource(R.drawable.circle_menu_text_icon_dark)
            strokePaint.color = 0x40808080
        } else {
            setImageResource(R.drawable.circle_menu_text_icon)
            strokePaint.color = 0x40FFFFFF
        }
    }

    fun animateTopMargin(margin: Int) {
        // Clears the current animation and cancels the stored move and fade before a new move
        // starts.
        clearAnimation()
        animation = null

        try {
            moveAnimation?.cancel()
            moveAnimation?.setAnimationListener(null)
            fadeAnimation?.cancel()
            fadeAnimation?.setAnimationListener(null)
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        val layoutParams = layoutParams
        // Outside a RelativeLayout nothing moves and the timers are not restarted.
        if (layoutParams !is RelativeLayout.LayoutParams) {
            return
        }

        restMargin = margin
        resetTimers()

        try {
            val currentMargin = layoutParams.topMargin
            // E.g. moving from 100 to 300 px gives a delta of 200, so at interpolated time 0.5 the
            // margin is 200.
            val delta = margin - currentMargin
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    try {
                        if (!detached.get()) {
                            val currentLayoutParams = this@CustomHiddenMenuImageView.layoutParams as RelativeLayout.LayoutParams
                            currentLayoutParams.topMargin = (currentMargin + delta * interpolatedTime).toInt()
                            this@CustomHiddenMenuImageView.layoutParams = currentLayoutParams
                        }
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }
            }
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                // Sets the exact target, since the per-frame value is truncated to Int.
                override fun onAnimationEnd(animation: Animation) {
                    try {
                        if (!detached.get()) {
                            val currentLayoutParams = this@CustomHiddenMenuImageView.layoutParams as RelativeLayout.LayoutParams
                            currentLayoutParams.topMargin = margin
                            this@CustomHiddenMenuImageView.layoutParams = currentLayoutParams
                        }
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }
            })
            moveAnimation = animation
            moveAnimation?.setDuration(1000L)
            startAnimation(moveAnimation)
        } catch (e: Exception) {
            LogUtil.e(e)
            // If building or starting the animation throws, the view jumps straight to the target
            // margin.
            try {
                val fallbackLayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                fallbackLayoutParams.topMargin = margin
                this.layoutParams = fallbackLayoutParams
            } catch (innerException: Exception) {
                LogUtil.e(innerException)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Posted runnables are not removed here; those that check the flag do nothing.
        detached.set(true)
        cancelTimer()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = this.width
        val height = this.height
        if (width <= 0 || height <= 0 || !ringVisible) {
            return
        }
        // E.g. an 80×100 px view with 10 px padding on each side and a 3 px stroke: center (40,
        // 50), radius 40 - 6 = 34.
        val radiusWidth = width - (paddingLeft + paddingRight)
        val radiusHeight = (height - (paddingTop + paddingBottom)) / 2
        val radius = (radiusHeight - strokePaint.strokeWidth * 2).toInt()
        canvas.drawCircle(
            (radiusWidth / 2 + paddingLeft).toFloat(),
            (radiusHeight + paddingTop).toFloat(),
            radius.toFloat(),
            strokePaint
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a press starts the ring, and each new press reschedules the hide so the ring lasts
        // 1.2 s after the last one; returning the super result keeps normal click handling.
        if (event.action == MotionEvent.ACTION_DOWN) {
            ringVisible = true
            invalidate()
            scheduleRingHide()
        }
        return super.onTouchEvent(event)
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        imageResId = resId
    }
}
