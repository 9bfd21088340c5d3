/*
 * Orders file entries alphabetically by name, ignoring case, clamping the result to -1, 0 or 1.
 */
package org.test.flashtest.sdcardstatus.ui

import app.filelist.FileEntry

class NameAscComparator : java.util.Comparator<FileEntry> {
    override fun compare(lhs: FileEntry, rhs: FileEntry): Int {
        val ret = lhs.name.compareTo(rhs.name, ignoreCase = true)
        return if (ret > 0) 1 else if (ret < 0) -1 else 0
    }
}
