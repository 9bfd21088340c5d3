/*
 * Extensions on the editor container fragment that load or clear a background image and show or
 * hide a snowfall view. Both image functions use the host activity's BackgroundImageView when the
 * activity is an EditorHostActivity, and otherwise the fragment binding's own view.
 */
package com.dalvero.myedit.editor

import android.view.View

import com.dalvero.myedit.custom.BackgroundImageView
import com.dalvero.myedit.kotlin.loadBackgroundImage
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil

fun EditorContainerFragment.setBackgroundImage(source: String, width: Int, height: Int) {
    // Exceptions from lookup or loading are logged, not thrown; removeBackgroundImage has no such
    // guard.
    runCatching {
        // Prefer the host activity's background view, fall back to the fragment's own
        val hostActivity = activity as? EditorHostActivity
        val backgroundImageView: BackgroundImageView =
            hostActivity?.backgroundImageView ?: binding.backgroundView

        backgroundImageView.loadBackgroundImage(source, width, height)
    }.onFailure {
        it.printStackTrace()
        LogUtil.e("EditorFragment", "Failed to set background image", it)
    }
}

fun EditorContainerFragment.removeBackgroundImage() {
    val hostActivity = activity as? EditorHostActivity
    val backgroundImageView: BackgroundImageView =
        hostActivity?.backgroundImageView ?: binding.backgroundView

    backgroundImageView.clearBackgroundImage()
}

fun EditorContainerFragment.setupSnowEffect() {
    // When enabled, the falling animation restarts on every call; GONE frees the layout space.
    if(Pref.isSnowEffectEnabled){
        binding.snowfallView.visibility = View.VISIBLE
        binding.snowfallView.restartFalling()
    }else{
        binding.snowfallView.visibility = View.GONE
    }
}
