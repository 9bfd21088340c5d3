/*
 * Holds a tab's title data and reads its session from FileSessionBuffer by stableId.
 */
package com.dalvero.myedit.editor

import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer

data class TabTitleInfo(val stableId: Int, var fileName: String, var filePath: String) {
    /**
     * Read once at construction, false without a session; the getters below instead query on each
     * access.
     */
    var isModified: Boolean = FileSessionBuffer.get(stableId)?.isModified ?: false
    var hasExternalChange: Boolean = false

    val session: FileSession?
        get() = FileSessionBuffer.get(stableId)
    val isUntitledDocument: Boolean?
        get() = FileSessionBuffer.get(stableId)?.isUntitledDocument
    val sessionId: String?
        get() = FileSessionBuffer.get(stableId)?.id
}
