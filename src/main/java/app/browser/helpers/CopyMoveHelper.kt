/*
 * Turns the browser's selection, plus an optional context-menu item, into a list of paths and
 * opens FileCopyMoveActivity on it. copyOrMoveSelected builds the list and passes it through
 * CopyMoveLauncher to startCopyMoveActivity. startCopyMoveActivity stores the paths with
 * IntentUtil before it starts the activity, and the isCopy flag travels unchanged to the intent
 * extra.
 */
package app.browser.helpers

import model.FileItem
import android.app.Activity
import android.content.Intent
import android.widget.Toast
import java.io.IOException
import java.util.Vector
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.browser.copy.FileCopyMoveActivity
import org.test.flashtest.util.IntentUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ToastUtil

fun Activity.copyOrMoveSelected(item: FileItem?, selectedItems: Vector<FileItem>?, isCopy: Boolean) {
    val fileInfoList = ArrayList<String>()

    // add selected items
    if (selectedItems != null) {
        for (iLoop in 0 until selectedItems.size) {
            val sinfo = selectedItems[iLoop]
            // Only entries flagged selected are listed, in Vector order, and duplicates among them
            // are kept.
            if (sinfo.selected) {
                fileInfoList.add(sinfo.path)
            }
        }
    }

    // add one item selected by context menu
    if (item != null) {
        // The clicked item is added only if its path is not already listed. For example, selected
        // [a, b] plus item b stays [a, b].
        if (!fileInfoList.contains(item.path)) {
            fileInfoList.add(item.path)
        }
    }

    // start copy or move
    if (fileInfoList.size == 0) {
        ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    }

    CopyMoveLauncher.launchCopyMove(this, fileInfoList, isCopy)
}

fun Activity.startCopyMoveActivity(selectedFilePathList: ArrayList<String>, isCopy: Boolean) {
    // An empty list returns silently here, without the toast that copyOrMoveSelected shows.
    if (selectedFilePathList.size == 0) return

    val arr = selectedFilePathList.toTypedArray()
    val it = Intent(this, FileCopyMoveActivity::class.java)
    try {
        // The paths are handed to IntentUtil under the key filecopymove_cache, not put on the
        // intent, and this happens before the activity starts.
        IntentUtil.writeStringArrayForIntent(this, "filecopymove_cache", arr)
    } catch (e: IOException) {
        // On a write failure the activity is not started, and the message is shown only when
        // StringUtils.isNotNull accepts it.
        LogUtil.e(e)
        val emsg = e.message
        if (StringUtils.isNotNull(emsg)) {
            ToastUtil.show(this, emsg, Toast.LENGTH_SHORT)
        }
        return
    }
    it.putExtra("extra_is_copy", isCopy)
    startActivity(it)
}
