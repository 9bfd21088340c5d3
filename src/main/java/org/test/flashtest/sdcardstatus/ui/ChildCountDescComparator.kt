package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

/**
 * Folder child count comparator.(DESC)
 */
class ChildCountDescComparator : java.util.Comparator<FileEntry> {
    /**
     * Orders by position, descending. Ties still sort by case-insensitive display name in
     * ascending order.
     */
    override fun compare(obj1: FileEntry, obj2: FileEntry): Int {
        var ret = obj2.position - obj1.position
        if (ret == 0) {
            ret = obj1.displayName.compareTo(obj2.displayName, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
