/*
 * Exposes the FileBrowserActivity extension functions as static methods, each passing its
 * arguments straight to one extension.
 */
package app.browser.helpers

object FileBrowserFacade {
    @JvmStatic
    fun ensureActionMode(activity: org.test.flashtest.browser.FileBrowserActivity) {
        activity.ensureActionMode()
    }

    @JvmStatic
    fun refreshList(activity: org.test.flashtest.browser.FileBrowserActivity) {
        activity.refreshList()
    }

    @JvmStatic
    fun finishActionMode(activity: org.test.flashtest.browser.FileBrowserActivity) {
        // The Boolean that finishActionMode returns is dropped here.
        activity.finishActionMode()
    }

    @JvmStatic
    fun showPopupMenu(activity: org.test.flashtest.browser.FileBrowserActivity, item: model.FileItem?) {
        activity.showPopupMenu(item)
    }

    @JvmStatic
    fun updateActionModeTitle(activity: org.test.flashtest.browser.FileBrowserActivity) {
        activity.updateActionModeTitle()
    }
}
