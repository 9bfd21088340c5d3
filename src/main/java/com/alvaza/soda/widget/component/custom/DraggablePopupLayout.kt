/*
 * Lets a LinearLayout be dragged: once a finger moves more than the slop on either axis, each
 * further move's offset is passed to a listener. Interception takes the gesture from children once
 * the slop is passed. A touch on the layout itself is claimed at the down and goes through the
 * same slop test in onTouchEvent. Both handlers share downX, downY and dragging, so a down must be
 * recorded before moves are measured.
 */
package com.alvaza.soda.widget.component.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import kotlin.math.abs

class DraggablePopupLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    fun getOnDragListener(): ((Float, Float) -> Unit)? = dragListener

    fun setOnDragListener(listener: ((Float, Float) -> Unit)?) {
        dragListener = listener
    }

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * A fixed count of raw pixels, not scaled by screen density.
     */
    private val touchSlop = 10
    private var dragListener: ((Float, Float) -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX; downY = ev.rawY; dragging = false; return false
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downX
                val dy = ev.rawY - downY
                // Returning true cancels the child's gesture and sends later moves to onTouchEvent
                // with dragging already set.
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    dragging = true; return true
                }
                return dragging
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false; return false
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A down on the layout itself is kept so later moves arrive here; moves past the slop
        // start a drag the same way interception does.
        if (event.action == MotionEvent.ACTION_DOWN) {
            downX = event.rawX; downY = event.rawY; dragging = false; return true
        }
        if (!dragging && event.action == MotionEvent.ACTION_MOVE &&
            (abs(event.rawX - downX) > touchSlop || abs(event.rawY - downY) > touchSlop)
        ) {
            dragging = true
        }
        if (!dragging) return false
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                // Offsets are measured from the last move, because the anchor is reset just below.
                // For a drag started on the layout at x 100, moves to 115 and then 120 report 15
                // and then 5.
                dragListener?.invoke(dx, dy)
                downX = event.rawX
                downY = event.rawY
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false; return true
            }
        }
        return super.onTouchEvent(event)
    }
}
