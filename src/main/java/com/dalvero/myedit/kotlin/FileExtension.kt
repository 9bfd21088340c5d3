/*
 * Copies a file to a target path, optionally re-encoding its text between charsets. For a
 * directory source, it only creates the target directory. The checks run in order: the source must
 * exist, and an existing target is deleted only when overwrite is set. With a sourceCharset, text
 * is decoded and re-encoded through buffered reader and writer; with none, bytes are copied
 * unchanged.
 */
package com.dalvero.myedit.kotlin

import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset

@Throws(IOException::class)
fun File.copyToWithEncoding(
    target: File,
    overwrite: Boolean = false,
    sourceCharset: Charset? = null,
    targetCharset: Charset? = null,
    bufferSize: Int = DEFAULT_BUFFER_SIZE
): File {
    if (!exists()) {
        throw NoSuchFileException(
            this, null,
            "The source file doesn't exist."
        )
    }

    if (target.exists()) {
        if (!overwrite) throw FileAlreadyExistsException(
            this, target,
            "The destination file already exists."
        )
        else if (!target.delete()) throw FileAlreadyExistsException(
            this, target, "Tried to overwrite the destination, but failed to delete it."
        )
    }

    // The directory's contents are not copied.
    if (isDirectory) {
        if (!target.mkdirs()) throw FileSystemException(this, target, "Failed to create target directory.")
    } else {
        // The mkdirs result is ignored; if the parent is still missing, outputStream throws
        // instead.
        target.parentFile?.mkdirs()

        if (sourceCharset != null) {
            // For example, UTF-8 in with a null targetCharset writes UTF-8.
            val targetCharset = targetCharset ?: sourceCharset

            InputStreamReader(inputStream(), sourceCharset)
                .buffered().use { reader ->
                    OutputStreamWriter(
                        target.outputStream(),
                        targetCharset
                    ).buffered().use { writer ->
                        reader.copyTo(writer, bufferSize)
                    }
                }
        } else {
            inputStream().use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output, bufferSize)
                }
            }
        }
    }

    return target
}
