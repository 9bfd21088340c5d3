/*
 * A compound view that inflates a label, a seek bar and a text field and keeps the bar and the
 * field showing the same opacity from 0 to 100. Each side writes into the other and then reports
 * the value to the single listener. Two flags stop these mirrored writes from bouncing back: a
 * side sets its flag while it writes into the other widget, and the other side's callback checks
 * that flag. setOpacity writes both widgets directly, and its setText still runs the text watcher,
 * so the listener is notified from there.
 */
package com.dalvero.myedit.custom

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dalvero.myedit.R

class OpacityControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvLabel: TextView
    private val seekBar: SeekBar
    private val etOpacity: EditText
    
    /**
     * Holds only one listener; either setter replaces the previous one.
     */
    private var listener: OnOpacityChangeListener? = null
    
    // 内部変数で更新中かフラグ管理（無限ループ防止用）
    private var isUpdatingFromSeekBar = false
    private var isUpdatingFromEditText = false

    interface OnOpacityChangeListener {
        fun onOpacityChanged(opacity: Int)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_opacity_control, this, true)

        // The non-null assertions make construction throw if the inflated layout lacks any of
        // these ids.
        tvLabel = findViewById(R.id.tv_label)!!
        seekBar = findViewById(R.id.seekbar_opacity)!!
        etOpacity = findViewById(R.id.et_opacity)!!

        setupListeners()
    }

    private fun setupListeners() {
        // SeekBar -> EditText/Callback
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is false for progress set in code, such as in afterTextChanged and
            // setOpacity, so those assignments never come back through here.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) { // ユーザー操作で、EditTextからの更新でなければ（無限ループ回避）
                    if (!isUpdatingFromEditText) {
                        // Raised around setText so that the watcher it fires synchronously sees
                        // the flag and does nothing.
                        isUpdatingFromSeekBar = true
                        etOpacity.setText(progress.toString())
                        isUpdatingFromSeekBar = false
                        listener?.onOpacityChanged(progress)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // EditText -> SeekBar/Callback
        etOpacity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Text that is being written from the seek bar, or by setOpacity, is handled
                // normally only when this flag is down.
                if (!isUpdatingFromSeekBar) { // SeekBarからの更新でなければ（無限ループ回避）
                    val text = s?.toString() ?: ""
                    // An empty field leaves the bar and the listener untouched, so the user can
                    // clear the field before typing a new number.
                    if (text.isEmpty()) return

                    isUpdatingFromEditText = true
                    try {
                        // Examples: "250" gives 100, "-5" gives 0, and text that is not a number
                        // gives 0.
                        val clampedValue = text.toIntOrNull()?.coerceIn(0, 100) ?: 0

                        // 入力値が範囲外または数値でない場合は修正して書き戻し
                        if (text.toIntOrNull() != clampedValue) {
                            // This setText runs this watcher again at once with the corrected
                            // text, which is already in range, so that nested run does not rewrite
                            // the field.
                            etOpacity.setText(clampedValue.toString())
                            // カーソルを末尾に移動
                             etOpacity.setSelection(etOpacity.text.length)
                        }

                        seekBar.progress = clampedValue
                        listener?.onOpacityChanged(clampedValue)
                    } catch (e: NumberFormatException) {
                        // 無視
                    } finally {
                        isUpdatingFromEditText = false
                    }
                }
            }
        })
    }

    fun setOpacity(opacity: Int) {
        val clamped = opacity.coerceIn(0, 100)
        seekBar.progress = clamped
        etOpacity.setText(clamped.toString())
    }
    
    /**
     * Reads the bar, so while the field is empty it still returns the last accepted value.
     */
    fun getOpacity(): Int = seekBar.progress

    fun setLabel(label: String) {
        tvLabel.text = label
    }

    fun setOnOpacityChangeListener(listener: OnOpacityChangeListener) {
        this.listener = listener
    }

    /**
     * Adapts a Kotlin lambda to the listener interface.
     */
    fun setOnOpacityChangeListener(onChanged: (Int) -> Unit) {
        this.listener = object : OnOpacityChangeListener {
            override fun onOpacityChanged(opacity: Int) {
                onChanged.invoke(opacity)
            }
        }
    }
}
