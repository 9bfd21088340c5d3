package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class NameAscComparator : java.util.Comparator<FileEntry> {
    override fun compare(obj1: FileEntry, obj2: FileEntry): Int {
        // Case-insensitive display name order, with the result clamped to -1, 0 or 1.
        val ret = obj1.name.compareTo(obj2.name, ignoreCase = true)
        return if (ret > 0) 1 else if (ret < 0) -1 else 0
    }
}
