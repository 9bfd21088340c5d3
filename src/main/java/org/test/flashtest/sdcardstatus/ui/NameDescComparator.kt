package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class NameDescComparator : java.util.Comparator<FileEntry> {
    override fun compare(obj1: FileEntry, obj2: FileEntry): Int {
        // Swapped operands give descending, case-insensitive display name order.
        val ret = obj2.name.compareTo(obj1.name, ignoreCase = true)
        return if (ret > 0) 1 else if (ret < 0) -1 else 0
    }
}
