/*
 * Handles font archives through zip4j. It lists the .ttf entries, extracts them into a folder
 * beside the archive, and copies a chosen file into the app's private font folder. Extraction and
 * install both refuse any destination whose canonical path falls outside its target folder.
 */
package com.dalvero.myedit.util.zip

import android.content.Context

import net.lingala.zip4j.ZipFile

import net.lingala.zip4j.model.FileHeader

import java.io.File
import java.io.IOException

import net.lingala.zip4j.exception.ZipException

object FontZipManager {

    @Throws(ZipException::class)
    fun extractTtfToTemp(zipFilePath: String): File {
        val reader = ZipFile(zipFilePath)
        // 只提取 ttf 文件到缓存目录
        val tempDir = File(File(zipFilePath).parent, "my_teditor_temp_fonts")
        if (!tempDir.exists()) tempDir.mkdirs()
        // Entries match by a case-insensitive .ttf suffix, and an existing file of the same name
        // is deleted first, so extracting again replaces it.
        reader.fileHeaders.filterIsInstance<FileHeader>().filter { it.fileName.endsWith(".ttf", ignoreCase = true) }.forEach { fileHeader ->
            val outFile = File(tempDir, fileHeader.fileName)
            if (!isInside(tempDir, outFile)) return@forEach
            if (outFile.exists()) outFile.delete()
            reader.extractFile(fileHeader, tempDir.absolutePath, fileHeader.fileName)
        }
        return tempDir
    }

    private fun isInside(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        // The added separator keeps a sibling such as "fonts2" from passing as inside "fonts"; a
        // target equal to the base itself also fails.
        return targetPath.startsWith(basePath + File.separator)
    }

    fun getTtfList(zipFilePath: String): List<String> {
        val reader = ZipFile(zipFilePath)
        // Names are returned as stored in the archive, so they may include folder parts.
        return reader.fileHeaders.filterIsInstance<FileHeader>().filter { it.fileName.endsWith(".ttf", ignoreCase = true) }.map { it.fileName }
    }

    @Throws(IOException::class)
    fun installFont(context: Context, tempTtfPath: String, fileName: String): String {
        val fontDir = File(context.filesDir, "texteditor/font")
        if (!fontDir.exists()) fontDir.mkdirs()
        val src = File(tempTtfPath)
        val dest = File(fontDir, fileName)
        if (!isInside(fontDir, dest)) throw IOException("Invalid font file name: $fileName")
        // Overwrites any earlier font with the same name and returns the new absolute path.
        src.copyTo(dest, true)
        return dest.absolutePath
    }
}
