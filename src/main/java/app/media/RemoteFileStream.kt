package app.media

import android.webkit.MimeTypeMap
import app.webdav.WebDavClient
import model.WebDavFile
import org.apache.commons.httpclient.Header
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtil
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

class RemoteFileStream(
    private val api: WebDavClient,
    private val file: WebDavFile
) {
    private var stream: InputStream? = null
    private var position: Long = 0
    private var bufferSize = 16384
    private var size: Long
    private var extension: String
    private var url: String

    init {
        size = file.getSize()
        extension = file.getName().let { MimeTypeMap.getFileExtensionFromUrl(it) }
        url = file.getName()
    }

    fun closeStream() {
        try {
            stream?.close()
        } catch (e: IOException) {
            LogUtil.error(e)
        } finally {
            stream = null
        }
    }

    fun getExtension(): String = extension

    fun getSize(): Long = size

    fun setPosition(newPosition: Long): Long {
        this.position = newPosition
        return position
    }

    @Throws(IOException::class)
    fun open() {
        // Whatever stream any instance last registered is closed first, so at most one shared
        // remote stream stays open at a time.
        try {
            getSharedStream()?.close()
        } catch (e: Exception) {
            LogUtil.error(e)
        } finally {
            setSharedStream(null)
        }
        try {
            if (position > 0) {
                val headers: MutableList<Header> = mutableListOf()
                stream = api.openResumableStream(file.getPath(), position, headers)
                // When the server reports the requested offset, the stream already starts there
                var bytesSkipped = false
                // Takes the first run of digits in the Accept-Ranges value, e.g. "x 4096 y" gives
                // 4096. If it equals position, the stream is treated as already starting at the
                // offset and nothing is skipped.
                if (headers.size > 0) {
                    headers.find { "Accept-Ranges" == it?.name }?.apply {
                        if (StringUtil.isNotEmpty(value)) {
                            val sb = StringBuilder()
                            for (i in value.indices) {
                                val c = value[i]
                                if (c in '0'..'9') {
                                    sb.append(c)
                                } else if (sb.isNotEmpty()) {
                                    break
                                }
                            }
                            if (sb.isNotEmpty()) {
                                try {
                                    if (sb.toString().toLong() == position) {
                                        bytesSkipped = true
                                    }
                                } catch (e: NumberFormatException) {
                                    LogUtil.error(e)
                                }
                            }
                        }
                    }
                }
                // Otherwise the stream starts at byte 0 and position bytes are discarded here. A
                // stream shorter than that ends in EOFException.
                if (!bytesSkipped) skipFully(stream, position)
            } else {
                stream = api.openResumableStream(file.getPath(), position, null)
            }
            setSharedStream(stream)
        } catch (e: Exception) {
            throw IOException(e)
        }
    }

    @Throws(IOException::class)
    fun read(buff: ByteArray): Int = read(buff, 0, buff.size)

    @Throws(IOException::class)
    fun read(buffer: ByteArray?, offset: Int, length: Int): Int {
        // With no open stream or a null buffer, 0 is returned and nothing is read.
        val readed = if (stream != null && buffer != null) {
            stream?.read(buffer, offset, length) ?: 0
        } else 0

        // position tracks bytes handed out, so a later open() resumes from here.
        position += readed.toLong()

        return readed
    }

    fun resetPosition() {
        position = 0
    }

    // Skips exactly n bytes, reading single bytes when skip() makes no progress
    @Throws(IOException::class)
    private fun skipFully(stream: InputStream?, n: Long) {
        var skipped = n
        if (stream == null) return
        // skip() may return fewer bytes than asked. The loop runs until the whole count is
        // consumed or the stream ends.
        while (skipped > 0) {
            var s: Long = 0
            if (stream.skip(skipped).also { s = it } == 0L) {
                if (stream.read() == -1) {
                    throw EOFException()
                } else {
                    skipped--
                }
            } else {
                skipped -= s
            }
        }
    }

    companion object {
        private var sharedStream: InputStream? = null

        fun getSharedStream(): InputStream? = sharedStream

        fun setSharedStream(stream: InputStream?) {
            sharedStream = stream
        }

        /**
         * Closes and clears the stream shared by all instances. Close errors are only logged.
         */
        fun release() {
            try {
                getSharedStream()?.close()
            } catch (e: Exception) {
                LogUtil.error(e)
            } finally {
                setSharedStream(null)
            }
        }
    }
}
