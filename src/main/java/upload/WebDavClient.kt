/*
 * Implements a WebDAV client over Apache HttpClient and Jackrabbit's WebDAV methods, covering
 * listing, upload, download, move, folder creation and recursive delete. connect must run first:
 * it builds the pooled HttpClient, stores baseUrl and credentials, and checks the server with a
 * PROPFIND. Every request URL is baseUrl plus a path run through encodePath. The listing methods
 * strip a rootPath learned from an earlier listing of "/" off each returned href. The recursive
 * download, upload and delete walks share AtomicBoolean cancel flags, single-element counter
 * arrays and two lazily allocated 64 KiB buffers.
 */
package upload

import android.text.TextUtils
import android.widget.Toast
import model.WebDavFile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.commons.httpclient.Credentials
import org.apache.commons.httpclient.Header
import org.apache.commons.httpclient.HttpClient
import org.apache.commons.httpclient.HttpStatus
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager
import org.apache.commons.httpclient.UsernamePasswordCredentials
import org.apache.commons.httpclient.auth.AuthScope
import org.apache.commons.httpclient.methods.GetMethod
import org.apache.commons.httpclient.params.HttpConnectionManagerParams
import org.apache.jackrabbit.webdav.DavConstants
import org.apache.jackrabbit.webdav.DavException
import org.apache.jackrabbit.webdav.DavServletResponse
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod
import org.apache.jackrabbit.webdav.client.methods.MkColMethod
import org.apache.jackrabbit.webdav.client.methods.MoveMethod
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod
import org.apache.jackrabbit.webdav.client.methods.PutMethod
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.util.FileMgr
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ToastUtil
import org.lorvalio.data.InAppAuthException
import org.nornevio.dialog.FtpDeleteProgressDialog

/**
 * WebDAV API for top level class
 */
class WebDavClient {

    /**
     * Stays null until connect runs, so each client?.executeMethod call before that silently does
     * nothing.
     */
    private var client: HttpClient? = null
    /**
     * Set only when connect receives an id that StringUtils.isNotNull accepts; it is offered for
     * any host and realm.
     */
    private var credentials: Credentials? = null
    /**
     * Server URL exactly as passed to connect; each request appends an encoded path to it with no
     * slash handling in between.
     */
    private var baseUrl: String? = null
    /**
     * Server-side path of the WebDAV root, such as "/dav/", taken from a listing of "/" and cut
     * off the front of every href the listings return.
     */
    private var rootPath: String? = null
    /**
     * Set to false at the start of connect and to true only after the test PROPFIND has been read.
     */
    private var connected = false
    /**
     * Download copy buffer, allocated on first use and reused by every later download on this
     * instance.
     */
    private var copyBuffer: ByteArray? = null
    /**
     * Upload buffer handed to each InputStreamRequestEntity, likewise allocated once and reused.
     */
    private var uploadBuffer: ByteArray? = null
    /**
     * 64 * 1024 = 65536 bytes for both buffers.
     */
    private val bufferSize = 64 * 1024

    companion object {
        init {
            try {
                // Runs once when the class is initialized and points commons-logging at its no-op
                // logger, silencing the HttpClient and Jackrabbit logs; a failure is only logged.
                System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog")
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * HTTP request url encoding procedure
     * @param path : absolute path
     * @return properly encoded http (request) url path. for example
     * "/web/dav/path%20%20to%20/%EA%B0%80%EB%82%98%EB%8B%A41.txt"
     */
    private fun encodePath(path: String): String {
        // Both "/" and "" map to the root "/"; encodePath never returns an empty string.
        if (path == "/" || path.isEmpty()) {
            return "/"
        }
        // Empty segments from doubled or leading slashes are skipped below, and the trailing
        // empties are dropped here, so a trailing slash is always lost.
        val items = path.split("/".toRegex(), 0)
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val sb = StringBuilder()
        // Keeps a leading slash. Example: "/a b/c+d/" gives "/a%20b/c%2Bd", while "x/y" gives
        // "x/y" with no leading slash.
        if (path.startsWith("/")) {
            sb.append("/")
        }
        var b = true
        for (i in items.indices) {
            if (items[i].isNotEmpty()) {
                if (b == false) {
                    sb.append("/")
                }
                try {
                    val encodedName = URLEncoder.encode(items[i], "UTF-8")
                    // URLEncoder writes a space as "+" (form encoding), so "+" is swapped for
                    // "%20"; a literal "+" in a name was already encoded as "%2B" and is not
                    // affected.
                    sb.append(encodedName.replace("+", "%20"))
                } catch (e: UnsupportedEncodingException) {
                    // UTF-8 is always supported, but if the charset is refused the raw segment is
                    // appended unencoded.
                    sb.append(items[i])
                }

                b = false
            }
        }
        return sb.toString()
    }

    /**
     * open stream
     * @param path
     * @param method
     * @return
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun openStream(path: String, method: Array<GetMethod?>): InputStream? {
        // Issues a plain GET; on success the caller owns the method stored in method[0] and must
        // release its connection after reading the stream.
        val encodePath = encodePath(path)
        val getMethod = GetMethod(baseUrl + encodePath)
        client?.executeMethod(getMethod)
        // Any status other than 200 or 201 releases the connection and returns null, and
        // downloadFiles then skips that file without an error.
        if (getMethod.statusCode != HttpStatus.SC_OK && getMethod.statusCode != HttpStatus.SC_CREATED) {
            getMethod.releaseConnection()
            return null
        }
        method[0] = getMethod
        return getMethod.responseBodyAsStream
    }

    /**
     * progress listener for download
     */
    interface DownloadProgressListener {
        /**
         * offset is the byte count copied so far for this file, and currentIndex and totalCount
         * come from the shared counters in downloadFiles.
         */
        fun onProgress(fileName: String?, offset: Long, fileSize: Long, currentIndex: Int, totalCount: Int)
        fun onFileStart(currentIndex: Int, fileSize: Long, fileName: String?)
    }

    /**
     * progress listener for upload
     */
    interface UploadProgressListener {
        /**
         * In uploadFiles, indexes start at 0, and folders are reported with transferred and total
         * both 0.
         */
        fun onProgress(fileName: String, transferred: Long, total: Long, currentIndex: Int, totalCount: Int)
        /**
         * size is the local file length, or 0 for a folder.
         */
        fun onFileStart(currentIndex: Int, totalCount: Int, size: Long, fileName: String?)
    }

    /**
     * file upload and subfolder
     * @param targetFile
     * @param targetDir
     * @param filename
     * @param method
     * @param cancel   : cancel signal
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun uploadFile(
        targetFile: File, targetDir: String, filename: String,
        method: Array<PutMethod?>, cancel: AtomicBoolean, listener: InputStreamRequestEntity.ProgressListener?
    ): Boolean {
        // Strips one trailing slash so the joined path has a single separator: "/up/" and "a.txt"
        // give "/up/a.txt".
        var tDir = targetDir
        if (tDir.endsWith("/")) {
            tDir = tDir.substring(0, tDir.length - 1)
        }
        val pathName = tDir + "/" + filename
        val encodePathName = encodePath(pathName)
        val putMethod = PutMethod(baseUrl + encodePathName)
        // The PUT is published in method[0] before it runs so that the progress callback can abort
        // it when the user cancels.
        val bRet = try {
            method[0] = putMethod
            // The buffer is shared between uploads on this instance rather than allocated for each
            // file.
            if (uploadBuffer == null) {
                uploadBuffer = ByteArray(bufferSize)
            }
            val entity = InputStreamRequestEntity(targetFile, uploadBuffer!!, cancel)
            entity.setProgressListener(listener)
            putMethod.requestEntity = entity
            client?.executeMethod(putMethod)
            // Returns Jackrabbit's success check on the PUT status; a failing status returns
            // false, while a transport error or abort throws.
            putMethod.succeeded()
        } catch (e: Throwable) {
            // Releases the connection on any failure and rethrows, so an aborted upload surfaces
            // as an exception to uploadFiles.
            putMethod.releaseConnection()
            throw e
        }
        putMethod.releaseConnection()
        return bRet
    }

    /**
     * single file delete
     *
     * @param file     : target file
     * @param errMsg   : delete error list
     * @param cancel   : user cancel
     * @return true : success / false : fail
     */
    @Throws(IOException::class)
    private fun deleteFile(
        file: WebDavFile, errMsg: StringBuilder,
        dialog: FtpDeleteProgressDialog?, cancel: AtomicBoolean
    ): Boolean {
        // A cancel set before the request leaves the item in place and returns false, which also
        // stops deleteRecursively.
        if (cancel.get()) {
            LogUtil.d("WebDav", "Delete cancelled by user: ${file.path}")
            return false
        }
        var method: DeleteMethod? = null
        try {
            val filename = file.path
            val encodePath = encodePath(filename)
            val pathName = baseUrl + encodePath
            LogUtil.d("WebDav", "Deleting: $filename")
            method = DeleteMethod(pathName)
            val startTime = System.currentTimeMillis()
            client?.executeMethod(method)
            val elapsed = System.currentTimeMillis() - startTime
            // A 207 multistatus reply is a failure when it carries at least one response, and the
            // description of the first one is appended to errMsg. A 207 with no responses falls
            // through and counts as success.
            if (method.statusCode == DavServletResponse.SC_MULTI_STATUS) {
                val responses = method.responseBodyAsMultiStatus.responses
                if (responses != null && responses.size > 0) {
                    val response = responses[0]
                    if (response != null) {
                        val msg = response.responseDescription
                        errMsg.append(msg)
                        LogUtil.e("WebDav", "Delete failed (MULTI_STATUS): $filename - $msg")
                        return false
                    }
                }
            } else if (method.statusCode >= 400) {
                // Any other 4xx or 5xx status is a failure described by its status text; all
                // remaining statuses count as deleted.
                val msg = method.statusText
                errMsg.append(msg)
                LogUtil.e("WebDav", "Delete failed (${method.statusCode}): $filename - $msg")
                return false
            }
            LogUtil.d("WebDav", "Delete success: $filename (${elapsed}ms)")
            // The progress dialog is updated only after a successful delete.
            dialog?.setCurrentFile(filename)
            return true
        } catch (e: Exception) {
            LogUtil.e("WebDav", "Delete exception: ${file.path}", e)
            throw e
        } finally {
            // Releases the connection on success, on failure and on exception alike; exceptions
            // are logged and rethrown, not turned into false.
            method?.releaseConnection()
        }
    }

    /**
     * connect to WebDav Server
     * @param webDavServerPath
     * @param id
     * @param pw
     * @return
     * @throws InAppAuthException
     */
    fun connect(webDavServerPath: String?, id: String?, pw: String?): Boolean {
        // Null server path, id or password become empty strings, and an empty id means no
        // credentials are set.
        var webDavServerPath = webDavServerPath
        if (webDavServerPath == null) {
            webDavServerPath = ""
        }
        var id = id
        if (id == null) {
            id = ""
        }
        var pw = pw
        if (pw == null) {
            pw = ""
        }
        // Reset first, so a failed reconnect leaves the client marked as not connected.
        connected = false

        val httpConParams = HttpConnectionManagerParams()
        httpConParams.maxTotalConnections = 32
        // Each connect shuts down and replaces any earlier client and connection manager, pooling
        // at most 32 connections.
        (client?.httpConnectionManager as? MultiThreadedHttpConnectionManager)?.shutdown()
        val mgr = MultiThreadedHttpConnectionManager()
        mgr.setParams(httpConParams)
        // baseUrl is stored unchanged; path and trailing-slash handling happen later in encodePath
        // and the listing methods.
        client = HttpClient(mgr)
        baseUrl = webDavServerPath

        if (StringUtils.isNotNull(id)) {
            credentials = UsernamePasswordCredentials(id, pw)
            client?.state?.setCredentials(AuthScope.ANY, credentials)
        }

        try {
            // A depth-0 PROPFIND on the base URL asks only about the collection itself, which is
            // enough to test the address and credentials.
            val method = PropFindMethod(baseUrl, DavConstants.PROPFIND_BY_PROPERTY, null, DavConstants.DEPTH_0)
            try {
                client?.executeMethod(method)
                // The parsed body is discarded; the call exists so that an unreadable or
                // non-multistatus reply throws here.
                method.responseBodyAsMultiStatus
            } finally {
                method.releaseConnection()
            }
            // Reached only when the request and parsing succeed, so connect either returns true or
            // throws and never returns false.
            connected = true
            return true
        } catch (e: UnknownHostException) {
            LogUtil.e(e)
            // All failures, including unknown host, DAV errors and any other exception, become
            // InAppAuthException carrying the original message, or an empty one.
            throw InAppAuthException(e.message ?: "")
        } catch (e: DavException) {
            LogUtil.e(e)
            throw InAppAuthException(e.message ?: "")
        } catch (e: Exception) {
            LogUtil.e(e)
            throw InAppAuthException(e.message ?: "")
        }
    }

    /**
     * create subdirectory
     * @param baseDirectory
     * @param newDirectoryName
     * @return
     * @throws IOException
     */
    @Throws(IOException::class)
    fun createDirectory(baseDirectory: String, newDirectoryName: String): String {
        var baseDirectory = baseDirectory
        // Example: "/docs/" and "new" give "/docs/new", which is returned without encoding.
        if (baseDirectory.endsWith("/")) {
            baseDirectory = baseDirectory.substring(0, baseDirectory.length - 1)
        }
        val pathName = baseDirectory + "/" + newDirectoryName
        val encodePath = encodePath(pathName)
        val method = MkColMethod(baseUrl + encodePath)
        // A failed MKCOL throws IOException, and the returned path is the unencoded one.
        client?.executeMethod(method)
        // The status line is kept by the method after release, so succeeded() can still be checked
        // afterwards.
        method.releaseConnection()
        if (!method.succeeded()) {
            throw IOException("MKCOL failed: " + method.statusLine)
        }
        return pathName
    }

    /**
     * recursive delete (deep dive)
     * @param file
     * @param errorMsg
     * @param dialog
     * @param userCancelled
     * @return
     * @throws IOException
     */
    @Throws(IOException::class)
    fun deleteRecursively(
        file: WebDavFile, errorMsg: StringBuilder,
        dialog: FtpDeleteProgressDialog?, userCancelled: AtomicBoolean
    ): Boolean {
        // Checked on every call, so a cancel stops the walk before the next item is listed or
        // deleted.
        if (userCancelled.get()) {
            return false
        }
        if (file.isDirectory) {
            // With dotdot false, listDirectory rethrows its errors, so a folder that cannot be
            // listed aborts the delete instead of looking empty.
            val files = listDirectory(file.path, false /* dotdot folder skip */);
            for (hash in files) {
                if (hash.path.length < file.path.length) {
                    LogUtil.d("WebDav", "자식 패스가 아닌것 같다. 체크 필요")
                }
                // Children go first and the folder itself last, so each collection is already
                // empty when its DELETE is sent; the first failed child stops the whole walk with
                // false.
                if (!deleteRecursively(hash, errorMsg, dialog, userCancelled)) {
                    return false
                }
            }
        }
        // Files, and folders whose children are all gone, are deleted through deleteFile, which
        // also checks the cancel flag.
        return deleteFile(file, errorMsg, dialog, userCancelled)
    }

    private fun isInsideFolder(folder: File, child: File): Boolean {
        // Canonical paths resolve "." and ".." segments and links, so a remote name such as "../x"
        // resolves outside the folder.
        val basePath = folder.canonicalPath
        val childPath = child.canonicalPath
        // The separator is appended so that "/a/bc" does not count as inside "/a/b".
        return childPath.startsWith(if (basePath.endsWith(File.separator)) basePath else basePath + File.separator)
    }

    private fun showTargetFolderError(targetFolder: File) {
        // Shows a short toast with the folder's name; downloadFiles posts this to the app's main
        // handler.
        ToastUtil.show(ImageViewerApp.appContext, ImageViewerApp.getInstance().getString(R.string.ftp_failed_create_folder, targetFolder.getName()), Toast.LENGTH_SHORT)
    }

    private fun showFolderError(targetLocalFolder: File) {
        ToastUtil.show(ImageViewerApp.appContext, ImageViewerApp.getInstance().getString(R.string.ftp_failed_create_folder, targetLocalFolder.getName()), Toast.LENGTH_SHORT)
    }

    /**
     * download with subfolder
     * @param downloadFiles
     * @param targetFile
     * @param currentFileIndex
     * @param totalFileCount
     * @param userCancelled
     * @param listener
     * @throws IOException
     */
    @Throws(IOException::class)
    fun downloadFiles(
        downloadFiles: Array<out WebDavFile?>, targetFile: File, currentFileIndex: IntArray, totalFileCount: IntArray,
        userCancelled: AtomicBoolean, listener: DownloadProgressListener?
    ) {
        // Both counters are single-element arrays shared by every recursive call, so indexes and
        // totals keep growing across subfolders.
        if (userCancelled.get()) {
            return
        }

        // target folder create
        if (!targetFile.exists()) {
            // A target folder that cannot be created shows a toast and ends this call without an
            // exception.
            if (FileMgr.createFolder(ImageViewerApp.appContext, targetFile.parentFile, targetFile.name) == false) {
                ImageViewerApp.getInstance().mainHandler.post(Runnable { this@WebDavClient.showTargetFolderError(targetFile) })
                return
            }
        }

        // everything within target folder download
        for (curFile in downloadFiles) {
            if (userCancelled.get()) {
                return
            }
            if (curFile == null) {
                continue
            }
            if (listener != null) {
                // The index advances only when a listener exists, for folders as well as files.
                currentFileIndex[0]++
                // file start
                listener.onFileStart(currentFileIndex[0], curFile.size, curFile.name)
            }

            // if folder go deeper dive
            if (curFile.isDirectory) {
                val nextSubFolder = File(targetFile, curFile.name)
                // Remote names are joined onto the local folder, so any entry that resolves
                // outside it is logged and skipped.
                if (!isInsideFolder(targetFile, nextSubFolder)) {
                    LogUtil.e("WebDav", "Skipping entry outside target folder: ${curFile.name}")
                    continue
                }
                if (!nextSubFolder.exists()) {
                    if (FileMgr.createFolder(ImageViewerApp.appContext, nextSubFolder.parentFile, nextSubFolder.name) == false) {
                        ImageViewerApp.getInstance().mainHandler.post(Runnable { this@WebDavClient.showFolderError(nextSubFolder) })
                        return
                    }
                }

                // A listing error throws here because dotdot is false, which ends the whole
                // download rather than skipping the folder.
                val inner = listDirectory(curFile.path, false)
                if (inner.size > 0) {
                    var i = 0
                    while (i < inner.size) {
                        val fileHash = inner[i]
                        if (fileHash.name == "." || fileHash.name == "..") {
                            // removeAt(i--) together with the i++ below keeps i on the same slot,
                            // so the element that shifted into it is checked next.
                            inner.removeAt(i--)
                        }
                        i++
                    }
                    if (inner.size > 0) {
                        // append totalFileCount
                        totalFileCount[0] += inner.size
                        // The total grows by the number of entries in each folder as it is
                        // entered, so totalFileCount[0] reaches its final value only when the walk
                        // ends.
                        this.downloadFiles(inner.toTypedArray(), nextSubFolder, currentFileIndex, totalFileCount, userCancelled, listener)
                    }
                }
            } else {
                val f = File(targetFile, curFile.name)
                if (!isInsideFolder(targetFile, f)) {
                    LogUtil.e("WebDav", "Skipping entry outside target folder: ${curFile.name}")
                    continue
                }
                // Single-slot holder that openStream fills with the GET so it can be aborted and
                // released here.
                val method = arrayOfNulls<GetMethod>(1)
                val inStream = openStream(curFile.path, method)
                // A null stream means a non-200/201 reply, and that file is skipped without an
                // error or progress event.
                if (inStream != null && method[0] != null) {
                    var out: OutputStream? = null
                    try {
                        out = FileMgr.getOutputStreamForFileCopy(ImageViewerApp.getInstance(), f)
                        // pre-allocate download buffer in class if null
                        if (copyBuffer == null) {
                            copyBuffer = ByteArray(bufferSize)
                        }
                        var total = 0L
                        var count: Int
                        // Copies in chunks of up to 64 KiB; onProgress gets the running total, for
                        // example 65536 then 131072 for a file of 100000 bytes whose size is
                        // reported as 100000.
                        while ((inStream.read(copyBuffer!!).also { count = it }) != -1) {
                            // check if cancelled during download
                            if (userCancelled.get()) {
                                // Aborting drops the connection instead of draining the rest of
                                // the body, and the partly written local file is left in place.
                                method[0]?.abort()
                                break
                            }
                            total += count
                            out.write(copyBuffer!!, 0, count)
                            listener?.onProgress(
                                curFile.name, total, curFile.size,
                                currentFileIndex[0], totalFileCount[0]
                            )
                        }
                    } finally {
                        // Each close runs in its own runCatching so that a failure in one still
                        // lets the stream close and the connection be released.
                        runCatching { out?.close() }.onFailure { LogUtil.e(it) }
                        runCatching { inStream.close() }.onFailure { LogUtil.e(it) }
                        runCatching { method[0]?.releaseConnection() }.onFailure { LogUtil.e(it) }
                    }
                }
            }
        }
    }

    /**
     * list files inside path including dotdot folder
     * @param webDavFile
     * @return
     */
    fun listFiles(webDavFile: WebDavFile): MutableList<WebDavFile> {
        // Lists a folder object's children with a ".." entry added.
        return listChildren(webDavFile)
    }

    /**
     * Inner listFiles Call
     * @param webDavFile
     * @param dotdot
     * @return
     */
    fun listChildren(webDavFile: WebDavFile, dotdot: Boolean = true): MutableList<WebDavFile> {
        // Every failure is logged and swallowed here, so callers get whatever entries were
        // collected, possibly none.
        val files = ArrayList<WebDavFile>()
        try {
            val encodePath = encodePath(webDavFile.path)
            val pathName = baseUrl + encodePath
            val index = pathName.indexOf("/", 8)
            var base: String? = null
            // encodePath drops trailing slashes, so pathName ends with "/" only when the path is
            // "/" or empty; any other path leaves base null.
            if (pathName.endsWith("/")) {
                base = pathName.substring(index)
            }
            // Listing "/" always resets rootPath, and other paths only fill it when it is empty,
            // possibly with null.
            if (webDavFile.path == "/") {
                rootPath = base
            } else if (TextUtils.isEmpty(rootPath)) {
                rootPath = base
            }
            val properties = DavPropertyNameSet()
            // A depth-1 PROPFIND returns the folder itself plus its direct children, each in its
            // own response.
            val method = PropFindMethod(pathName, DavConstants.PROPFIND_ALL_PROP_INCLUDE, properties, DavConstants.DEPTH_1)
            try {
            client?.executeMethod(method)
            val responses = method.responseBodyAsMultiStatus.responses
            for (response in responses) {
                val href = response.href
                // Hrefs are percent-encoded, so they are decoded before being compared with base
                // and rootPath; an href that fails to decode is skipped.
                val hrefName = try {
                    URLDecoder.decode(href, "UTF-8")
                } catch (e: Exception) {
                    continue
                }
                // Drops the entry for the listed folder itself, which can only match when base was
                // set.
                if (hrefName == base) {
                    continue
                }

                // With no rootPath, every entry is skipped and the result holds at most the ".."
                // entry.
                val pp = rootPath ?: continue
                val sub = hrefName.substring(pp.length)
                // Example: rootPath "/dav/" and href "/dav/docs/" give sub "docs/", path "/docs/"
                // and name "docs".
                var prefixedPath = if (!sub.startsWith("/")) "/$sub" else sub

                // regex {/ ~ /}xxx.xxx
                var name = sub
                // The trailing slash of a collection href is dropped first, so the name is the
                // last segment of either a folder or a file.
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length - 1)
                }
                var nameIndex = name.lastIndexOf("/")
                if (nameIndex != -1) {
                    name = name.substring(nameIndex + 1)
                }
                // An entry whose path equals the requested path is left out, which catches the
                // folder itself when base could not.
                if (prefixedPath.isNotEmpty() == true && prefixedPath != webDavFile.path) {
                    files.add(WebDavFile(response, name, prefixedPath, webDavFile.path))
                }
            }
            // The ".." entry is built from directoryPath rather than from the listed path.
            if (dotdot && StringUtils.isNotNull(webDavFile.directoryPath)) {
                val path: String = webDavFile.directoryPath
                var parentDir = ""
                // Scans back from the second-to-last character to skip a trailing slash: "/a/b/"
                // gives parentDir "/a/". With no slash found, parentDir stays "" and the entry is
                // still added.
                for (i in path.length - 2 downTo -1 + 1) {
                    if (path[i] == '/') {
                        parentDir = path.substring(0, i + 1)
                        break
                    }
                }
                files.add(WebDavFile("..", path, parentDir, true))
            }
            } finally {
                method.releaseConnection()
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }
        return files
    }

    /**
     * list files inside path including dotdot folder
     * @param fullPath
     * @return
     */
    fun listPath(fullPath: String): MutableList<WebDavFile> {
        // Lists a folder by its path, with a ".." entry added.
        return listDirectory(fullPath)
    }

    /**
     * Inner listFiles Call
     * @param fullPath  : fullPath
     * @param dotdot : include dotdot
     * @return
     */
    fun listDirectory(fullPath: String, dotdot: Boolean = true): MutableList<WebDavFile> {
        // Works like listChildren but takes a plain path, and rethrows errors when dotdot is
        // false.
        val files = ArrayList<WebDavFile>()
        try {
            val encodePath = encodePath(fullPath)
            val pathName = baseUrl + encodePath
            val index = pathName.indexOf("/", 8)
            var base: String? = null
            if (pathName.endsWith("/")) {
                base = pathName.substring(index)
            }
            // Same rootPath rule as in listChildren: "/" resets it, and other paths only fill it
            // when it is empty.
            if (fullPath == "/") {
                rootPath = base
            } else if (TextUtils.isEmpty(rootPath)) {
                rootPath = base
            }
            val properties = DavPropertyNameSet()
            val method = PropFindMethod(pathName, DavConstants.PROPFIND_ALL_PROP_INCLUDE, properties, DavConstants.DEPTH_1)
            try {
            client?.executeMethod(method)
            val responses = method.responseBodyAsMultiStatus.responses
            for (response in responses) {
                val href = response.href
                val hrefName = try {
                    URLDecoder.decode(href, "UTF-8")
                } catch (e: Exception) {
                    continue
                }
                if (hrefName == base) {
                    continue
                }
                // Without a rootPath, hrefs cannot be made relative, so the listing ends early and
                // returns what has been collected so far.
                val prefix = rootPath ?: run {
                    LogUtil.e("WebDav", "mRootBaseUri is null")
                    return files
                }

                // Example: rootPath "/dav/" and href "/dav/docs/a.txt" give sub "docs/a.txt",
                // prefixedPath "/docs/a.txt" and Name "a.txt". An href shorter than rootPath makes
                // substring throw, and the catch below handles it like any other failure.
                val sub = hrefName.substring(prefix.length)
                var prefixedPath = if (!sub.startsWith("/")) "/$sub" else sub

                // regex {/ ~ /}xxx.xxx
                var Name = sub
                if (Name.endsWith("/")) {
                    Name = Name.substring(0, Name.length - 1)
                }
                val nameIndex = Name.lastIndexOf("/")
                if (nameIndex != -1) {
                    Name = Name.substring(nameIndex + 1)
                }

                // Compares against the unencoded request path, so the folder's own entry is
                // dropped even when base was null.
                if (prefixedPath.isNotEmpty() == true && prefixedPath != fullPath) {
                    files.add(WebDavFile(response, Name, prefixedPath, fullPath))
                }
            }
            } finally {
                method.releaseConnection()
            }
            if (dotdot) {
                // Starts at length-2 to skip a trailing slash. As in listChildren, ".." holds this
                // folder and its parent, which a tap on it lists: "/a/b/c" gives parent "/a/b/",
                // "/a" gives "/", and "/" adds no ".." entry.
                for (i in fullPath.length - 2 downTo -1 + 1) {
                    if (fullPath[i] == '/') {
                        val directory = fullPath.substring(0, i + 1)
                        if (StringUtils.isNotNull(directory)) {
                            files.add(WebDavFile("..", fullPath, directory, true))
                        }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
            // The download and delete walks (no "..") must not take a folder that could not be
            // read for an empty one; the browse screen's listings still get what was read.
            if (!dotdot) throw e
        }
        return files
    }

    /**
     * download stream
     * @param filePath
     * @param rangeCurrentOffset
     * @param requestHeaders : return
     * @throws IOException
     */
    @Throws(IOException::class)
    fun openDownloadStream(filePath: String, rangeCurrentOffset: Long, requestHeaders: ArrayList<Header>?): InputStream? {
        // Unlike openStream, this also accepts 206 and supports resuming, and the caller must
        // close the stream, which leaves its connection unreleased here.
        val encodePath = encodePath(filePath)
        val getMethod = GetMethod(baseUrl + encodePath)

        // byte(range) offset (resume)
        if (rangeCurrentOffset > 0) {
            // Requests the bytes from rangeCurrentOffset to the end, so 1000 asks for
            // "bytes=1000-". An offset of 0 or less sends no range.
            getMethod.setRequestHeader(Header("Range", "bytes=" + rangeCurrentOffset + "-"))
            getMethod.setRequestHeader(Header("Accept-Ranges", "bytes=" + rangeCurrentOffset + "-"))
        }
        client?.executeMethod(getMethod)

        // GET or PUT status code
        if (getMethod.statusCode != HttpStatus.SC_OK
            && getMethod.statusCode != HttpStatus.SC_CREATED
            && getMethod.statusCode != HttpStatus.SC_PARTIAL_CONTENT
        ) {
            // Only 200, 201 and 206 are accepted; a 200 reply to a range request carries the body
            // from byte 0.
            getMethod.releaseConnection()
            return null
        }
        // Copies the headers that were sent with the GET, including any range header, into the
        // caller's list.
        if (requestHeaders != null) {
            val tempHeaders = getMethod.requestHeaders
            if (tempHeaders != null && tempHeaders.size > 0) {
                for (i in tempHeaders.indices) {
                    requestHeaders.add(tempHeaders[i])
                }
            }
        }
        return getMethod.responseBodyAsStream
    }

    /**
     * Reflects only the last connect, and no later request updates it.
     */
    fun isConnected(): Boolean {
        return connected
    }

    /**
     * move(rename) file
     * @param srcFile
     * @param s : destination path
     * @return
     * @throws IOException
     */
    @Throws(IOException::class)
    fun moveFile(srcFile: WebDavFile, s: String): Boolean {
        // Both source and destination are encoded paths on the same baseUrl, and the true argument
        // allows an existing destination to be overwritten.
        val moveMethod = MoveMethod(baseUrl + encodePath(srcFile.path),
            baseUrl + encodePath(s), true)
        client?.executeMethod(moveMethod)
        // The result is read before the connection is released, and a rejected MOVE returns false
        // without throwing.
        val moved = moveMethod.succeeded()
        moveMethod.releaseConnection()
        return moved
    }

    /**
     * upload with subfolder
     * @param files
     * @param totalFileCount
     * @param destination
     * @param userCancelled
     * @param listener
     * @throws IOException
     */
    @Throws(IOException::class)
    fun uploadFiles(
        files: Array<File>, totalFileCount: Int, destination: String,
        userCancelled: AtomicBoolean, listener: UploadProgressListener?
    ) {
        // A cancel is checked before the walk, before each folder and file, and after each
        // top-level item.
        if (userCancelled.get()) {
            return
        }
        var dir = destination
        if (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length - 1)
        }
        // Starts at -1 so the first onFileStart reports index 0, and totalFileCount is whatever
        // the caller passes.
        var currentIndex = -1
        for (topFile in files) {
            // top file not exists
            if (!topFile.exists()) {
                continue
            }

            // folder or file, first folder creat first
            if (topFile.isDirectory()) {
                // Paths are made relative to the parent of the top folder, so the top folder's own
                // name is recreated under the destination.
                val basePath = topFile.parentFile.absolutePath
                val stack = LinkedList<File>()
                stack.add(topFile)
                // The LinkedList is used as a FIFO queue, so folders are visited breadth first and
                // each folder's MKCOL runs before anything inside it is uploaded.
                while (stack.isNotEmpty()) {
                    if (userCancelled.get()) {
                        return
                    }
                    // Each dequeued folder is announced with size 0.
                    val curFile: File = stack.poll() ?: continue
                    // file start event (0:TOTAL)
                    if (listener != null) {
                        currentIndex++
                        listener.onFileStart(currentIndex, totalFileCount, 0, curFile.getName())
                    }

                    // rawUriString like [/test/show/111/a.txt]
                    var rawUriString = curFile.parentFile.absolutePath
                    // Example: top "/sdcard/pics" and folder "/sdcard/pics/trip" give rawUriString
                    // "pics", then "/pics" without its leading slash, and a destination of
                    // dir/pics/trip.
                    rawUriString = rawUriString.substring(basePath.length)
                    // excluding first '/' replace
                    if (rawUriString.startsWith("/")) {
                        rawUriString = rawUriString.substring(1)
                    }
                    // The top folder itself has an empty relative part and maps to dir plus its
                    // name.
                    val newPathName = encodePath(if (StringUtils.isNotNull(rawUriString)) dir + "/" + rawUriString + "/" + curFile.getName() else dir + "/" + curFile.getName())

                    // folder create
                    run {
                        // The MKCOL status is not checked, so a folder that already exists or is
                        // refused does not stop the upload, and its files are still sent.
                        val mkCol = MkColMethod(baseUrl + newPathName)
                        try {
                            client?.executeMethod(mkCol)
                        } finally {
                            mkCol.releaseConnection()
                        }
                    }
                    // folder create event (0:TOTAL)
                    listener?.onProgress(curFile.getName(), 0, 0, currentIndex, totalFileCount)

                    // depth uri
                    val subFiles = curFile.listFiles()
                    // listFiles returns null for an unreadable folder, which is then treated as
                    // empty.
                    if (subFiles != null) {
                        for (temp in subFiles) {
                            if (userCancelled.get()) {
                                return
                            }
                            if (temp.isDirectory()) {
                                // Subfolders are queued for later, while files in this folder are
                                // uploaded right away.
                                stack.add(temp)
                            } else if (temp.isFile()) {
                                // file start event
                                if (listener != null) {
                                    currentIndex++
                                    listener.onFileStart(currentIndex, totalFileCount, temp.length(), temp.getName())
                                }
                                // file upload event
                                var uri = temp.parentFile.absolutePath
                                // Example: "/sdcard/pics/trip/a.jpg" with basePath "/sdcard" gives
                                // uri "pics/trip" and a target of dir/pics/trip/a.jpg.
                                uri = uri.substring(basePath.length)
                                // excluding first '/' replace
                                if (uri.startsWith("/")) {
                                    uri = uri.substring(1)
                                }
                                // A file directly in the top folder's parent would have an empty
                                // uri and go straight into dir.
                                var up: String? = if (StringUtils.isNotNull(uri)) dir + "/" + uri else dir
                                val method = arrayOfNulls<PutMethod>(1)
                                // upload single file
                                val idx = currentIndex
                                // A rejected PUT stops the upload with an IOException unless the user cancelled.
                                val uploaded = uploadFile(
                                    temp, up!!, temp.getName(), method, userCancelled
                                ) { transferred, total ->
                                    listener?.onProgress(temp.getName(), transferred, total, idx, totalFileCount)
                                    if (userCancelled.get()) {
                                        try {
                                            method[0]?.abort()
                                        } catch (e: Exception) {
                                            LogUtil.e(e)
                                        }
                                    }
                                }
                                if (!uploaded && !userCancelled.get()) {
                                    throw IOException("Upload failed: " + temp.getName())
                                }
                            }
                        }
                    }
                }
            } else {
                // file start event
                if (listener != null) {
                    currentIndex++
                    listener.onFileStart(currentIndex, totalFileCount, topFile.length(), topFile.getName())
                }
                val newName = dir + "/" + topFile.getName()
                val newPathName = encodePath(newName)
                val method = arrayOfNulls<PutMethod>(1)

                // upload single file
                val idx = currentIndex
                val uploaded = uploadFile(
                    topFile, dir, topFile.getName(), method, userCancelled
                ) { transferred, total ->
                    listener?.onProgress(topFile.getName(), transferred, total, idx, totalFileCount)
                    if (userCancelled.get()) {
                        try {
                            method[0]?.abort()
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }
                    }
                }
                // A false result after a cancel is ignored, and the upload returns at the next
                // cancel check.
                if (!uploaded && !userCancelled.get()) {
                    throw IOException("Upload failed: " + topFile.getName())
                }
            }
            // Ends the upload between top-level items once the user has cancelled.
            if (userCancelled.get()) {
                return
            }
        }
    }
}
