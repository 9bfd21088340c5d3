/*
 * Streams one remote WebDAV file over local HTTP, with byte-range requests so players can seek.
 * setSource supplies the client, the preferred file and a fallback list. serve matches the
 * request's last path segment against them and reads the Range header. It wraps the match in a
 * RemoteFileStream positioned at the requested offset and answers 200, 206, 404, 416, or 403 on an
 * IOException. stop releases RemoteFileStream through its companion before the base server stops.
 */
package app.media

import android.os.Environment
import app.webdav.WebDavClient
import model.WebDavFile
import org.test.flashtest.util.LogUtil
import java.io.IOException
import java.io.InputStream
import java.util.Properties
import java.util.regex.Pattern

class MediaStreamServer @Throws(IOException::class) constructor(port: Int) : HttpServer(port, Environment.getExternalStorageDirectory()) {
    /**
     * Set by setSource: api reads the remote data, file is tried first and files is searched by
     * name as a fallback.
     */
    private var api: WebDavClient? = null
    private var file: WebDavFile? = null
    private var files: List<WebDavFile?>? = null

    @Throws(IOException::class)
    constructor() : this(0)

    override fun serve(
        uri: String,
        method: String,
        header: Properties?,
        parms: Properties?,
        files: Properties?
    ): Response {
        var res: Response? = null
        try {
            // "/media/song.mp3" looks for a file named "song.mp3".
            val uriFilename = lastPathSegment(uri)
            var file: WebDavFile? = file?.takeIf { it.getName() == uriFilename }
            if (file == null) {
                // Takes the first non-null listed file whose name matches exactly.
                file = this.files?.firstOrNull { !(it == null || it.getName() != uriFilename) }
            }
            if (file == null) {
                res = Response(
                    "404 Not Found",
                    "text/plain",
                    null as InputStream?
                )
            } else {
                var range: String?
                var offset: Long = 0
                var endAt: Long = -1
                run {
                    range = header?.getProperty("range")
                    // Only ranges with a start before the dash are read; "bytes=-500" has its dash
                    // at index 0, is skipped and leaves offset at 0, so a full response follows.
                    if (range != null && range!!.startsWith("bytes=")) {
                        var dash: Int
                        range = range!!.substring(6)
                        if ((range!!.indexOf('-').also { dash = it }) > 0) {
                            try {
                                offset = range!!.substring(0, dash).toLong()
                                try {
                                    // An open end such as "bytes=100-" fails to parse here, is
                                    // logged, and leaves endAt at -1, which is clamped to the last
                                    // byte later.
                                    endAt = range!!.substring(dash + 1).toLong()
                                } catch (e: NumberFormatException) {
                                    LogUtil.error(e)
                                }
                            } catch (e: NumberFormatException) {
                                LogUtil.error(e)
                            }
                        }
                    }
                }
                LogUtil.debug("Explorer", "Request: $range from: $offset, to: $endAt")
                api?.let {
                    val info = RemoteFileStream(it, file)
                    val fileLen = info.getSize()
                    // An offset of 0, as in "bytes=0-", takes the full 200 path rather than 206.
                    if (range != null && offset > 0) {
                        // For a 1000-byte file, an offset of 1000 or more cannot be served.
                        if (offset >= fileLen) {
                            res = Response(
                                "416 Requested Range Not Satisfiable",
                                "text/plain",
                                null as InputStream?
                            )
                            res?.addHeader("Content-Range", "bytes 0-0/$fileLen")
                        } else {
                            // A missing or too large end is clamped: a 1000-byte file with endAt
                            // 5000 gives 999.
                            if (endAt < 0 || endAt >= fileLen) {
                                endAt = fileLen - 1
                            }
                            // The length runs from offset to endAt inclusive: a 1000-byte file
                            // from offset 100 to the end gives 900.
                            var newLen = endAt - offset + 1
                            // An end before the start, as in "bytes=500-100", gives -399, which is
                            // floored to 0.
                            if (newLen < 0) newLen = 0
                            val dataLen = newLen
                            LogUtil.debug(
                                "Explorer",
                                "start=" + offset + ", endAt=" + endAt + ", newLen=" + newLen
                            )
                            // The stream must start at offset so the body matches the
                            // Content-Range sent below.
                            info.setPosition(offset)
                            LogUtil.debug("Explorer", "Skipped $offset bytes")

                            res = Response(
                                "206 Partial Content",
                                info.getExtension(),
                                info
                            )
                            res?.addHeader("Content-length", "" + dataLen)
                            res?.addHeader("Content-Range", "bytes $offset-$endAt/$fileLen")
                        }
                    } else {
                        // A full response sends the file from its first byte.
                        info.resetPosition()

                        res = Response("200 OK", info.getExtension(), info)
                        res?.addHeader("Content-Length", "" + fileLen)
                    }
                }
            }
        } catch (ioe: IOException) {
            LogUtil.error(ioe)
            // Any IOException while locating, sizing or positioning the stream becomes a 403.
            res = Response("403 Forbidden", "text/plain", null as InputStream?)
        }
        // Added to every response, errors included.
        res?.addHeader("Accept-Ranges", "bytes")
        return res ?: throw Exception("")
    }

    override fun stop() {
        RemoteFileStream.Companion.release()
        super.stop()
    }

    /**
     * Loopback address with the port held by the base server.
     */
    val url get() = "http://127.0.0.1:${port}"

    /**
     * Replaces all three sources together; later requests are matched against them.
     */
    fun setSource(api: WebDavClient?, file: WebDavFile?, files: List<WebDavFile?>?) {
        this.api = api
        this.file = file
        this.files = files
    }

    companion object {
        private val MEDIA_PATTERN = Pattern.compile("^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac|mp4|avi|mpg|mpeg|3gp|3gpp|mkv|flv|rmvb)$")

        // Returns the part after the last '/', or null for inputs shorter than two characters
        fun lastPathSegment(uri: String?): String? {
            if (uri != null && uri.length >= 2) {
                val i = uri.lastIndexOf('/')
                // "/song.mp3" gives "song.mp3", "a/" gives an empty name, and a string with no
                // slash is returned whole.
                return if (i != -1) uri.substring(i + 1) else uri
            }
            return null
        }
    }

}
