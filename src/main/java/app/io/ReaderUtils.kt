/*
 * copy moves a Reader into a Writer in chunks and returns the character count, readText builds a
 * String from it, and neither function closes any stream.
 */
package app.io

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copy(out: Writer, bufferSize: Int = 8192): Long {
    val buffer = CharArray(bufferSize)
    var total = 0L
    var count = read(buffer)
    while (count >= 0) {
        out.write(buffer, 0, count)
        total += count.toLong()
        count = read(buffer)
    }
    return total
}

fun Reader.readText(): String {
    val sw = StringWriter()
    copy(sw)
    return sw.toString()
}
