/*
 * Loads one folder's entries into the activity's list and updates navigation and storage state
 * around the load. onPreExecute disables interaction, clears the shown list, sets the new current
 * directory, pushes or pops the path stack and scroll positions, and at root level refreshes
 * storage totals. doInBackground lists the folder into a private results list, then sorts it.
 * onPostExecute, unless stopped or cancelled, sets the empty view, copies results into the
 * activity's list, re-enables interaction and restores the scroll position. A volatile stop flag
 * is checked at each stage.
 */
package org.test.flashtest.sdcardstatus.ui

import android.os.Environment
import android.view.View
import app.filelist.FileEntry
import app.filelist.FolderStatsCache
import org.test.flashtest.util.CommonTask
import org.test.flashtest.util.LogUtil
import app.sysinfo.StorageStats
import java.io.File

/**
 * folder contents reader task.
 */
class ReadFolderTask(
    private val activity: SDCardStatusActivity,
    private val mNewDir: FileEntry,
    private val navigateUp: Boolean
) : CommonTask<Void, Void, Void>() {

    /**
     * Filled during loading and copied into activity.fileList in onPostExecute.
     */
    private val results: ArrayList<FileEntry> = arrayListOf()
    /**
     * Volatile so a stop from another thread is seen by the loading loop.
     */
    @Volatile
    private var stopped = false

    /**
     * depth is the path stack size; above 1 means below the root, so a ".." entry is added first,
     * e.g. root is 1 and one folder down is 2.
     */
    private fun loadEntries(entries: Array<File>?, depth: Int) {
        if (entries == null || stopped) return

        // add ".."
        if (depth > 1) {
            // Built from the parent of currentDir, which onPreExecute has already set to the new
            // folder; checked marks it so onPostExecute can treat a list holding only ".." as
            // empty.
            val parent = FileEntry(activity.currentDir.file.parentFile).apply {
                hidden = true
                checked = true
                name = ".."
            }
            results.add(parent)
        }
        for (file in entries) {
            if (stopped) return
            val fe = FileEntry(file).apply {
                info = activity.currentPath
            }
            results.add(fe)

            // check the selected items
            if (file.isDirectory) {
                // check marked item first
                for (i in 0 until activity.sdCardPaths.size) {
                    // Folders equal to an SD card path get size and rank 0 and skip the stats
                    // lookup, so they sort lowest in ascending size or child-count order.
                    if (file == activity.sdCardPaths[i]) {
                        fe.marked = true
                        fe.size = 0
                        fe.rank = 0
                        break
                    }
                }
                if (!fe.marked) {
                    // With no cached stats, the entry keeps the values FileEntry gave it.
                    val stats = FolderStatsCache.getStats(file.absolutePath)
                    if (stats != null) {
                        fe.index = stats.getSortKey()
                        fe.level = stats.getDepth()
                        fe.rank = stats.getPosition()
                        fe.size = stats.getSize()
                    }
                }
            }
        }
        activity.savedIndex = 0
        // Sorting is skipped once stopped; a sort failure is logged and leaves results unsorted.
        if (stopped) return
        try {
            activity.sortList(results)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        if (stopped) return

        val handler = activity.uiHandler
        handler?.removeMessages(5)
        // Stays false until onPostExecute finishes loading.
        activity.interactive.set(false)
        activity.savedIndex = 0
        // clear previous items
        results.clear()
        activity.fileList.clear()
        activity.adapter?.notifyDataSetChanged()

        activity.backPressedOnce = false
        // Local copy because opening a ".." entry forces upward navigation even when the task was
        // created with false.
        var navigateUp = navigateUp

        // is it directory?
        if (mNewDir.file.isDirectory) {
            activity.currentDir = mNewDir

            // current path
            activity.currentDirView.text = activity.currentDir.file.absolutePath
            // Going up pops the stack instead of pushing, so its size keeps matching the folder
            // depth that loadEntries uses.
            if ("..".equals(mNewDir.name)) {
                val navStack = activity.pathStack
                if (!navStack.isEmpty()) navStack.pop()
                navigateUp = true
            } else {
                activity.pathStack.push(mNewDir)
            }
            // Going up restores the scroll position saved on the way down; going forward saves the
            // current one before resetting it.
            if (navigateUp) {
                activity.resetScrollPosition()
                val savedPos = activity.backStack
                if (savedPos != null && !savedPos.isEmpty()) {
                    val restoredIndices = savedPos.pop()
                    activity.firstVisiblePosition = restoredIndices.position
                    activity.firstVisibleTop = restoredIndices.offset
                }
            } else {
                activity.pushScrollPosition(); activity.resetScrollPosition()
            }
            // Storage totals are refreshed only at root level; -1 from either query leaves
            // usedBytes unchanged, and the adapter total is set only when usedBytes is not
            // negative.
            if (activity.pathStack.size == 1) {
                val currentFile = File(activity.currentPath)
                if (currentFile == Environment.getExternalStorageDirectory()) {
                    activity.totalBytes = StorageStats.getTotalSpace()
                    activity.freeBytes = StorageStats.getFreeSpace()
                    if (activity.totalBytes != -1L && activity.freeBytes != -1L) {
                        activity.usedBytes = activity.totalBytes - activity.freeBytes
                    }
                } else {
                    activity.totalBytes = StorageStats.getTotalSize(currentFile)
                    activity.freeBytes = StorageStats.getFreeSize(currentFile)
                    if (activity.totalBytes != -1L && activity.freeBytes != -1L) {
                        activity.usedBytes = activity.totalBytes - activity.freeBytes
                    }
                }
                if (activity.usedBytes >= 0L) {
                    activity.adapter?.totalSize = activity.usedBytes
                }
            }
        }
    }

    fun stopTask() {
        if (!stopped) {
            // cancel(false) does not interrupt the worker, so the flag is what makes each stage
            // return early.
            cancel(false);
            stopped = true;
        }
    }

    override fun doInBackground(vararg params: Void): Void? {
        if (stopped) return null

        // is it directory?
        if (mNewDir.file.isDirectory) {
            // listFiles returns null for an unreadable folder, in which case loadEntries adds
            // nothing.
            loadEntries(mNewDir.file.listFiles(), activity.pathStack.size);
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        if (stopped || isCancelled) return

        // A lone entry that is checked is the ".." placeholder, e.g. an empty subfolder yields
        // [".."] and shows the empty view.
        if (results.size > 1) {
            activity.mEmptyView.visibility = View.GONE
        } else if (results.size == 1 && !results[0].checked) {
            activity.mEmptyView.visibility = View.GONE
        } else {
            activity.mEmptyView.visibility = View.VISIBLE
        }

        activity.fileList.clear()
        activity.fileList.addAll(results);
        activity.adapter?.setRefreshPending(true)
        activity.adapter?.notifyDataSetChanged();
        // Cleared once copied into activity.fileList.
        results.clear()
        activity.sortList(activity.fileList)

        activity.adapter?.notifyDataSetChanged();

        // re-enable navigations after fully loaded
        activity.updateStorageLabels(true)
        activity.interactive.set(true)

        // restore last first visible item position
        activity.fileListView.setSelectionFromTop(
            if (activity.firstVisiblePosition >= 0) activity.firstVisiblePosition else 0,
            activity.firstVisibleTop
        )

        activity.scheduleUiUpdate()
    }
}
