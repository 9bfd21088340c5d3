/*
 * Caps a NestedScrollView's height with a pixel limit read from the MaxHeightScrollView styleable;
 * when the attribute is absent the limit is Int.MAX_VALUE, which in practice applies no cap.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import org.dalvero.zipperplus7v2.R

class MaxHeightNestedScrollView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : NestedScrollView(context, attributeSet) {

	private var maxHeight = 0

	init {
		val theme = context.theme
		val typedArray = theme.obtainStyledAttributes(attributeSet, R.styleable.MaxHeightScrollView, 0, 0)

		try {
			// 获取属性值，未定义时默认为 Int.MAX_VALUE
			maxHeight = typedArray.getDimensionPixelSize(
				0,
				Int.MAX_VALUE
			)
		} finally {
			// 回收TypedArray
			typedArray.recycle()
		}
	}

	/**
	 * The parent's height spec is replaced outright, so the view measures as tall as its content
	 * up to maxHeight, whatever height the parent offered.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val customSpec = MeasureSpec.makeMeasureSpec(
			maxHeight,
			MeasureSpec.AT_MOST
		)
		super.onMeasure(widthMeasureSpec, customSpec)
	}

}
