/*
 * Exposes viewer commands for a ComicViewerFastActivity as static entry points. Each one forwards
 * its arguments unchanged to the Impl function with the matching name and returns nothing. The
 * object keeps no state, so any shared state and any needed call order come from the activity and
 * those Impl functions.
 */
package org.test.flashtest.viewer.comic

import dialog.ResultCallback2

object ComicViewerCommands {
    @JvmStatic
    fun showFirstPage(activity: ComicViewerFastActivity) {
        showFirstPageImpl(activity)
    }

    @JvmStatic
    fun showNextPage(activity: ComicViewerFastActivity) {
        showNextPageImpl(activity)
    }

    @JvmStatic
    fun showPreviousPage(activity: ComicViewerFastActivity) {
        showPreviousPageImpl(activity)
    }

    @JvmStatic
    fun toggleControls(activity: ComicViewerFastActivity) {
        toggleControlsImpl(activity)
    }

    @JvmStatic
    fun toggleBookmark(activity: ComicViewerFastActivity) {
        toggleBookmarkImpl(activity)
    }

    @JvmStatic
    fun openSettings(activity: ComicViewerFastActivity) {
        openSettingsImpl(activity)
    }

    @JvmStatic
    fun openPageList(activity: ComicViewerFastActivity) {
        openPageListImpl(activity)
    }

    @JvmStatic
    fun openZoom(activity: ComicViewerFastActivity) {
        openZoomImpl(activity)
    }

    /**
     * Both callbacks are handed on as given, and openStartDialogImpl decides whether and when each
     * is invoked.
     */
    @JvmStatic
    fun openStartDialog(
        activity: ComicViewerFastActivity,
        selectImageSource: ResultCallback2<Any?>,
        selectFilePath: ResultCallback2<Any?>,
    ) {
        openStartDialogImpl(activity, selectImageSource, selectFilePath)
    }

    @JvmStatic
    fun closeViewer(activity: ComicViewerFastActivity) {
        closeViewerImpl(activity)
    }

    @JvmStatic
    fun refreshPage(activity: ComicViewerFastActivity) {
        refreshPageImpl(activity)
    }

    /**
     * The callback is passed through untouched, so its timing depends entirely on runOnPageImpl.
     */
    @JvmStatic
    fun runOnPage(activity: ComicViewerFastActivity, postRunnable: ResultCallback2<Any?>) {
        runOnPageImpl(activity, postRunnable)
    }

    @JvmStatic
    fun showMenu(activity: ComicViewerFastActivity) {
        showMenuImpl(activity)
    }

    @JvmStatic
    fun hideMenu(activity: ComicViewerFastActivity) {
        hideMenuImpl(activity)
    }

    @JvmStatic
    fun shareImage(activity: ComicViewerFastActivity) {
        shareImageImpl(activity)
    }

    @JvmStatic
    fun saveImage(activity: ComicViewerFastActivity) {
        saveImageImpl(activity)
    }

    @JvmStatic
    fun rotateLeft(activity: ComicViewerFastActivity) {
        rotateLeftImpl(activity)
    }

    @JvmStatic
    fun rotateRight(activity: ComicViewerFastActivity) {
        rotateRightImpl(activity)
    }

    /**
     * The index is not checked here, so any range handling for negative or too-large values rests
     * with setPageIndexImpl.
     */
    @JvmStatic
    fun setPageIndex(activity: ComicViewerFastActivity, index: Int) {
        setPageIndexImpl(activity, index)
    }
}
