/*
 * A sora CodeEditor that paints translucent rectangles over given text ranges after its normal
 * drawing, and saves the text size to Pref when a pinch gesture changes it. setHighlightTexts
 * stores the ranges and asks for a redraw, and onDraw reads them again on every frame. The init
 * block filters TextSizeChangeEvent on eventHandler.isScaling, so only size changes made while the
 * touch handler is scaling are saved.
 */
package com.dalvero.myedit.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import io.github.rosemoe.sora.widget.CodeEditor
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil
import io.github.rosemoe.sora.R
import io.github.rosemoe.sora.event.TextSizeChangeEvent
import io.github.rosemoe.sora.lang.styling.HighlightTextContainer

// CodeEditor is an open class, so we can simply inherit here
class MyCodeEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.codeEditorStyle,
    defStyleRes: Int = 0
) : CodeEditor(context, attrs, defStyleAttr, defStyleRes) {

    private var highlightTexts: HighlightTextContainer? = null
    /**
     * One Paint is reused for every range; its colour and alpha are reset before each rectangle.
     */
    private val highlightPaint = Paint()

    init {
        // sora 0.23.5 has no pinch-zoom hook; its scale gesture reports through TextSizeChangeEvent
        // while the touch handler is scaling.
        subscribeAlways(TextSizeChangeEvent::class.java) { event ->
            if (eventHandler.isScaling) {
                // A size change made outside a scaling gesture, such as a direct setTextSize call,
                // reaches the subscriber but is not saved.
                onTextSizeChangedByPinchZoom(event.oldTextSize, event.newTextSize)
            }
        }
    }

    /**
     * Ranges painted over the text in their colour (search matches); null clears them.
     */
    fun setHighlightTexts(container: HighlightTextContainer?) {
        highlightTexts = container
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val highlights = highlightTexts ?: return
        for (highlight in highlights) {
            // Skips ranges whose end line is beyond the current text, for example after lines were
            // deleted while the container was still set.
            if (highlight.endLine >= lineCount) continue
            highlightPaint.color = highlight.color.resolve(colorScheme)
            // Setting alpha after the colour replaces the resolved colour's own alpha with 110 of
            // 255, so the text stays visible under the rectangle.
            highlightPaint.alpha = 110
            // The offset Y is used as the bottom of the start row, and top is one rowHeight above
            // it, so the rectangle covers only the start row's height.
            val bottom = getCharOffsetY(highlight.startLine, highlight.startColumn)
            val top = bottom - rowHeight
            val left = getCharOffsetX(highlight.startLine, highlight.startColumn)
            val right = getCharOffsetX(highlight.endLine, highlight.endColumn)
            canvas.drawRect(left, top, right, bottom, highlightPaint)
        }
    }

    fun onTextSizeChangedByPinchZoom(oldSize: Float, newSize: Float) {
        LogUtil.d("MyCodeEditor", "Text size changed by pinch zoom: $oldSize -> $newSize")

        // ピンチ操作で文字サイズが変わったらPrefに保存
        Pref.pinchZoomTextSizePx = newSize
    }
}
