package app.io

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

// Convenience functions for reading and writing a whole File; the streams are closed after use.
fun File.writeText(text: String, charset: Charset = Charsets.UTF_8) = writeBytes(text.toByteArray(charset))

/**
 * FileOutputStream without append replaces any existing contents.
 */
fun File.writeBytes(array: ByteArray) = FileOutputStream(this).use { it.write(array) }

/**
 * use closes the reader, which also closes the file stream.
 */
fun File.readText(charset: Charset): String = InputStreamReader(FileInputStream(this), charset).use { it.readText() }
