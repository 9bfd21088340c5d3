/*
 * Orders file entries by name in reverse alphabetical order, ignoring case, clamped to -1, 0 or 1.
 */
package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class NameDescComparator : java.util.Comparator<FileEntry> {
    override fun compare(lhs: FileEntry, rhs: FileEntry): Int {
        val ret = rhs.name.compareTo(lhs.name, ignoreCase = true)
        return if (ret > 0) 1 else if (ret < 0) -1 else 0
    }
}
