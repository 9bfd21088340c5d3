/*
 * Orders file entries by modification time, newest first; equal times still sort by
 * case-insensitive name ascending, clamped to -1, 0 or 1.
 */
package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class ModifiedDescComparator : java.util.Comparator<FileEntry> {
    override fun compare(lhs: FileEntry, rhs: FileEntry): Int {
        var ret = if (lhs.modifiedTime < rhs.modifiedTime) 1 else if (lhs.modifiedTime > rhs.modifiedTime) -1 else 0
        if (ret == 0) {
            ret = lhs.name.compareTo(rhs.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
