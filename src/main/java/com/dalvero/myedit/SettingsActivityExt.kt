/*
 * Extension functions on SettingsActivity connect the settings screen's font, color and background
 * controls to the values stored in Pref. Each picker setup first shows the stored value, then
 * installs a click listener that opens a fresh dialog. The dialog's callback writes Pref,
 * refreshes the preview and sets hasChanges. The background-image switch toggles between the image
 * controls and the background color picker, and it also enables or disables the snow effect
 * switch. Font loading runs off the main thread and is applied only while isAlive() is true.
 */
package com.dalvero.myedit

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.filebrowser.ColorPickerDialog
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.kotlin.isAlive
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.FontUtil
import com.dalvero.myedit.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ==================== 字体设置 ====================

fun SettingsActivity.setupFontPicker() {
    // 初始化当前字体显示
    binding.tvCurrentFont.text = Pref.fontName
    // applyFont reads Pref again rather than the label text, so both the label and its typeface
    // come from the stored values.
    applyFont(binding.tvCurrentFont)

    // A new dialog is built on every click, seeded with the Pref values current at that moment.
    binding.btnChooseFont.setOnClickListener {
        val fontPicker = FontPickerDialog(
            activity = this,
            selectedFontPath = Pref.fontPath,
            currentFontName = Pref.fontName,
            onFontSelected = { fontPath, fontName ->
                Pref.fontPath = fontPath ?: ""
                Pref.fontName = fontName

                binding.tvCurrentFont.text = Pref.fontName
                applyFont(binding.tvCurrentFont)

                hasChanges = true
            }
        )
        fontPicker.show()
    }
}

/**
 * 在后台加载偏好设置中的字体，并在 Activity 仍存活时应用到 TextView
 *
 * @param textView
 */
fun SettingsActivity.applyFont(textView: TextView) {
    // The coroutine belongs to lifecycleScope, so it is cancelled when the activity's lifecycle is
    // destroyed.
    lifecycleScope.launch {
        try {
            // The font lookup runs on Dispatchers.Default. Execution then returns to
            // lifecycleScope's main dispatcher, so the typeface assignment happens on the UI
            // thread.
            val typefaceFontPath = withContext(Dispatchers.Default) {
                FontUtil.getTypefaceFromPreference(Pref.fontPath, Pref.fontName)
            }
            // The typeface is set only if isAlive() returns true after the background load
            // finishes.
            if (isAlive()) {
                textView.typeface = typefaceFontPath
            }
        } catch (e: Exception) {
            // On any exception, the TextView keeps its previous typeface, and both Pref values are
            // logged to help trace the failing font.
            e.printStackTrace()
            LogUtil.e("EditorFragment", "Failed to apply font. fontPath = ${Pref.fontPath} fontName = ${Pref.fontName}", e)
        }
    }
}


// ==================== 线条颜色设置 ====================

fun SettingsActivity.setupLineDividerColorPicker() {
    // 初始化显示
    updateLineDividerColorPreview(Pref.lineDivider)

    binding.btnChooseLineDividerColor.setOnClickListener {
        val colorPickerDialog = ColorPickerDialog(
            activity = this,
            initialColor = Pref.lineDivider,
            onColorSelected = { selectedColor ->
                Pref.lineDivider = selectedColor
                updateLineDividerColorPreview(selectedColor)
                hasChanges = true
            }
        )
        colorPickerDialog.show()
    }
}

fun SettingsActivity.setupLineNumberColorPicker() {
    // 初始化显示
    updateLineNumberColorPreview(Pref.lineNumber)

    binding.btnChooseLineNumberColor.setOnClickListener {
        val colorPickerDialog = ColorPickerDialog(
            activity = this,
            initialColor = Pref.lineNumber,
            onColorSelected = { selectedColor ->
                Pref.lineNumber = selectedColor
                Pref.lineNumberCurrent = selectedColor
                updateLineNumberColorPreview(selectedColor)
                hasChanges = true
            }
        )
        colorPickerDialog.show()
    }
}

fun SettingsActivity.setupLineNumberBackgroundColorPicker() {
    // 初始化显示
    updateLineNumberBackgroundColorPreview(Pref.lineNumberBackground)

    binding.btnChooseLineNumberBackgroundColor.setOnClickListener {
        val colorPickerDialog = ColorPickerDialog(
            activity = this,
            initialColor = Pref.lineNumberBackground,
            onColorSelected = { selectedColor ->
                Pref.lineNumberBackground = selectedColor
                updateLineNumberBackgroundColorPreview(selectedColor)
                hasChanges = true
            }
        )
        colorPickerDialog.show()
    }
}

/**
 * Each preview draws an oval filled with the color and a 2-pixel light-gray outline; the three
 * line-related previews differ only in their target view.
 */
fun SettingsActivity.updateLineDividerColorPreview(@ColorInt color: Int) {
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(2, Color.LTGRAY)
    }
    binding.lineDividerColorPreview.background = drawable
}

fun SettingsActivity.updateLineNumberColorPreview(@ColorInt color: Int) {
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(2, Color.LTGRAY)
    }
    binding.lineNumberColorPreview.background = drawable
}

fun SettingsActivity.updateLineNumberBackgroundColorPreview(@ColorInt color: Int) {
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(2, Color.LTGRAY)
    }
    binding.lineNumberBackgroundColorPreview.background = drawable
}

// ==================== 背景设置 ====================

fun SettingsActivity.setupBackgroundSettings() {
    // The switch state is set before its listener is attached, so this initial assignment does not
    // trigger the listener.
    binding.switchUseBackgroundImage.isChecked = Pref.useBackgroundImage

    binding.switchUseBackgroundImage.setOnCheckedChangeListener { _, isChecked ->
        if (Pref.useBackgroundImage != isChecked) {
            Pref.useBackgroundImage = isChecked
            hasChanges = true

            updateBackgroundImageRelatedUI(isChecked)
            // 当背景图片开关状态变化时，更新雪花特效开关的可用状态
            updateSnowEffectSwitch(isChecked)
        }
    }
    // These calls sync the UI once at setup, because the listener above runs only on later
    // changes.
    updateBackgroundImageRelatedUI(Pref.useBackgroundImage)
    // 初始化雪花特效开关状态
    updateSnowEffectSwitch(Pref.useBackgroundImage)
    // 初始化背景颜色选择器
    setupBackgroundColorPicker()
}

/**
 * 更新背景色选择器预览
 *
 * @param color
 */
fun SettingsActivity.updateBackgroundColorPreview(@ColorInt color: Int) {
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(2, Color.LTGRAY)
    }
    binding.backgroundColorPreview.background = drawable
}

fun SettingsActivity.setupBackgroundColorPicker() {
    // 初始化显示
    updateBackgroundColorPreview(Pref.wholeBackground)

    binding.btnChooseBackgroundColor.setOnClickListener {
        val colorPickerDialog = ColorPickerDialog(
            activity = this,
            initialColor = Pref.wholeBackground,
            onColorSelected = { selectedColor ->
                Pref.wholeBackground = selectedColor
                updateBackgroundColorPreview(selectedColor)
                hasChanges = true
            }
        )
        colorPickerDialog.show()
    }
}
/**
 * 根据是否使用背景图片切换相关控件的显示
 *
 * @param isChecked
 */
fun SettingsActivity.updateBackgroundImageRelatedUI(isChecked: Boolean) {
    // The image controls and the background color layout are mutually exclusive. For example, true
    // shows the preview, choose and remove buttons and hides the color layout.
    if (isChecked) {
        // 开启背景图片模式
        binding.layoutBackgroundImagePreview.visibility = View.VISIBLE
        binding.btnRemoveBackgroundImage.visibility = View.VISIBLE
        binding.btnChooseBackgroundImage.visibility = View.VISIBLE
        binding.layoutBackgroundColor.visibility = View.GONE
    } else {
        // 关闭背景图片模式
        binding.layoutBackgroundImagePreview.visibility = View.GONE
        binding.btnRemoveBackgroundImage.visibility = View.GONE
        binding.btnChooseBackgroundImage.visibility = View.GONE
        binding.layoutBackgroundColor.visibility = View.VISIBLE
    }
}

// ==================== 雪花特效设置 ====================
/**
 * 更新雪花特效开关状态
 *
 * @param useBackgroundImage
 */
fun SettingsActivity.updateSnowEffectSwitch(useBackgroundImage: Boolean) {
    // The snow switch can be used only while background-image mode is on.
    binding.switchSnowEffect.isEnabled = useBackgroundImage

    // 如果背景图片模式关闭，同时也要关闭雪花特效开关
    if (!useBackgroundImage && binding.switchSnowEffect.isChecked) {
        binding.switchSnowEffect.isChecked = false
        Pref.isSnowEffectEnabled = false
        hasChanges = true
    }
}
