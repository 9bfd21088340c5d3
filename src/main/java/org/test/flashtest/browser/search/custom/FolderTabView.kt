/*
 * Custom view that draws a small tab shape in its top-right corner, filled and then outlined with
 * the two tab paints. onMeasure asks for a 48dp square unless the parent's spec dictates
 * otherwise, and onDraw rebuilds the tab path from the current width and height on every pass.
 */
package org.test.flashtest.browser.search.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import org.test.flashtest.util.ScreenUtil

class FolderTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val tabPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFFA726.toInt()
    }

    private val tabBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = 0xFFEF6C00.toInt()
    }

    private val folderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF424242.toInt()
    }

    private val folderBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = 0xFF212121.toInt()
    }

    private val tabPath = Path()
    private val tabRound = 4f

    /**
     * Lazy, so the dp conversion runs on first use rather than at construction.
     */
    private val defaultViewSize: Int by lazy {
        ScreenUtil.convertDpToPixel(48f).toInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width
        val h = height

        if (w == 0 || h == 0) return

        // Example: for a 100 x 100 view the tab spans x 65 to 100 and y 0 to 25, with its two top
        // corners cut diagonally by tabRound, 4 px.
        val inset = w * 0.35f
        val size = w.toFloat()
        val tabTop = h * 0.25f

        tabPath.run {
            reset()
            moveTo(size - inset, tabTop)
            lineTo(size - inset, tabRound)
            lineTo(size - inset + tabRound, 0f)
            lineTo(size - tabRound, 0f)
            lineTo(size, tabRound)
            lineTo(size, tabTop)
            close()
        }

        canvas.drawPath(tabPath, tabPaint)
        canvas.drawPath(tabPath, tabBorderPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps the 48dp default when unspecified, caps it at the limit under AT_MOST
        // and takes the given size under EXACTLY.
        val width = resolveSize(defaultViewSize, widthMeasureSpec)
        val height = resolveSize(defaultViewSize, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

    fun setFolderColor(color: Int) {
        folderPaint.color = color
        invalidate()
    }

    fun setTabColor(color: Int) {
        tabPaint.color = color
        invalidate()
    }
}
