/*
 * Java-callable static wrappers: each method takes the activity explicitly and forwards to the
 * matching ActText extension, so behavior and call order are those of the extensions.
 */
package org.test.flashtest.viewer.text.LongText

import dialog.ResultCallback2

object ActTextFacade {
    @JvmStatic
    fun showSourceDialog(activity: ActText, selectTextSource: ResultCallback2<Any?>, selectFilePath: ResultCallback2<Any?>) {
        activity.showSourceDialog(selectTextSource, selectFilePath)
    }

    @JvmStatic
    fun cancelHideCallback(activity: ActText) {
        activity.cancelHideCallback()
    }

    @JvmStatic
    fun hideOverlay(activity: ActText) {
        activity.hideOverlay()
    }

    @JvmStatic
    fun bindSeekBar(activity: ActText) {
        activity.bindSeekBar()
    }

    @JvmStatic
    fun showOverlay(activity: ActText) {
        activity.showOverlay()
    }
}
