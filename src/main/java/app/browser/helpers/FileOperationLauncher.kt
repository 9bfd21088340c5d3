/*
 * Static wrapper that calls copyOrMoveSelected on the given activity with its item, selection and
 * copy flag unchanged.
 */
package app.browser.helpers

import model.FileItem
import android.app.Activity
import java.util.Vector

object FileOperationLauncher {
    @JvmStatic
    fun launchWithSelection(
        activity: Activity,
        item: FileItem?,
        selectedItems: Vector<FileItem>?,
        isCopy: Boolean
    ) {
        activity.copyOrMoveSelected(item, selectedItems, isCopy)
    }
}
