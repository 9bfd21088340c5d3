package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class ModifiedAscComparator : java.util.Comparator<FileEntry> {
    /**
     * Orders by modifiedTime, oldest first, using comparisons instead of subtraction. Ties use
     * case-insensitive display name.
     */
    override fun compare(obj1: FileEntry, obj2: FileEntry): Int {
        var ret = if (obj1.modifiedTime < obj2.modifiedTime) -1 else if (obj1.modifiedTime > obj2.modifiedTime) 1 else 0
        if (ret == 0) {
            ret = obj1.name.compareTo(obj2.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
