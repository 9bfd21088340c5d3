/*
 * Applies typefaces to the editor widget: from the saved font preference, loaded on the IO
 * dispatcher, from an asset path, or from a given Typeface.
 */
package com.dalvero.myedit.editor

import android.graphics.Typeface
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.FontUtil
import com.dalvero.myedit.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 저장된 폰트 설정 적용
fun EditorFragment.applyFontFromPref() {
    // Runs in the view lifecycle scope and applies the font only if the binding still exists.
    // Failures are logged, and the current font stays.
    viewLifecycleOwner.lifecycleScope.launch {
        try {
            val typeface = withContext(Dispatchers.IO) {
                FontUtil.getTypefaceFromPreference(Pref.fontPath, Pref.fontName)
            }
            _binding?.editor?.setTypefaceText(typeface)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e("EditorFragment", "Failed to apply font. fontPath = ${Pref.fontPath} fontName = ${Pref.fontName}", e)
        }
    }
}

// 커스텀 폰트 로드 (assets 폴더에서)
fun EditorFragment.setCustomFont(fontPath: String) {
    try {
        // A missing asset throws here, and the editor keeps its font.
        val typeface = Typeface.createFromAsset(requireContext().assets, fontPath)
        binding.editor.setTypefaceText(typeface)
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.e("EditorFragment", "Failed to load font: $fontPath", e)
    }
}

// 에디터 폰트 설정
fun EditorFragment.setEditorFont(typeface: Typeface) {
    // Only this path also sets the line-number typeface.
    binding.editor.apply {
        setTypefaceText(typeface)
        setTypefaceLineNumber(typeface)
    }
}
