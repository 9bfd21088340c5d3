package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

/**
 * Orders file entries by size, smallest first; equal sizes fall back to case-insensitive name,
 * clamped to -1, 0 or 1.
 */
class SizeAscComparator : java.util.Comparator<FileEntry> {
    override fun compare(lhs: FileEntry, rhs: FileEntry): Int {
        var ret = if (lhs.size < rhs.size) -1 else if (lhs.size > rhs.size) 1 else 0
        if (ret == 0) {
            ret = lhs.name.compareTo(rhs.name, ignoreCase = true)
            return if (ret > 0) 1 else if (ret < 0) -1 else 0
        }
        return ret
    }
}
