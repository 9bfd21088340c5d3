package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

/**
 * Orders file entries by size, largest first; equal sizes still sort by case-insensitive name
 * ascending, clamped to -1, 0 or 1.
 */
class SizeDescComparator : java.util.Comparator<FileEntry> {
    override fun compare(lhs: FileEntry, rhs: FileEntry): Int {
        var ret = if (rhs.size < lhs.size) -1 else if (rhs.size > lhs.size) 1 else 0
        if (ret == 0) {
            ret = lhs.name.compareTo(rhs.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
