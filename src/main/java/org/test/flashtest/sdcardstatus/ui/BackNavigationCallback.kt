/*
 * When run, pops the last entry off the activity's path stack and reopens it as upward navigation;
 * an empty stack does nothing.
 */
package org.test.flashtest.sdcardstatus.ui

import dialog.ResultCallback2
import java.io.File

internal class BackNavigationCallback(private val activity: SDCardStatusActivity) : ResultCallback2<Boolean>() {
    override fun run(b: Boolean?) {
        File(activity.currentPath).exists()
        val navStack = activity.pathStack
        if (!navStack.isEmpty()) {
            val parentEntry = navStack.pop()
            activity.openFolder(parentEntry, true)
        }
    }
}
