package com.dalvero.myedit.custom

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.SeekBar
import com.dalvero.myedit.databinding.ViewBlurControlBinding

/**
 * Blur control (view_blur_control): a BlurSeekBar and a number field kept in step, 0..100.
 */
class BlurControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = ViewBlurControlBinding.inflate(LayoutInflater.from(context), this, true)
    private var onBlurChanged: ((Int) -> Unit)? = null
    private var updating = false

    init {
        binding.seekbarBlur.max = 100
        binding.seekbarBlur.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && !updating) {
                    updating = true
                    binding.etBlur.setText(progress.toString())
                    updating = false
                    onBlurChanged?.invoke(progress)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        binding.etBlur.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (updating) return
                val text = s?.toString() ?: ""
                if (text.isEmpty()) return
                val value = text.toIntOrNull()?.coerceIn(0, 100) ?: 0
                updating = true
                if (text.toIntOrNull() != value) {
                    binding.etBlur.setText(value.toString())
                    binding.etBlur.setSelection(binding.etBlur.text.length)
                }
                binding.seekbarBlur.progress = value
                updating = false
                onBlurChanged?.invoke(value)
            }
        })
    }

    fun setBlur(blur: Int) {
        val clamped = blur.coerceIn(0, 100)
        updating = true
        binding.seekbarBlur.progress = clamped
        binding.etBlur.setText(clamped.toString())
        updating = false
    }

    fun getBlur(): Int = binding.seekbarBlur.progress

    fun setOnBlurChangeListener(onChanged: (Int) -> Unit) {
        onBlurChanged = onChanged
    }
}
