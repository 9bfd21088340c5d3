package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class SizeDescComparator : java.util.Comparator<FileEntry> {
    override fun compare(obj1: FileEntry, obj2: FileEntry): Int {
        // Orders by size, largest first. Equal sizes sort by case-insensitive display name in
        // ascending order.
        var ret = if (obj2.size < obj1.size) -1 else if (obj2.size > obj1.size) 1 else 0
        if (ret == 0) {
            ret = obj1.name.compareTo(obj2.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
