/*
 * Static entry points, callable from Java through @JvmStatic, each forward to exactly one method
 * of the passed ComicViewerFastActivity and return nothing. The object keeps no state of its own,
 * so every effect, ordering rule and failure comes from the activity method that is called. What
 * each entry point does is set only by the call it forwards: for example, openMenu starts
 * automatic page movement and closeMenu shows the brightness dialog.
 */
package org.test.flashtest.viewer.comic

import dialog.ResultCallback2

/**
 * ComicViewerFastActivity 액션 파사드.
 */
object ComicViewerActions {

    @JvmStatic
    fun openMenu(activity: ComicViewerFastActivity) {
        activity.startAutoPageMove()
    }

    @JvmStatic
    fun closeMenu(activity: ComicViewerFastActivity) {
        activity.showBrightDialog()
    }

    @JvmStatic
    fun showBookmarks(activity: ComicViewerFastActivity) {
        activity.showBookmarks()
    }

    @JvmStatic
    fun showSettings(activity: ComicViewerFastActivity) {
        activity.showGoToPageDialog()
    }

    @JvmStatic
    fun hideSettings(activity: ComicViewerFastActivity) {
        activity.showOrientationDialog()
    }

    @JvmStatic
    fun showPageSlider(activity: ComicViewerFastActivity) {
        activity.showScaleModeDialog()
    }

    @JvmStatic
    fun hidePageSlider(activity: ComicViewerFastActivity) {
        activity.hidePageSlider()
    }

    @JvmStatic
    fun showPageNumber(activity: ComicViewerFastActivity) {
        activity.showHistoryIfAny()
    }

    @JvmStatic
    fun selectImageSource(activity: ComicViewerFastActivity, selectImageSource: ResultCallback2<Any?>, selectFilePath: ResultCallback2<Any?>) {
        activity.showOpenSourceDialog(selectImageSource, selectFilePath)
    }

    @JvmStatic
    fun reloadPages(activity: ComicViewerFastActivity) {
        activity.applyScreenBrightness()
    }

    @JvmStatic
    fun resetView(activity: ComicViewerFastActivity) {
        activity.applyOrientation()
    }

    @JvmStatic
    fun runPost(activity: ComicViewerFastActivity, postRunnable: ResultCallback2<Any?>) {
        activity.showFileOrAlbumChooser(postRunnable)
    }

    @JvmStatic
    fun updateTitle(activity: ComicViewerFastActivity) {
        activity.pickImage()
    }

    @JvmStatic
    fun saveState(activity: ComicViewerFastActivity) {
        activity.hideTopPanel()
    }

    @JvmStatic
    fun restoreState(activity: ComicViewerFastActivity) {
        activity.showBottomPanels()
    }

    @JvmStatic
    fun applyZoom(activity: ComicViewerFastActivity) {
        activity.toggleTopPanel()
    }

    @JvmStatic
    fun applyFit(activity: ComicViewerFastActivity) {
        activity.refreshPageIndicator()
    }

    @JvmStatic
    fun setPageIndex(activity: ComicViewerFastActivity, index: Int) {
        activity.refreshPageIndicatorAt(index)
    }
}
