package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

/**
 * Folder child count comparator.(DESC)
 */
class ChildCountDescComparator : java.util.Comparator<FileEntry> {
    /**
     * Orders by child count (rank), descending. Ties still sort by case-insensitive name in
     * ascending order.
     */
    override fun compare(lhs: FileEntry, rhs: FileEntry): Int {
        var ret = rhs.rank - lhs.rank
        if (ret == 0) {
            ret = lhs.name.compareTo(rhs.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
