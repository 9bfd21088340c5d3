/*
 * A fragment with three seek bars whose positions are turned into brightness, contrast and
 * saturation values. These values, and each touch start and stop, go to a listener set with
 * setListener. onCreateView fixes each bar's range and start position, and resetProgress restores
 * the same start positions. The conversions in onProgressChanged depend on those ranges. Changes
 * made in code, such as a reset, reach the listener too, since fromUser is not checked.
 */
package com.tortarel.bottomtab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import app.filelist2.BaseFragment
import org.dalvero.zipperplus7v2.R
import v4.FragmentCallbacks

class BrightnessFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener, FragmentCallbacks {

    fun setListener(listener: BrightnessListener?) {
        this.listener = listener
    }

    private var brightnessBar: SeekBar? = null
    private var contrastBar: SeekBar? = null
    private var saturationBar: SeekBar? = null
    private var listener: BrightnessListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v: View =
            inflater.inflate(R.layout.ph_ed_fragment_brightness, parent, false)

        brightnessBar = v.findViewById(R.id.seekbar_brightness)
        contrastBar = v.findViewById(R.id.seekbar_contrast)
        saturationBar = v.findViewById(R.id.seekbar_saturation)

        // The range is 0..200 and the value sent is progress - 100, so brightness runs from -100
        // to 100 and starts at 0.
        brightnessBar?.max = 200
        brightnessBar?.progress = 100

        // Contrast is sent as 0.1 * (progress + 10), so position 0 gives 1.0 and position 20 gives
        // 3.0.
        contrastBar?.max = 20
        contrastBar?.progress = 0

        // Saturation is sent as 0.1 * progress, so the start position of 10 gives 1.0 and the full
        // range is 0 to 3.0.
        saturationBar?.max = 30
        saturationBar?.progress = 10

        // Listeners are attached after the start values are set, so setting those values does not
        // call back.
        brightnessBar?.setOnSeekBarChangeListener(this)
        contrastBar?.setOnSeekBarChangeListener(this)
        saturationBar?.setOnSeekBarChangeListener(this)

        return v
    }


    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (listener != null) {
            if (seekBar.id == R.id.seekbar_brightness) listener!!.onBrightnessChanged(progress - 100)
            if (seekBar.id == R.id.seekbar_contrast) listener!!.onContrastChanged(0.1f * (progress + 10))
            if (seekBar.id == R.id.seekbar_saturation) listener!!.onSaturationChanged(0.1f * progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (listener != null) listener!!.onTrackingStarted()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (listener != null) listener!!.onTrackingStopped()
    }

    interface BrightnessListener {
        fun onBrightnessChanged(progress: Int)
        fun onContrastChanged(progress: Float)
        fun onSaturationChanged(progress: Float)

        fun onTrackingStarted()
        fun onTrackingStopped()
    }


    /**
     * Reset all progress values to default
     */
    fun resetProgress() {
        brightnessBar?.progress = 100
        contrastBar?.progress = 0
        saturationBar?.progress = 10

    }

    override fun onTabShown() {

    }

    override fun onTabHidden() {

    }


}
