/*
 * Represents one open document: the path of its original file, a private working copy in the app's
 * files directory, timestamps, a modified flag, the encoding and the cursor position. A regular
 * file's id is the MD5 hex of its path, and its working copy is named from that same id plus the
 * original extension, so opening the same path again gives the same id and the same copy. An
 * untitled document has no file on disk: originalPath holds a random UUID, and the id adds the
 * creation time. The external-change check compares modification times first and reads both files
 * only when the original is newer.
 */
package com.dalvero.myedit.db

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.UUID

data class FileSession(
    val id: String,
    var originalPath: String,
    val workingCopyPath: String,
    var lastEditTime: Long,
    val lastOpenTime: Long = System.currentTimeMillis(),
    var isModified: Boolean = false,
    var isUntitledDocument: Boolean = false,
    var encoding: String,
    var cursorLine: Int = 0,
    var cursorColumn: Int = 0
) {

    /**
     * 원본 파일이 존재하는지 확인
     */
    fun isOriginalFileExists(): Boolean {
        // Untitled documents report no original, even though originalPath holds a UUID string.
        if (isUntitledDocument) return false
        return File(originalPath).exists()
    }

    /**
     * 원본 파일이 외부에서 수정되었는지 확인
     */
    suspend fun isOriginalFileModifiedExternally(): Boolean {
        if (isUntitledDocument) return false

        val originalFile = File(originalPath)
        val workingFile = File(workingCopyPath)

        // A missing original counts as changed outside the app; this check runs first, so it wins
        // even when the working copy is gone too.
        if (!originalFile.exists()) return true
        // With no working copy there is nothing to compare against, so no external change is
        // reported.
        if (!workingFile.exists()) return false

        // 원본 파일의 마지막 수정 시간이 작업 파일보다 나중이 아니면 외부 수정 아님
        if (originalFile.lastModified() <= workingFile.lastModified()) {
            return false
        }

        // 파일 내용이 다른지 확인 (빠른 체크)
        return try {
            // For example, original modified at 2000 ms and working copy at 1500 ms: the contents
            // are compared, and equal lines still give false despite the newer time.
            areFilesDifferent(originalFile, workingFile)
        } catch (e: Exception) {
            true // 에러 발생 시 외부 수정으로 간주
        }
    }

    /**
     * The copy kept when the user keeps their edits over an original changed on disk: it counts as
     * modified, so the tab shows unsaved changes until it is saved over the original.
     */
    fun markAsExternallyModified(): FileSession =
        copy(isModified = true, lastEditTime = System.currentTimeMillis())

    /**
     * 작업 파일이 존재하는지 확인
     */
    fun isWorkingFileExists(): Boolean {
        return File(workingCopyPath).exists()
    }

    /**
     * 두 파일의 내용이 다른지 빠르게 확인
     */
    private fun areFilesDifferent(file1: File, file2: File): Boolean {
        // Compares line by line. readLine drops line terminators, so files that differ only in
        // CRLF versus LF, or in a trailing newline, count as equal.
        return file1.bufferedReader().use { reader1 ->
            file2.bufferedReader().use { reader2 ->
                var line1: String?
                var line2: String?
                do {
                    line1 = reader1.readLine()
                    line2 = reader2.readLine()
                    // Both readers ended on the same step, so every line matched.
                    if (line1 == null && line2 == null) return false
                    // One file has more lines than the other.
                    if (line1 == null || line2 == null) return true
                } while (line1 == line2)
                // Reached only when the loop stopped on a pair of unequal lines.
                true
            }
        }
    }

    companion object {
        const val AUTO_DETECT = "auto"
        const val DEFAULT_ENCODING = "UTF-8"
        /**
         * Subfolder of filesDir that holds every working copy, both titled and untitled.
         */
        const val EDIT_FOLDER = "texteditor"

        /**
         * 새 FileSession 생성
         */
        fun create(context: Context, originalPath: String, encoding: String): FileSession {
            // Both values derive from the same hash of originalPath, so calling create twice for
            // one path yields the same id and working-copy file.
            val id = generateId(originalPath)
            val workingCopyPath = generateWorkingCopyPath(context, originalPath)
            val currentTime = System.currentTimeMillis()

            return FileSession(
                id = id,
                originalPath = originalPath,
                workingCopyPath = workingCopyPath,
                lastEditTime = currentTime,
                lastOpenTime = currentTime,
                isModified = false,
                isUntitledDocument = false,
                encoding = encoding
            )
        }

        /**
         * 제목 없는 문서용 FileSession 생성
         */
        fun createUntitled(context: Context, encoding: String): FileSession {
            val uuid = UUID.randomUUID().toString()
            // The working copy is named "<id>.txt", so untitled copies always get a .txt
            // extension.
            val id = "${uuid}_${System.currentTimeMillis()}"
            val workingCopyPath = File(context.filesDir, EDIT_FOLDER)
                .also { if (!it.exists()) it.mkdirs() }
                .let { File(it, "${id}.txt") }
                .absolutePath

            val currentTime = System.currentTimeMillis()

            return FileSession(
                id = id,
                originalPath = uuid,
                workingCopyPath = workingCopyPath,
                lastEditTime = currentTime,
                lastOpenTime = currentTime,
                isModified = false,
                isUntitledDocument = true,
                encoding = encoding
            )
        }

        fun generateId(path: String): String {
            // 경로를 해시해서 고유 ID 생성
            val digest = MessageDigest.getInstance("MD5")
            val hash = digest.digest(path.toByteArray())
            // Each digest byte becomes two lowercase hex digits (a byte of -1 gives "ff"), so the
            // id is always 32 characters.
            return hash.joinToString("") { "%02x".format(it) }
        }

        fun generateWorkingCopyPath(context: Context, originalPath: String): String {
            val editDir = File(context.filesDir, EDIT_FOLDER)
            if (!editDir.exists()) editDir.mkdirs()

            val id = generateId(originalPath)
            // For example, "/sdcard/a.md" gives "<hash>.md", while "/sdcard/README" gives just
            // "<hash>".
            val extension = File(originalPath).extension
            val fileName = if (extension.isNotEmpty()) "$id.$extension" else id

            return File(editDir, fileName).absolutePath
        }
    }
}
