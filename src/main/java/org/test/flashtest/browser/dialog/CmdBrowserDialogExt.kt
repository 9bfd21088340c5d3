/*
 * Links the dialog's path bar to directory navigation, turning a clicked path string into an
 * absolute File; the click index is ignored.
 */
package org.test.flashtest.browser.dialog

import java.io.File
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView

fun CmdBrowserDialog.bindPathNavigation() {
	this.pathView.setOnPathClickListener(object : PathNavigationView.OnPathClickListener {
		override fun onPathClick(path: String, index: Int) {
			navigateToPath(path)
		}
	})
}

fun CmdBrowserDialog.navigateToPath(clickedPath: String) {
	this.resetRestorePosition()

	// "/sdcard/Download/" becomes "/sdcard/Download", "sdcard" becomes "/sdcard", and "/" trims to
	// "" before turning back into "/".
	val trimmed = clickedPath.trimEnd(File.separatorChar)
	val newPath = when {
		trimmed.startsWith("/") -> trimmed
		else -> "/$trimmed"
	}
	val targetDir = File(newPath)

	this.navigateTo(targetDir, null)
}
