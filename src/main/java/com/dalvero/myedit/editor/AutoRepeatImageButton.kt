/*
 * Makes an image button click repeatedly while it is held. A press clicks once straight away.
 * After 400 ms, a runnable on the main looper clicks every 50 ms and posts itself again.
 * Releasing, cancelling or detaching clears isRepeating and removes the posted runnable, which
 * ends the chain.
 */
package com.dalvero.myedit.editor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageButton

class AutoRepeatImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    private val handler = Handler(Looper.getMainLooper())
    private var isRepeating = false
    private val initialDelay = 400L
    private val repeatInterval = 50L

    private val repeatRunnable = object : Runnable {
        override fun run() {
            // The flag and isEnabled are checked on every tick, so disabling the button mid-hold
            // stops the clicks. Reposting happens only when both are true.
            if (isRepeating && isEnabled) {
                performClick()
                handler.postDelayed(this, repeatInterval)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isEnabled) {
                    isRepeating = true
                    performClick()
                    handler.postDelayed(repeatRunnable, initialDelay)
                }
                // Pressed state and consumption happen even when disabled, so the view still
                // receives the matching up or cancel event.
                isPressed = true
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isRepeating = false
                handler.removeCallbacks(repeatRunnable)
                isPressed = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isRepeating = false
        handler.removeCallbacks(repeatRunnable)
    }
}
