/*
 * Draws a rounded pill behind a horizontal row of children and highlights the child at the
 * selected index with a second rounded rectangle. Colours, radius, border and index come from
 * styled attributes in init and can be changed later through setters, each of which calls
 * invalidate so the next onDraw repaints. onDraw fills the background, then the highlight, then
 * the border stroke.
 */
package org.test.flashtest.browser.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import org.dalvero.zipperplus7v2.R

class SearchTabSelectorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

	private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

	private val backRect = RectF()
	private val selectedRect = RectF()

	private val borderRect = RectF()

	private var selectedIndex = 0
	private var cornerRadius = 0f
	private var selectedColor = 0
	private var backColor = 0
	private var borderColor = 0
	private var borderWidth = 0f

	init {
		// LinearLayout skips onDraw by default, so without this none of the custom shapes would
		// appear.
		setWillNotDraw(false)
		orientation = HORIZONTAL
		context.obtainStyledAttributes(attrs, R.styleable.SearchTabSelectorLayout).apply {
			try {
				selectedIndex = getInt(5, 0)
				// The 50f fallback is in raw pixels, not dp, and one radius is shared by the
				// background, highlight and border shapes.
				cornerRadius = getDimension(3, 50f)
				selectedColor = getColor(4, ContextCompat.getColor(context, android.R.color.holo_blue_dark))
				backColor = getColor(0, ContextCompat.getColor(context, android.R.color.white))
				borderColor = getColor(1, ContextCompat.getColor(context, android.R.color.transparent))
				borderWidth = getDimension(2, 0f)
			} finally {
				recycle()
			}
		}
		// The border paint is configured once here and kept in sync by its setters, while
		// fillPaint is recoloured on every draw because both fills share it.
		borderPaint.style = Paint.Style.STROKE
		borderPaint.strokeWidth = borderWidth
		borderPaint.color = borderColor
	}

	override fun onDraw(canvas: Canvas) {
		if (childCount == 0) {
			super.onDraw(canvas)
			return
		}
		// A stroke straddles its path, so insetting by half the width keeps it inside the view:
		// borderWidth 4 gives an inset of 2 and a full 4px line.
		val halfWidth = borderWidth / 2f
		backRect.set(halfWidth, halfWidth, width - halfWidth, height - halfWidth)
		fillPaint.color = backColor
		fillPaint.style = Paint.Style.FILL
		canvas.drawRoundRect(backRect, cornerRadius, cornerRadius, fillPaint)

		// The index read from XML is never range-checked, so this guard skips the highlight when
		// it points past the children.
		if (selectedIndex >= 0 && selectedIndex < childCount) {
			val childView = getChildAt(selectedIndex)
			selectedRect.set(childView.left.toFloat(), childView.top.toFloat(), childView.right.toFloat(), childView.bottom.toFloat())
			fillPaint.color = selectedColor
			fillPaint.style = Paint.Style.FILL
			canvas.drawRoundRect(selectedRect, cornerRadius, cornerRadius, fillPaint)
		}
		if (borderWidth > 0f) {
			borderRect.set(halfWidth, halfWidth, width - halfWidth, height - halfWidth)
			canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
		}
		// Children are drawn after onDraw, so labels appear on top of the highlight.
		super.onDraw(canvas)
	}

	/**
	 * Same or out-of-range indexes are ignored, so calling this before children are added does
	 * nothing.
	 */
	fun setSelectedIndex(index: Int) {
		if (index == selectedIndex) return
		if (index < 0 || index >= childCount) return
		this.selectedIndex = index
		invalidate()
	}

	fun getSelectedIndex(): Int {
		return selectedIndex
	}

	fun setCornerRadius(cornerRadius: Float) {
		this.cornerRadius = cornerRadius
		invalidate()
	}

	fun setSelectedColor(selectedColor: Int) {
		this.selectedColor = selectedColor
		invalidate()
	}

	fun setBackColor(backColor: Int) {
		this.backColor = backColor
		invalidate()
	}

	fun setBorderColor(borderColor: Int) {
		this.borderColor = borderColor
		borderPaint.color = borderColor
		invalidate()
	}

	fun setBorderWidth(borderWidth: Float) {
		this.borderWidth = borderWidth
		borderPaint.strokeWidth = borderWidth
		invalidate()
	}
}
