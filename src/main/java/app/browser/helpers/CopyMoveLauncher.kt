/*
 * Static entry that forwards a path list and a copy flag to startCopyMoveActivity.
 */
package app.browser.helpers

import android.app.Activity

object CopyMoveLauncher {
    @JvmStatic
    fun launchCopyMove(activity: Activity, selectedFilePathList: ArrayList<String>, isCopy: Boolean) {
        activity.startCopyMoveActivity(selectedFilePathList, isCopy)
    }
}
