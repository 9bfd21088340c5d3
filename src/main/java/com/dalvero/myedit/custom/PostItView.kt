/*
 * A view that draws a dark filled box with a thin border and text wrapped by character, and makes
 * its height fit the number of wrapped lines. setText loads a string resource and wraps it into
 * lines. onMeasure and onSizeChanged wrap again once a width is known, and onDraw only paints the
 * stored lines. showAndAutoHide makes the view visible and hides it again two seconds later.
 */
package com.dalvero.myedit.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import com.dalvero.myedit.util.dpToPx

class PostItView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val bgPaint = Paint().apply {
        color = Color.parseColor("#2B2B2B")   // ダークグレー（黒より少し明るい）
        style = Paint.Style.FILL
    }

    private val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = 14f.dpToPx()
        isAntiAlias = true
    }

    private val borderPaint = Paint().apply {
        color = Color.DKGRAY
        style = Paint.Style.STROKE
        strokeWidth = 0.8f.dpToPx()
    }

    private var text: String = ""
    private val lines = mutableListOf<String>()
    private val padding = 12f.dpToPx() // 内側の余白

    /**
     * Added to padding on every side as the text inset and in the height, even though the drawn
     * stroke is only 0.8dp wide.
     */
    private val borderWidth = 2f.dpToPx() // 枠線の太さ


    /**
     * Breaks by character, not by word: each line is the longest prefix of the remaining text that
     * fits maxWidth, and at least one character when none fits.
     */
    private fun wrapText(maxWidth: Float) {
        // A width not yet known, for example when setText runs before layout, makes maxWidth zero
        // or negative; the method then returns and keeps the previous lines.
        if (maxWidth <= 0f) return
        lines.clear()
        var start = 0
        while (start < text.length) {
            var end = text.length
            var width = textPaint.measureText(text, start, end)
            // The end > start + 1 bound keeps at least one character per line, so the loop always
            // advances. For example, when 10 characters fit, a 25-character text becomes lines of
            // 10, 10 and 5.
            while (width > maxWidth && end > start + 1) {
                end--
                width = textPaint.measureText(text, start, end)
            }
            lines.add(text.substring(start, end))
            start = end
        }

        
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before the view has a size.
        if (width == 0 || height == 0) return

        // 背景
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // 枠線
        canvas.drawRect(
            borderWidth / 2,
            borderWidth / 2,
            width - borderWidth / 2,
            height - borderWidth / 2,
            borderPaint
        )

        // ascent() is negative, so subtracting it places the first baseline one ascent below the
        // top inset.
        var y = padding + borderWidth - textPaint.ascent()
        val lineHeight = textPaint.fontSpacing

        for (line in lines) {
            canvas.drawText(line, padding + borderWidth, y, textPaint)
            y += lineHeight
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = MeasureSpec.getSize(widthMeasureSpec)

        // 幅が計測されたときに改行処理
        if (lines.isEmpty() && text.isNotEmpty()) {
            // Wraps here only when nothing has been wrapped yet, which covers text set while the
            // width was still zero.
            wrapText(desiredWidth - padding * 2 - borderWidth * 2)
        }

        // Example at density 1 with a line height of 20px and 3 lines: 3 * 20 + 24 + 4 = 88px.
        val fm = textPaint.fontMetrics
        val totalHeight =
            (fm.descent - fm.ascent + fm.leading) * lines.size + padding * 2 + borderWidth * 2

        // The width is the spec size whatever the spec mode, and the height ignores the parent's
        // limit.
        setMeasuredDimension(
            desiredWidth,
            totalHeight.toInt()
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (text.isNotEmpty()) {
            // Wraps again for each new width, so the line count can change after this layout pass.
            wrapText(w - padding * 2 - borderWidth * 2)
        }
    }

    // Stringリソース用
    fun setText(@StringRes resId: Int) {
        text = context.getString(resId)
        // Before layout this wrap is skipped, and requestLayout lets onMeasure wrap once a width
        // is known.
        wrapText(width - padding * 2 - borderWidth * 2)
        requestLayout()
        invalidate()
    }

    fun showAndAutoHide() {
        visibility = VISIBLE
        // Each call posts its own hide, which runs 2000 ms after that call.
        postDelayed({ visibility = GONE }, 2000)
    }
}
