package com.dalvero.myedit.editor

import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil
import io.github.rosemoe.sora.widget.schemes.EditorColorScheme

fun EditorFragment.setBackgroundImage() {
    runCatching {
        // 尝试让编辑器背景透明
        binding.editor.colorScheme.setColor(EditorColorScheme.WHOLE_BACKGROUND, 0)
    }.onFailure {
        it.printStackTrace()
        LogUtil.e("EditorFragment", "Failed to set background image", it)
    }
}

fun EditorFragment.removeBackgroundImage() {
    // Restores the whole background colour from the preference, undoing the transparent value set above.
    binding.editor.colorScheme.setColor(EditorColorScheme.WHOLE_BACKGROUND, Pref.wholeBackground)
}
