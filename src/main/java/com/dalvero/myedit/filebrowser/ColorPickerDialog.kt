package com.dalvero.myedit.filebrowser

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Colour picker for the editor settings: a preview, the hex value and one seek bar each for
 * alpha, red, green and blue. OK passes the colour to onColorSelected; Cancel passes nothing.
 */
class ColorPickerDialog(
    private val activity: Activity,
    initialColor: Int,
    private val onColorSelected: (Int) -> Unit
) {
    var color: Int = initialColor
        private set

    private val preview = View(activity)
    private val hexText = TextView(activity).apply { gravity = Gravity.CENTER }
    private val channelBars = ArrayList<SeekBar>()

    private fun channels(c: Int) = intArrayOf(Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c))

    private fun updatePreview() {
        preview.setBackgroundColor(color)
        hexText.text = String.format("#%08X", color)
    }

    fun show(): AlertDialog {
        val density = activity.resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        layout.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (48 * density).toInt()))
        layout.addView(hexText)
        val initial = channels(color)
        for (i in 0 until 4) {
            val bar = SeekBar(activity).apply {
                max = 255
                progress = initial[i]
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        val v = channelBars.map { it.progress }
                        color = Color.argb(v[0], v[1], v[2], v[3])
                        updatePreview()
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
            }
            channelBars.add(bar)
            layout.addView(bar)
        }
        updatePreview()
        return AlertDialog.Builder(activity)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> onColorSelected(color) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
