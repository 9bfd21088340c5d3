/*
 * Queries the external MediaStore files table for recent, non-empty rows, keeps only files that
 * still exist and have a known media type, and keys each by its later timestamp in a descending
 * TreeMap before appending the items to the caller's list. The optional task is told the count
 * every 30 accepted rows. An exception before the final copy is logged and leaves fileList
 * unchanged, and the cursor is closed on every path.
 */
package app.media.scan

import model.FileItem
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TreeMap
import org.test.flashtest.util.CommonTask
import org.test.flashtest.util.FileUtil
import org.test.flashtest.util.LogUtil

class RecentMediaScanner {
    // Rows with this MediaStore format code (12289, directories) are left out of the query.
    private val excludedFormat = "12289"

    // Queries media added or modified in the last 7 days and appends at most 100 FileItems to
    // fileList, newest first.
    fun collectRecentFiles(context: Context?, dateForamt: SimpleDateFormat, fileList: ArrayList<FileItem>, task: CommonTask<*, in Int, *>?) {
        if (context == null) return
        val comparator: Comparator<Long> = Collections.reverseOrder()
        // Because the map is keyed by timestamp, rows sharing the same later time keep only the
        // last one, so fewer items than accepted rows can be added.
        val newList: MutableMap<Long, FileItem> = TreeMap(comparator)
        // The limit is in seconds, like DATE_ADDED and DATE_MODIFIED; for example,
        // now=1,000,000,000,000 ms gives (1,000,000,000,000 - 604,800,000)/1000 = 999,395,200.
        val limit = (System.currentTimeMillis() - 7L * 24 * 3600 * 1000) / 1000
        val selectString = "(" + MediaStore.Files.FileColumns.DATE_ADDED + " >= " + limit + " OR " +
            MediaStore.Files.FileColumns.DATE_MODIFIED + " >= " + limit + ") AND " +
            MediaStore.Files.FileColumns.SIZE + " > 0 AND " +
            MediaStore.Files.FileColumns.FORMAT + " != " + excludedFormat
        val uri = MediaStore.Files.getContentUri("external")
        val projection = arrayOf<String?>(MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED)
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selectString, null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC, " + MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")
            if (cursor == null) return
            // The return value is discarded, so this call only makes a missing DISPLAY_NAME column
            // throw.
            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val idxName = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
            val idxDateAdded = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val idxDateModified = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
            val idxId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            var i = 0
            while (cursor.moveToNext()) {
                val `val` = cursor.getString(idxName)
                var date: Long = cursor.getLong(idxDateAdded)
                var date2: Long = cursor.getLong(idxDateModified)
                val id: Int = cursor.getInt(idxId)
                // Rows whose path FileUtil classifies as type 0 are skipped before any date work.
                if (FileUtil.getMediaTypeOfFileName(`val`) == 0) continue
                // Seconds become milliseconds for Date, and zero or negative values stay as they
                // are.
                if (date > 0) date *= 1000
                if (date2 > 0) date2 *= 1000
                val file = File(`val`)
                if (!file.exists()) continue
                var dateText = ""
                // The later time gives both the sort key and the shown text; for example, added
                // 1,700,000,000 s and modified 0 give 1,700,000,000,000 ms.
                date2 = Math.max(date.toDouble(), date2.toDouble()).toLong()
                if (date2 > 0) dateText = dateForamt.format(Date(date2))
                val item = FileItem(null, file, file.name, file.absolutePath, id.toString())
                item.modifiedText = dateText
                newList[date2] = item
                // Only rows that pass the type and existence checks count toward the 100 cap and
                // toward the progress notices at 30, 60 and 90.
                i++
                if (i >= 100) break
                if (i % 30 == 0 && task != null) task.notifyProgress(i)
            }
            for (item in newList.values) fileList.add(item)
            newList.clear()
        } catch (e: Exception) {
            LogUtil.e(e)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                try {
                    cursor.close()
                } catch (ex: Exception) {
                    LogUtil.e(ex)
                }
            }
        }
    }
}
