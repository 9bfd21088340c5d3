package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

/**
 * Folder child count comparator.(ASC)
 */
class ChildCountAscComparator : java.util.Comparator<FileEntry> {
    /**
     * Orders by child count (rank), ascending. Ties fall back to case-insensitive name, and only
     * that tie-break is clamped to -1, 0 or 1.
     */
    override fun compare(lhs: FileEntry, rhs: FileEntry): Int {
        var ret = lhs.rank - rhs.rank
        if (ret == 0) {
            ret = lhs.name.compareTo(rhs.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
