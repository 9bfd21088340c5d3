package com.dalvero.myedit.filebrowser.fileutil

import java.util.Locale

/**
 * File kinds by extension (without the dot, any letter case), for the file dialogs' icons and for
 * which files the open dialog accepts.
 */
object FileExtension {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "ico", "tif", "tiff")
    private val videoExtensions = setOf("mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "3gp", "m4v", "mpg", "mpeg", "ts")
    private val archiveExtensions = setOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz", "alz", "egg", "jar", "apk", "tgz")
    private val textExtensions = setOf(
        "txt", "text", "log", "md", "csv", "tsv", "ini", "cfg", "conf", "properties", "xml", "json",
        "html", "htm", "css", "js", "ts", "java", "kt", "c", "h", "cpp", "hpp", "py", "sh", "bat",
        "yml", "yaml", "sql", "smi", "srt", "vtt", "nfo"
    )

    private fun norm(extension: String) = extension.lowercase(Locale.ROOT)

    fun isImageExtension(extension: String): Boolean = norm(extension) in imageExtensions
    fun isVideoExtension(extension: String): Boolean = norm(extension) in videoExtensions
    fun isArchiveExtension(extension: String): Boolean = norm(extension) in archiveExtensions
    fun isTextExtension(extension: String): Boolean = norm(extension) in textExtensions
}
