package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class SizeAscComparator : java.util.Comparator<FileEntry> {
    override fun compare(obj1: FileEntry, obj2: FileEntry): Int {
        // Orders by size, smallest first. Equal sizes sort by case-insensitive display name.
        var ret = if (obj1.size < obj2.size) -1 else if (obj1.size > obj2.size) 1 else 0
        if (ret == 0) {
            ret = obj1.name.compareTo(obj2.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
