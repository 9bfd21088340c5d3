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
    override fun compare(obj1: FileEntry, obj2: FileEntry): Int {
        var ret = obj2.rank - obj1.rank
        if (ret == 0) {
            ret = obj1.name.compareTo(obj2.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
