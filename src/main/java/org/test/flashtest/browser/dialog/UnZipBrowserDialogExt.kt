/*
 * Links the unzip dialog's path bar to directory opening, clearing the saved scroll position
 * before opening the clicked directory.
 */
package org.test.flashtest.browser.dialog

import java.io.File
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView

fun UnZipBrowserDialog.bindPathNavigation() {
	this.currentDirView.setOnPathClickListener(object : PathNavigationView.OnPathClickListener {
		override fun onPathClick(path: String, index: Int) {
			navigateToPath(path)
		}
	})
}

fun UnZipBrowserDialog.navigateToPath(clickedPath: String) {
	this.resetScrollPosition()

	// Trailing separators are dropped and a leading slash is added, so "sdcard/" becomes "/sdcard"
	// and "/" trims to "" before becoming "/" again.
	val trimmed = clickedPath.trimEnd(File.separatorChar)
	val newPath = when {
		trimmed.startsWith("/") -> trimmed
		else -> "/$trimmed"
	}
	val targetDir = File(newPath)

	this.openDirectory(targetDir, null)
}
