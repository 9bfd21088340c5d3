/*
 * Caps a plain ScrollView's height the same way: the styleable limit is read once in the
 * constructor and applied on every measure pass.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import org.dalvero.zipperplus7v2.R

class MaxHeightScrollView : ScrollView {
	private var maxHeight = 0

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {

		// 1. 主题优先获取属性
		val theme = context.theme
		val typedArray = theme.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0)
		try {
			// 2. 提取值（未定义时使用默认值）
			maxHeight = typedArray.getDimensionPixelSize(0, Int.MAX_VALUE) // 默认无限制
		} finally {
			typedArray.recycle()
		}
	}

	/**
	 * The incoming height spec is discarded, so AT_MOST maxHeight lets the content decide its
	 * height up to the cap, regardless of the parent's mode.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// 应用最大高度限制
		val customHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
		super.onMeasure(widthMeasureSpec, customHeightSpec)
	}
}
