/*
 * Exposes five ActText operations as static functions, each passing its arguments straight to the
 * given activity's method of the same name and returning that method's result.
 */
package org.test.flashtest.viewer.text.LongText

import dialog.ResultCallback2

object ActTextHelper {
    /**
     * JvmStatic lets Java code call these as plain static methods, without going through INSTANCE.
     */
    @JvmStatic
    fun openSourceDialog(
        activity: ActText,
        selectTextSource: ResultCallback2<ActText.TextSource>,
        selectFilePath: ResultCallback2<String?>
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
