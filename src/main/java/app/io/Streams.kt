package app.io

import java.io.InputStream
import java.io.OutputStream

// Copies all bytes from this stream to [out] and returns the number of bytes copied, using a
// buffer of [bufferSize] bytes. Does not flush and does not close either stream — those remain
// the caller's responsibility.
fun InputStream.copy(out: OutputStream, bufferSize: Int = 8192): Long {
    val buffer = ByteArray(bufferSize)
    var total = 0L
    // read returns -1 at end of stream; a zero-length read writes nothing and the loop continues.
    var count = read(buffer)
    while (count >= 0) {
        out.write(buffer, 0, count)
        total += count.toLong()
        count = read(buffer)
    }
    return total
}
