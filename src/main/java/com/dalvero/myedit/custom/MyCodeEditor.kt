package com.dalvero.myedit.custom

import android.content.Context
import android.util.AttributeSet
import com.alvaza.soda.widget.CodeEditor
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil
import io.github.rosemoe.sora.R

// CodeEditor is an open class, so we can simply inherit here
class MyCodeEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.codeEditorStyle,
    defStyleRes: Int = 0
) : CodeEditor(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * newSize is stored unchanged in pixels, so whoever reads it back must not treat it as sp or
     * dp.
     */
    override fun onTextSizeChangedByPinchZoom(oldSize: Float, newSize: Float) {
        LogUtil.d("MyCodeEditor", "Text size changed by pinch zoom: $oldSize -> $newSize")

        // ピンチ操作で文字サイズが変わったらPrefに保存
        Pref.setPinchZoomTextSizePx(newSize)
    }
}
