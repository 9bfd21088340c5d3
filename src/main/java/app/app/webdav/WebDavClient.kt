/*
 * Wraps a Jackrabbit WebDAV client on Apache HttpClient 3 to list, create, rename, delete, upload
 * and download paths on one server. connect must run first: it builds the shared HttpClient and
 * stores baseUrl and credentials, then checks the server with a PROPFIND. Every later call appends
 * a path from encodePath to baseUrl, sends one method through the client and releases that
 * method's connection. The listing methods share rootPath, which is captured from a listing, and
 * use it to turn each returned href into a server-relative path. Transfers walk local or remote
 * trees, reuse one 64 KiB buffer per direction, report to listener callbacks and poll an
 * AtomicBoolean so they can stop early.
 */
package app.webdav

import android.text.TextUtils
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import model.WebDavFile
import org.apache.commons.httpclient.Credentials
import org.apache.commons.httpclient.Header
import org.apache.commons.httpclient.HttpClient
import org.apache.commons.httpclient.HttpMethod
import org.apache.commons.httpclient.HttpMethodBase
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager
import org.apache.commons.httpclient.UsernamePasswordCredentials
import org.apache.commons.httpclient.auth.AuthScope
import org.apache.commons.httpclient.methods.GetMethod
import org.apache.commons.httpclient.params.HttpConnectionManagerParams
import org.apache.jackrabbit.webdav.DavException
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
import org.lorvalio.dialog.WebDavDeleteProgressDialog

/**
 * WebDAV client wrapper over Apache HttpClient 3.
 */
class WebDavClient {

    /**
     * Null until connect runs. Every call site uses ?., so nothing is sent while it is null.
     */
    private var client: HttpClient? = null
    /**
     * Set only when connect gets a username that passes StringUtils.isNotNull. A later connect
     * without a username keeps the old value here but does not put it on the new client.
     */
    private var credentials: Credentials? = null

    /**
     * Prefix for every request URL. Paths from encodePath start with "/", so a URL is baseUrl
     * followed by that path.
     */
    private var baseUrl: String? = null
    /**
     * Cleared at the start of each connect and set to true only after the server's PROPFIND reply
     * has been parsed.
     */
    private var connected = false
    // Shared buffers to avoid per-file allocation
    private var downloadBuffer: ByteArray? = null
    /**
     * Allocated on first use and then reused for every file in the same direction.
     */
    private var uploadBuffer: ByteArray? = null
    /**
     * 65,536 bytes, used for both the download and upload buffers.
     */
    private val bufferSize = 64 * 1024

    /** Encode path: split by "/", encode each segment, rejoin */
    private fun encodePath(path: String): String {
        // The root and the empty path both map to "/", so the URL for the root ends with a slash.
        if (path == "/" || path.isEmpty()) return "/"
        return buildString {
            // Splitting drops trailing empty pieces. For example, "/a b/c/" becomes ["", "a b",
            // "c"]: the leading empty piece is skipped below and the trailing slash is lost, so
            // the result is "/a%20b/c".
            val segments = Regex("/").split(path, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Only a leading slash is kept. Runs of slashes inside the path collapse because empty
            // segments are skipped.
            if (path.startsWith("/")) append("/")
            var first = true
            for (segment in segments) {
                if (segment.isNotEmpty()) {
                    // The first flag puts a separator between segments but never in front of the
                    // first one, since the leading slash was already added.
                    if (!first) append("/")
                    try {
                        // Each segment is encoded on its own, so the "/" separators stay literal
                        // while characters such as '?', '#' and '%' inside a name are escaped.
                        val encoded = URLEncoder.encode(segment, "UTF-8")
                        // URLEncoder encodes spaces as +, the path needs %20
                        append(encoded.replace("+", "%20"))
                    } catch (e: UnsupportedEncodingException) {
                        // UTF-8 is a charset every JVM must support, so this raw fallback is not
                        // expected to run.
                        append(segment)
                    }
                    first = false
                }
            }
        }
    }

    /** Resolve [name] under [parent], or null if it would land outside [parent] */
    @Throws(IOException::class)
    private fun childOf(parent: File, name: String): File? {
        // Both paths are canonicalised so that "..", "." and symlinks are resolved before they are
        // compared.
        val child = File(parent, name)
        val base = parent.canonicalPath
        // Adding the separator stops a sibling whose name starts with the same text from matching.
        // For example, "/data/dl2/x" does not match the prefix "/data/dl/".
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        // For example, name "../x" under "/data/dl" resolves to "/data/x", which is outside the
        // prefix, so the result is null. Callers skip such entries with ?: continue.
        return if (child.canonicalPath.startsWith(prefix)) child else null
    }

    fun isConnected(): Boolean = connected

    companion object {
        /**
         * Runs once when the class loads and points commons-logging at NoOpLog, which silences
         * HttpClient's internal logging. A failure, such as a refused property write, is only
         * logged.
         */
        init {
            try {
                System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog")
            } catch (e: Exception) { LogUtil.e(e) }
        }

        /**
         * Shows a toast with the name of the folder that could not be created. Callers post it to
         * the main handler because downloads run off the UI thread.
         */
        private fun showCreateFolderError(folder: File) {
            ToastUtil.show(
                ImageViewerApp.appContext,
                ImageViewerApp.getInstance().getString(R.string.ftp_failed_create_folder, folder.name),
                Toast.LENGTH_SHORT,
            )
        }

        /**
         * Shows the same toast as showCreateFolderError. downloadFiles uses it for subfolders
         * inside the recursion.
         */
        private fun showCreateFolderErrorOnUi(folder: File) {
            ToastUtil.show(
                ImageViewerApp.appContext,
                ImageViewerApp.getInstance().getString(R.string.ftp_failed_create_folder, folder.name),
                Toast.LENGTH_SHORT,
            )
        }
    }

    /** Callback for upload progress */
    interface UploadListener {
        /**
         * In uploadFiles, fileNo starts at 0 and counts directories as well as files. fileSize is
         * 0 for a directory.
         */
        fun onFileStart(fileNo: Int, totalFiles: Int, fileSize: Long, fileName: String)
        /**
         * Fired from the upload's transfer listener as bytes are sent. It is also fired once per
         * directory, with both sizes 0, after that directory's MKCOL.
         */
        fun onProgress(fileName: String, uploadedSize: Long, totalSize: Long, fileNo: Int, totalFiles: Int)
    }

    /** Callback for download progress */
    interface DownloadListener {
        /**
         * fileNo is the caller's shared counter after it has been pre-incremented. It is fired for
         * directories as well as files.
         */
        fun onFileStart(fileNo: Int, fileSize: Long, fileName: String)
        /**
         * totalFiles can grow during a download, because each remote folder adds its children to
         * the total when it is expanded.
         */
        fun onProgress(fileName: String, downloadedSize: Long, totalSize: Long, fileNo: Int, totalFiles: Int)
    }

    /**
     * Each call shuts down the earlier pool and replaces the client with a new pooled connection
     * manager that allows 32 connections in total. The method either returns true or throws InAppAuthException; it never
     * returns false.
     */
    fun connect(url: String?, username: String?, password: String?): Boolean {
        val safeUrl = url ?: ""
        val safeUsername = username ?: ""
        val safePassword = password ?: ""
        connected = false
        val params = HttpConnectionManagerParams()
        params.maxTotalConnections = 32
        (client?.httpConnectionManager as? MultiThreadedHttpConnectionManager)?.shutdown()
        val connectionManager = MultiThreadedHttpConnectionManager()
        connectionManager.params = params
        client = HttpClient(connectionManager)

        baseUrl = safeUrl

        // AuthScope.ANY lets the credentials answer an authentication challenge from any host or
        // realm.
        if (StringUtils.isNotNull(safeUsername)) {
            credentials = UsernamePasswordCredentials(safeUsername, safePassword)
            client?.state?.setCredentials(AuthScope.ANY, credentials)
        }

        try {
            // Sends a PROPFIND with depth 0 to baseUrl itself, so only the root is described.
            val proppFindMethod = PropFindMethod(baseUrl, 0, null as DavPropertyNameSet?, 0)
            client?.executeMethod(proppFindMethod)
            // Reading the body as a multistatus throws DavException when the server did not answer
            // with a 207 multistatus, for example on a 401. That exception is how bad credentials
            // or a bad URL show up here.
            try {
                proppFindMethod.responseBodyAsMultiStatus
            } finally {
                proppFindMethod.releaseConnection()
            }
            connected = true

            return true
        } catch (e: java.net.UnknownHostException) {
            LogUtil.e(e)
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
     * One trailing slash is removed before the name is joined. For example, ("/docs/", "new")
     * becomes "/docs/new", and MKCOL is sent to baseUrl + "/docs/new". The path is returned
     * unencoded; a failed MKCOL throws IOException.
     */
    fun createDirectory(baseDirectory: String, newDirectoryName: String): String {
        var baseDirectory = baseDirectory
        if (baseDirectory.endsWith("/"))
            baseDirectory = baseDirectory.substring(0, baseDirectory.length - 1)
        val folderPath = "$baseDirectory/$newDirectoryName"
        val encodedPath = encodePath(folderPath)
        val method = MkColMethod(baseUrl + encodedPath)
        client?.executeMethod(method)
        method.releaseConnection()
        if (!method.succeeded()) throw IOException("MKCOL failed: " + method.statusLine)
        return folderPath
    }

    /**
     * Deletes in post-order: all children first, then the entry itself. It stops and returns false
     * at the first child that fails or when the cancel flag is set.
     */
    fun deleteRecursive(
        file: WebDavFile,
        errorMsg: StringBuilder,
        dlg: WebDavDeleteProgressDialog?,
        userCancelled: AtomicBoolean,
    ): Boolean {
        if (userCancelled.get()) return false
        if (file.isDirectory) {
            // Passing false leaves out the ".." entry, so the recursion never climbs to a parent.
            val children = listPathInternal(file.path, false)
            for (child in children) {
                // This length check only logs a message; the child is still deleted.
                if (child.path.length < file.path.length) {
                    LogUtil.d("WebDav", "자식 패스가 아닌것 같다. 체크 필요")
                }
                if (!deleteRecursive(child, errorMsg, dlg, userCancelled)) {
                    return false
                }
            }
        }
        return deleteFile(file, errorMsg, dlg, userCancelled)
    }

    /**
     * Sends one DELETE and treats the outcome as success unless the cancel flag is set, the server
     * replies 207 with a response entry, or the status is 400 or higher. A failure text is
     * appended to errorMsg for the caller.
     */
    private fun deleteFile(
        file: WebDavFile,
        errorMsg: StringBuilder,
        dlg: WebDavDeleteProgressDialog?,
        userCancelled: AtomicBoolean,
    ): Boolean {
        if (userCancelled.get()) {
            LogUtil.d("WebDav", "Delete cancelled by user: ${file.path}")
            return false
        }
        var method: DeleteMethod? = null
        try {
            val path = file.path
            val url = baseUrl + encodePath(path)
            LogUtil.d("WebDav", "Deleting: $path")
            method = DeleteMethod(url)
            val start = System.currentTimeMillis()
            client?.executeMethod(method)
            val elapsed = System.currentTimeMillis() - start
            val statusCode = method.statusCode
            // A 207 reply to DELETE carries per-member errors. Only the first response's
            // description is reported. A 207 with no responses falls through to success.
            if (statusCode == 207) {
                val multiStatus = method.responseBodyAsMultiStatus
                val responses = multiStatus.responses
                if (responses != null && responses.isNotEmpty()) {
                    val msResponse = responses[0]
                    if (msResponse != null) {
                        val msg = msResponse.responseDescription
                        errorMsg.append(msg)
                        LogUtil.e("WebDav", "Delete failed (MULTI_STATUS): $path - $msg")
                        return false
                    }
                }
            } else if (statusCode >= 400) {
                val statusMsg = method.statusText
                errorMsg.append(statusMsg)
                LogUtil.e("WebDav", "Delete failed ($statusCode): $path - $statusMsg")
                return false
            }
            LogUtil.d("WebDav", "Delete success: $path (${elapsed}ms)")
            // The dialog hears only about deletions that succeeded.
            dlg?.onFileDeleted(path)
        } catch (e: Exception) {
            LogUtil.e("WebDav", "Delete exception: ${file.path}", e)
            // Exceptions are logged and rethrown. The finally block still releases the connection.
            throw e
        } finally {
            method?.releaseConnection()
        }
        return true
    }

    /** Open download stream — returns InputStream (caller must close and release method) */
    private fun openDownload(path: String, outMethod: Array<GetMethod?>): InputStream? {
        val url = baseUrl + encodePath(path)
        val getMethod = GetMethod(url)
        client?.executeMethod(getMethod)
        // Any status other than 200 or 201 releases the connection at once and returns null. In
        // that case outMethod stays null.
        if (getMethod.statusCode != 200 && getMethod.statusCode != 201) {
            getMethod.releaseConnection()
            return null
        }
        outMethod[0] = getMethod
        return getMethod.responseBodyAsStream
    }

    /** Upload single file */
    private fun uploadFile(
        file: File,
        destFolder: String,
        name: String,
        outMethod: Array<PutMethod?>,
        userCancelled: AtomicBoolean,
        listener: FileRequestEntity.TransferListener,
    ): Boolean {
        var dest = destFolder
        // One trailing slash is removed so that joining with the name does not produce "//".
        if (dest.endsWith("/")) dest = dest.substring(0, dest.length - 1)
        val destPath = encodePath("$dest/$name")
        val putMethod = PutMethod(baseUrl + destPath)
        try {
            // The method is published before it runs so the transfer listener can abort it in the
            // middle of the upload.
            outMethod[0] = putMethod
            val buf = uploadBuffer ?: ByteArray(bufferSize).also { uploadBuffer = it }
            // The entity streams the file through the shared upload buffer and is given the cancel
            // flag.
            val fileRequestEntity = FileRequestEntity(file, buf, userCancelled)
            fileRequestEntity.setTransferListener(listener)
            putMethod.requestEntity = fileRequestEntity
            client?.executeMethod(putMethod)
            return putMethod.succeeded()
        } finally {
            // The connection is released whether the upload succeeded, failed or threw.
            putMethod.releaseConnection()
        }
    }

    /**
     * currentFileIndex and totalFileCount are one-slot arrays, so the recursive calls update the
     * same counters the caller reads.
     */
    @Throws(IOException::class)
    fun downloadFiles(
        downloadFiles: Array<WebDavFile?>,
        targetFile: File,
        currentFileIndex: IntArray,
        totalFileCount: IntArray,
        userCancelled: AtomicBoolean,
        listener: DownloadListener?,
    ) {
        if (userCancelled.get()) return
        // The local target folder is created first. If that fails, a toast is posted and nothing
        // is downloaded.
        if (!targetFile.exists()) {
            if (!FileMgr.createFolder(ImageViewerApp.appContext, targetFile.parentFile, targetFile.name)) {
                ImageViewerApp.getInstance().mainHandler.post { showCreateFolderError(targetFile) }
                return
            }
        }
        for (file in downloadFiles) {
            if (userCancelled.get()) break
            if (file == null) continue
            // The counter is advanced for folders too, before they are expanded.
            listener?.onFileStart(++currentFileIndex[0], file.size, file.name)
            if (file.isDirectory) {
                // Entries whose name would resolve outside targetFile are skipped.
                val childDir = childOf(targetFile, file.name) ?: continue
                if (!childDir.exists()) {
                    if (!FileMgr.createFolder(ImageViewerApp.appContext, childDir.parentFile, childDir.name)) {
                        ImageViewerApp.getInstance().mainHandler.post { showCreateFolderErrorOnUi(childDir) }
                        // This return ends only the current level. An outer recursive call carries
                        // on with its remaining entries.
                        return
                    }
                }
                val children = listPathInternal(file.path, false)
                if (children.size > 0) {
                    var i = 0
                    // Removes "." and ".." entries in place. The i-- cancels the following i++, so
                    // the element that shifts into slot i is checked next.
                    while (i < children.size) {
                        val tmpFile: WebDavFile = children[i]
                        if (tmpFile.name == "." || tmpFile.name == "..") {
                            children.removeAt(i)
                            i--
                        }
                        i++
                    }
                    if (children.size > 0) {
                        // The total grows before the recursion. For example, a total of 2 plus a
                        // folder with 3 children gives 5.
                        totalFileCount[0] += children.size
                        this.downloadFiles(children.toTypedArray<WebDavFile?>(), childDir, currentFileIndex, totalFileCount, userCancelled, listener)
                    }
                }
            } else {
                val outFile = childOf(targetFile, file.name) ?: continue
                val outMethod = arrayOfNulls<GetMethod>(1)
                val instream = openDownload(file.path, outMethod)
                // A GET that did not return 200 or 201 is skipped without creating the local file.
                if (instream == null || outMethod[0] == null) continue
                var out: OutputStream? = null
                try {
                    out = FileMgr.getOutputStreamForFileCopy(ImageViewerApp.getInstance(), outFile)
                    var downloadedSize = 0L
                    val buf = downloadBuffer ?: ByteArray(bufferSize).also { downloadBuffer = it }
                    var len: Int
                    while (true) {
                        len = instream.read(buf)
                        if (len == -1) break
                        // Cancellation is checked after each read. The GET is aborted so the rest
                        // of the body is not read, and the bytes written so far stay in the file.
                        if (userCancelled.get()) {
                            outMethod[0]?.abort()
                            break
                        }
                        downloadedSize += len.toLong()
                        out.write(buf, 0, len)
                        listener?.onProgress(file.name, downloadedSize, file.size, currentFileIndex[0], totalFileCount[0])
                    }
                } finally {
                    // Each close sits in its own try block, so a failure in one still lets the
                    // others run. The order is output, then input, then the connection.
                    try { out?.close() } catch (e: Throwable) { LogUtil.e(e) }
                    try { instream.close() } catch (e: Throwable) { LogUtil.e(e) }
                    try { outMethod[0]?.releaseConnection() } catch (e: Throwable) { LogUtil.e(e) }
                }
            }
        }
    }

    /**
     * Lists a folder and includes the ".." entry.
     */
    fun listFiles(webDavFile: WebDavFile): MutableList<WebDavFile> {
        return listFilesInternal(webDavFile)
    }

    fun listFilesInternal(webDavFile: WebDavFile, addDotDot: Boolean = true): MutableList<WebDavFile> {
        var isDotDotNeeded = addDotDot
        val ret = ArrayList<WebDavFile>()
        try {
            val urlPath = baseUrl + encodePath(webDavFile.path)
            val firstPathIndex = urlPath.indexOf("/", 8)
            var prefix: String? = null
            // prefix is set only when the URL ends with "/". Because encodePath drops trailing
            // slashes, this happens mainly for the root.
            if (urlPath.endsWith("/")) {
                prefix = urlPath.substring(firstPathIndex)
            }
            // Listing the root always resets rootPath. Any other listing sets it only while it is
            // still empty, and then it may become null.
            if (webDavFile.path == "/") {
                rootPath = prefix
            } else if (TextUtils.isEmpty(rootPath)) {
                rootPath = prefix
            }
            val nameSet = DavPropertyNameSet()
            // A depth-1 PROPFIND returns the collection itself plus its immediate members.
            val propertyMethod = PropFindMethod(urlPath, 3, nameSet, 1)
            try {
            client?.executeMethod(propertyMethod)
            val multiStatus = propertyMethod.responseBodyAsMultiStatus
            val responses = multiStatus.responses
            for (response in responses) {
                val href = response.href
                val decodedPath: String
                try {
                    decodedPath = URLDecoder.decode(href, "UTF-8")
                } catch (e: Exception) {
                    continue
                }
                // This skips the collection's own entry when prefix is known.
                if (decodedPath.equals(prefix)) continue
                // Without a root prefix no href can be made relative, so every entry is skipped.
                val rootUri = rootPath ?: continue
                // For example, with rootPath "/dav/", the href "/dav/docs/sub/" gives nameSep
                // "docs/sub/", dir "/docs/sub/" and fileName "sub". The href "/dav/docs/a.txt"
                // gives dir "/docs/a.txt" and fileName "a.txt".
                val nameSep = decodedPath.substring(rootUri.length)
                var dir: String? = null
                if (nameSep.startsWith("/") == false) {
                    dir = "/$nameSep"
                } else {
                    dir = nameSep
                }
                var fileName: String
                if (nameSep.endsWith("/")) {
                    fileName = nameSep.substring(0, nameSep.length - 1)
                } else {
                    fileName = nameSep
                }
                val slashIndex = fileName.lastIndexOf("/")
                if (slashIndex != -1) fileName = fileName.substring(slashIndex + 1)
                if (dir.length > 0) {
                    // This drops the listed folder's own entry when its dir equals the requested
                    // path.
                    if (dir.equals(webDavFile.path) === false) {
                        ret.add(WebDavFile(response, fileName, dir, webDavFile.path))
                    }
                }
            }
            // The ".." entry points at parentPath, and dir is the folder above it. The scan starts
            // at length-2 to skip a trailing slash. For example, "/docs/sub/" gives "/docs/".
            if (isDotDotNeeded && StringUtils.isNotNull(webDavFile.parentPath)) {
                var dir = ""
                var index = webDavFile.parentPath.length - 2
                while (-1 < index) {
                    if (webDavFile.parentPath.get(index) == '/') {
                        dir = webDavFile.parentPath.substring(0, index + 1)
                        break
                    }
                    index--
                }
                ret.add(WebDavFile("..", webDavFile.parentPath, dir, true))
            }
            } finally {
                propertyMethod.releaseConnection()
            }
        } catch (e: Exception) {
            // A failure is logged and rethrown, so a folder that could not be read is not taken
            // for an empty one.
            LogUtil.e(e)
            throw e
        }
        return ret
    }

    /**
     * The server-side path of the WebDAV root, including its trailing slash. It is shared by both
     * listing methods and is the length cut from each decoded href.
     */
    private var rootPath: String? = null

    /**
     * Lists a folder by its path string and includes the ".." entry.
     */
    fun listPath(fullPath: String): MutableList<WebDavFile> {
        return listPathInternal(fullPath)
    }

    /**
     * Works the same way as listFilesInternal but takes a path string. If rootPath is missing it
     * returns early with what it has, instead of skipping entries.
     */
    fun listPathInternal(fullPath: String, addDotDot: Boolean = true): MutableList<WebDavFile> {
        var isDotDotNeeded = addDotDot
        val ret: MutableList<WebDavFile> = ArrayList()
        try {
            val urlPath = baseUrl + encodePath(fullPath)
            val firstPathIndex = urlPath.indexOf("/", 8)
            var prefix: String? = null
            if (urlPath.endsWith("/")) {
                prefix = urlPath.substring(firstPathIndex)
            }
            if (fullPath == "/") {
                rootPath = prefix
            } else if (TextUtils.isEmpty(rootPath)) {
                rootPath = prefix
            }
            val nameSet = DavPropertyNameSet()
            val propertyMethod = PropFindMethod(urlPath, 3, nameSet, 1)
            try {
            client?.executeMethod(propertyMethod)
            val multiStatus = propertyMethod.responseBodyAsMultiStatus
            val responses = multiStatus.responses
            for (response in responses) {
                val href = response.href
                val decodedPath: String
                try {
                    decodedPath = URLDecoder.decode(href, "UTF-8")
                } catch (e: Exception) {
                    continue
                }
                if (decodedPath.equals(prefix)) continue
                val rootUri = rootPath
                if (rootUri == null) {
                    LogUtil.e("WebDav", "mRootBaseUri is null")
                    propertyMethod.releaseConnection()
                    return ret
                }
                val nameSep = decodedPath.substring(rootUri.length)
                var dir: String? = null
                if (nameSep.startsWith("/") == false) {
                    dir = "/$nameSep"
                } else {
                    dir = nameSep
                }
                var fileName: String
                if (nameSep.endsWith("/")) {
                    fileName = nameSep.substring(0, nameSep.length - 1)
                } else {
                    fileName = nameSep
                }
                val slashIndex = fileName.lastIndexOf("/")
                if (slashIndex != -1) fileName = fileName.substring(slashIndex + 1)
                if (dir.length > 0) {
                    // This drops the listed folder's own entry when its dir equals fullPath.
                    if (dir.equals(fullPath) === false) {
                        ret.add(WebDavFile(response, fileName, dir, fullPath))
                    }
                }
            }
            } finally {
                propertyMethod.releaseConnection()
            }
            // Builds ".." from fullPath itself. The first slash before the last character ends
            // dir, and the slash before that ends parentDir. For example, "/docs/sub" or
            // "/docs/sub/" gives dir "/docs/" and parentDir "/". For "/" no entry is added.
            if (isDotDotNeeded) {
                var index = fullPath.length - 2
                while (-1 < index) {
                    if (fullPath.get(index) == '/') {
                        val dir = fullPath.substring(0, index + 1)
                        var parentDir = "/"
                        index--
                        while (-1 < index) {
                            if (fullPath.get(index) == '/') {
                                parentDir = fullPath.substring(0, index + 1)
                                break
                            }
                            index--
                        }
                        if (StringUtils.isNotNull(dir)) {
                            ret.add(WebDavFile("..", dir, parentDir, true))
                        }
                        break
                    }
                    index--
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
            throw e
        }
        return ret
    }

    /**
     * Sends a MOVE with overwrite set to true, so an existing destination is replaced. The result
     * is true only when the server reports that the MOVE succeeded.
     */
    fun rename(srcFile: WebDavFile, dstFile: String): Boolean {
        val destFileName = encodePath(dstFile)
        val srcFileName = encodePath(srcFile.path)
        val moveMethod = MoveMethod(
            baseUrl + srcFileName,
            baseUrl + destFileName,
            true
        )
        client?.executeMethod(moveMethod)
        val moved = moveMethod.succeeded()
        moveMethod.releaseConnection()
        return moved
    }

    fun uploadFiles(
        files: Array<File>,
        totalCount: Int,
        destination: String,
        userCancelled: AtomicBoolean,
        listener: UploadListener?,
    ) {
        var dest = destination
        if (userCancelled.get()) return
        if (dest.endsWith("/")) dest = dest.substring(0, dest.length - 1)
        // Starting at -1 makes the first pre-increment report file number 0.
        var fileNo = -1
        for (file in files) {
            if (!file.exists()) continue
            if (file.isDirectory) {
                // Paths are made relative to the selected folder's parent, so the selected
                // folder's own name is recreated on the server.
                val baseFolder = file.parentFile.absolutePath
                // Breadth-first walk: each directory's MKCOL is sent before the directories found
                // inside it, so a parent collection exists before its children are created.
                val queue = LinkedList<File?>()
                queue.add(file)
                while (!queue.isEmpty()) {
                    if (userCancelled.get()) return
                    val localDir = queue.poll() ?: continue
                    listener?.onFileStart(++fileNo, totalCount, 0L, localDir.name)
                    // For example, with selected "/sdcard/Pics" and localDir "/sdcard/Pics/trip",
                    // the relative part is "/Pics", trimmed to "Pics", so the remote folder is
                    // "$dest/Pics/trip".
                    var relative = localDir.parentFile.absolutePath.substring(baseFolder.length)
                    if (relative.startsWith("/")) {
                        relative = relative.substring(1)
                    }
                    val encodedPath = (if (StringUtils.isNotNull(relative)) "$dest/$relative/${localDir.name}"
                    else "$dest/${localDir.name}").let { encodePath(it) }
                    // The MKCOL status is not read, so a folder that already exists does not stop
                    // the upload.
                    val method: HttpMethod = MkColMethod(baseUrl + encodedPath)
                    try {
                        client?.executeMethod(method)
                    } finally {
                        method.releaseConnection()
                    }
                    listener?.onProgress(localDir.name, 0L, 0L, fileNo, totalCount)
                    // A directory that cannot be listed is skipped after its MKCOL.
                    val subFiles = localDir.listFiles() ?: continue
                    for (sub in subFiles) {
                        if (userCancelled.get()) return
                        if (sub.isDirectory) {
                            queue.add(sub)
                        } else if (sub.isFile) {
                            listener?.onFileStart(++fileNo, totalCount, sub.length(), sub.name)
                            var subRel = sub.parentFile.absolutePath.substring(baseFolder.length)
                            if (subRel.startsWith("/")) {
                                subRel = subRel.substring(1)
                            }
                            // A file sits in the remote folder that mirrors its local parent.
                            // Files directly under the selected folder's parent would go straight
                            // into dest.
                            val targetUrl = if (StringUtils.isNotNull(subRel)) "$dest/$subRel" else dest
                            val putMethod = arrayOfNulls<PutMethod>(1)
                            // The transfer listener forwards progress and aborts the PUT through
                            // the shared slot as soon as it sees the cancel flag.
                            val uploaded = uploadFile(sub, targetUrl, sub.name, putMethod, userCancelled) { transferred, totalBytes ->
                                listener?.onProgress(sub.name, transferred, totalBytes, fileNo, totalCount)
                                if (userCancelled.get()) {
                                    try { putMethod[0]?.abort() } catch (e: Exception) { LogUtil.e(e) }
                                }
                            }
                            if (!uploaded && !userCancelled.get()) throw IOException("Upload failed: ${sub.name}")
                        }
                    }
                }
            } else {
                listener?.onFileStart(++fileNo, totalCount, file.length(), file.name)
                encodePath("$dest/${file.name}")
                val putMethod = arrayOfNulls<PutMethod>(1)
                val uploaded = uploadFile(file, dest, file.name, putMethod, userCancelled) { transferred, totalBytes ->
                    listener?.onProgress(file.name, transferred, totalBytes, fileNo, totalCount)
                    if (userCancelled.get()) {
                        try { putMethod[0]?.abort() } catch (e: Exception) { LogUtil.e(e) }
                    }
                }
                if (!uploaded && !userCancelled.get()) throw IOException("Upload failed: ${file.name}")
            }
            // Check after each entry so cancel propagates immediately
            if (userCancelled.get()) return
        }
    }

    fun openStream(filePath: String, startAtByte: Long, response: ArrayList<Header>?): InputStream? {
        // Opens a GET stream for playback or resume. On success the caller must close the returned
        // stream, because the connection is not released here.
        val method: HttpMethodBase = GetMethod(baseUrl + encodePath(filePath))
        if (startAtByte > 0) {
            // A positive offset asks for the bytes from startAtByte to the end. For example, 1000
            // sends "bytes=1000-".
            method.setRequestHeader(Header("Range", "bytes=" + startAtByte + "-"))
            method.setRequestHeader(Header("Accept-Ranges", "bytes=" + startAtByte + "-"))
        }
        client?.executeMethod(method)
        // 206 Partial Content is accepted because it is the expected reply to a Range request.
        if (method.statusCode != 200 && method.statusCode != 201 && method.statusCode != 206) {
            method.releaseConnection()
            return null
        }
        if (response != null) {
            val headers = method.responseHeaders
            if (headers != null && headers.isNotEmpty()) {
                for (h in headers) response.add(h)
            }
        }
        return method.responseBodyAsStream
    }
}
