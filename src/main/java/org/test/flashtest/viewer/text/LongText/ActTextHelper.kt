package org.test.flashtest.viewer.text.LongText

import callback.ResultCallback

/**
 * Static entry points that let Java callers use the ActText extension functions as
 * ActTextHelper.x(activity).
 */
object ActTextHelper {
    @JvmStatic
    fun openSourceDialog(
        activity: ActText,
        selectTextSource: ResultCallback<ActText.TextSource>,
        selectFilePath: ResultCallback<String?>
    ) = activity.openSourceDialog(selectTextSource, selectFilePath)

    @JvmStatic
    fun cancelHideCallback(activity: ActText) = activity.cancelHideCallback()

    @JvmStatic
    fun hideSeekPanel(activity: ActText) = activity.hideSeekPanel()

    @JvmStatic
    fun setupSeekBar(activity: ActText) = activity.setupSeekBar()

    @JvmStatic
    fun showSeekPanel(activity: ActText) = activity.showSeekPanel()
}
