/*
 * Wraps a Jackrabbit WebDAV client on commons-httpclient to list, download, upload, rename and
 * delete entries on one server. connect must run first: it builds a pooled HttpClient, stores
 * baseUrl and optional credentials, and probes the URL. Every request URL is baseUrl plus the
 * encodePath form of a server path. The listing methods send a PROPFIND and set rootBaseUri, which
 * later listings use to turn response hrefs into entry paths. Transfers reuse one lazily created
 * 64 KiB buffer per direction and check a caller-owned AtomicBoolean between steps so they can
 * stop early.
 */
package app.webdav

import android.text.TextUtils
import android.widget.Toast
import model.WebDavFile
import org.apache.commons.httpclient.Credentials
import org.apache.commons.httpclient.Header
import org.apache.commons.httpclient.HttpClient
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
import org.test.flashtest.util.FileUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtil
import org.test.flashtest.util.ToastUtil
import org.lorvalio.data.InAppAuthException
import org.lorvalio.dialog.WebDavDeleteProgressDialog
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

/**
 * State is set by connect and by listings, and the transfer buffers are kept for the life of the
 * instance once created.
 */
class WebDavClient {

	/**
	 * The running index comes from the caller's currentFileIndex after it is incremented, and max
	 * in onProgress is the size taken from the listed entry.
	 */
	interface DownloadListener {
		fun onFileStart(index: Int, size: Long, name: String)
		fun onProgress(name: String, progress: Long, max: Long, index: Int, totalCount: Int)
	}

	/**
	 * The first index reported is 0, and folders count as entries with max 0 in onFileStart.
	 */
	interface UploadListener {
		fun onFileStart(index: Int, totalCount: Int, max: Long, name: String)
		fun onProgress(name: String, progress: Long, max: Long, index: Int, totalCount: Int)
	}

	/**
	 * Null until connect runs, and replaced by each later connect.
	 */
	private var client: HttpClient? = null
	private var credentials: Credentials? = null
	/**
	 * encodePath results are appended to this with no separator added.
	 */
	private var baseUrl: String? = null
	// Server-relative part of the base URL, stripped from response hrefs to get entry paths
	private var rootBaseUri: String? = null
	/**
	 * Reset to false at the start of connect and set to true only after the probe succeeds.
	 */
	private var connected = false
	private var downloadBuffer: ByteArray? = null
	private var uploadBuffer: ByteArray? = null
	/**
	 * 65536 bytes, used for both the download and the upload buffer.
	 */
	private val bufferSize = 64 * 1024

	companion object {
		/**
		 * Runs once when the companion is initialized, and makes commons-logging use its no-op
		 * logger so the HTTP and WebDAV libraries write no log output.
		 */
		init {
			try {
				System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog")
			} catch (e: Exception) {
				LogUtil.logException(e)
			}
		}
	}

	// Percent-encodes each path segment (spaces as %20), dropping empty segments
	private fun encodePath(path: String): String {
		// Both "/" and "" map to "/", and so does a path made only of slashes, because no segment
		// is left after trimming.
		if (path == "/" || path.isEmpty()) return "/"
		val hadLeadingSlash = path.startsWith("/")
		val segments = path.split("/")
		// Trailing empty segments are dropped, so the result never ends with a slash unless it is
		// "/". Example: "/my docs//a+b/" splits into ["", "my docs", "", "a+b", ""], keeps the
		// first four and yields "/my%20docs/a%2Bb".
		val lastNonEmpty = segments.indexOfLast { it.isNotEmpty() }
		val trimmedSegments = segments.take(lastNonEmpty + 1)
		val result = StringBuilder()
		if (hadLeadingSlash) result.append("/")
		var first = true
		for (segment in trimmedSegments) {
			if (segment.isEmpty()) continue
			if (!first) result.append("/")
			try {
				val encoded = URLEncoder.encode(segment, "UTF-8")
				// URLEncoder writes spaces as "+" for form data, so they are turned into %20; a
				// literal plus was already encoded as %2B and is not affected.
				result.append(encoded.replace("+", "%20"))
			} catch (e: UnsupportedEncodingException) {
				result.append(segment)
			}
			first = false
		}
		return result.toString()
	}

	// A local name must be a single path element inside the target folder
	private fun isLocalEntryName(name: String?): Boolean {
		if (name == null || name.isEmpty() || name == "." || name == "..") return false
		// Both '/' and the platform separator are rejected, so File(targetFile, name) stays a
		// direct child of the target folder.
		return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
	}

	/**
	 * On a 200 or 201 reply the method is stored in getMethod[0], and the caller must release it
	 * after reading the stream. On any other status it is released here, null is returned and the
	 * slot is left empty.
	 */
	private fun openDownloadStream(targetFile: String, getMethod: Array<GetMethod?>): InputStream? {
		val method = GetMethod(baseUrl + encodePath(targetFile))
		client?.executeMethod(method)
		if (method.statusCode != 200 && method.statusCode != 201) {
			method.releaseConnection()
			return null
		}
		getMethod[0] = method
		return method.getResponseBodyAsStream()
	}

	private fun uploadFile(
		localFile: File,
		remoteBasePath: String,
		fileName: String,
		putMethod: Array<PutMethod?>,
		userCancelled: AtomicBoolean,
		progressListener: FileRequestEntity.ProgressListener
	): Boolean {
		var basePath = remoteBasePath
		// Example: remoteBasePath "/up/" and fileName "a.txt" give remotePath "/up/a.txt".
		if (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length - 1)
		val remotePath = "$basePath/$fileName"
		val method = PutMethod(baseUrl + encodePath(remotePath))
		// The method is published before it executes so the progress listener can abort it while
		// the body is being sent.
		putMethod[0] = method
		try {
			if (uploadBuffer == null) uploadBuffer = ByteArray(bufferSize)
			val entity = FileRequestEntity(localFile, uploadBuffer, userCancelled)
			entity.setProgressListener(progressListener)
			method.setRequestEntity(entity)
			client?.executeMethod(method)
			// The result is the server's success status. The connection is released in finally
			// even when execution throws.
			return method.succeeded()
		} finally {
			method.releaseConnection()
		}
	}

	fun connect(url: String?, user: String?, password: String?): Boolean {
		// Null arguments become empty strings, so an empty user means no credentials are set.
		val safeUrl = url ?: ""
		val safeUser = user ?: ""
		val safePass = password ?: ""
		connected = false
		// All requests from this client share a pool of at most 32 connections; an earlier pool is
		// shut down first.
		(client?.httpConnectionManager as? MultiThreadedHttpConnectionManager)?.shutdown()
		val params = HttpConnectionManagerParams().apply { maxTotalConnections = 32 }
		val manager = MultiThreadedHttpConnectionManager().apply { this.params = params }
		client = HttpClient(manager)
		baseUrl = safeUrl
		if (StringUtil.isNotEmpty(safeUser)) {
			credentials = UsernamePasswordCredentials(safeUser, safePass)
			// The credentials apply to any host, port and realm this client contacts.
			client?.state?.setCredentials(AuthScope.ANY, credentials)
		}
		try {
			val method = PropFindMethod(safeUrl, 0, null, 0)
			try {
				client?.executeMethod(method)
				// Parsing the reply as a multistatus throws when the server does not answer with
				// one, so a reachable URL that is not a WebDAV collection still fails the probe.
				method.getResponseBodyAsMultiStatus()
			} finally {
				method.releaseConnection()
			}
			connected = true
			return true
		} catch (e: UnknownHostException) {
			LogUtil.logException(e)
			throw InAppAuthException(e.message ?: "")
		} catch (e: DavException) {
			LogUtil.logException(e)
			throw InAppAuthException(e.message ?: "")
		} catch (e: Exception) {
			LogUtil.logException(e)
			throw InAppAuthException(e.message ?: "")
		}
	}

	fun createDirectory(baseDirectory: String, newDirectoryName: String): String {
		var basePath = baseDirectory
		if (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length - 1)
		// The returned path is unencoded. Example: "/a/" and "b" give "/a/b".
		val remotePath = "$basePath/$newDirectoryName"
		val method = MkColMethod(baseUrl + encodePath(remotePath))
		// A failed MKCOL throws IOException.
		client?.executeMethod(method)
		// The connection is released before the status check; the status line was already read
		// during execution.
		method.releaseConnection()
		if (!method.succeeded()) throw IOException("MKCOL failed: " + method.statusLine)
		return remotePath
	}

	/**
	 * Deletes depth first, children before their folder, and stops at the first failure, so
	 * entries removed before it stay removed. Server error text is appended to errorMsg.
	 */
	fun delete(
		file: WebDavFile,
		errorMsg: StringBuilder,
		dialog: WebDavDeleteProgressDialog?,
		userCancelled: AtomicBoolean
	): Boolean {
		if (userCancelled.get()) return false
		if (file.isDirectory()) {
			// The listing is requested without the ".." entry; otherwise the recursion would climb
			// into the parent folder.
			for (subFile in listPathEntries(file.getFullPath(), false)) {
				// Only logged; the entry is still deleted.
				if (subFile.getFullPath().length < file.getFullPath().length) {
					LogUtil.debug("WebDav", "자식 패스가 아닌것 같다. 체크 필요")
				}
				if (!delete(subFile, errorMsg, dialog, userCancelled)) return false
			}
		}
		return deleteEntry(file, errorMsg, dialog, userCancelled)
	}

	private fun deleteEntry(
		targetFile: WebDavFile,
		erroString: StringBuilder,
		delProgDialog: WebDavDeleteProgressDialog?,
		userCancelled: AtomicBoolean
	): Boolean {
		if (userCancelled.get()) {
			LogUtil.debug("WebDav", "Delete cancelled by user: ${targetFile.getFullPath()}")
			return false
		}
		var deleteMethod: DeleteMethod? = null
		try {
			val path = targetFile.getFullPath()
			val fullUrl = baseUrl + encodePath(path)
			LogUtil.debug("WebDav", "Deleting: $path")
			deleteMethod = DeleteMethod(fullUrl)
			val startTime = System.currentTimeMillis()
			client?.executeMethod(deleteMethod)
			val elapsed = System.currentTimeMillis() - startTime
			val statusCode = deleteMethod.statusCode
			// A 207 reply reports per-member results, and the description of the first member is
			// taken as the error. A 207 with no responses falls through and counts as success.
			if (statusCode == 207) {
				val multiStatus = deleteMethod.getResponseBodyAsMultiStatus()
				val responses = multiStatus.getResponses()
				if (responses != null && responses.isNotEmpty()) {
					val response = responses[0]
					if (response != null) {
						val errorMessage = response.getResponseDescription()
						erroString.append(errorMessage)
						LogUtil.error("WebDav", "Delete failed (MULTI_STATUS): $path - $errorMessage")
						return false
					}
				}
			} else if (statusCode >= 400) {
				val errorMessage = deleteMethod.getStatusText()
				erroString.append(errorMessage)
				LogUtil.error("WebDav", "Delete failed ($statusCode): $path - $errorMessage")
				return false
			}
			LogUtil.debug("WebDav", "Delete success: $path (${elapsed}ms)")
			delProgDialog?.onProgress(path)
			return true
		} catch (e: Exception) {
			LogUtil.errorWithException("WebDav", "Delete exception: ${targetFile.getFullPath()}", e)
			// Logged and rethrown, and the finally block still releases the connection.
			throw e
		} finally {
			deleteMethod?.releaseConnection()
		}
	}

	/**
	 * Downloads entries into targetFile, recursing into folders. currentFileIndex and
	 * totalFileCount are one-element arrays shared across the recursion, so counts keep running
	 * from folder to folder. Cancellation is checked before each entry and between buffer reads.
	 */
	@Throws(IOException::class)
	fun downloadFiles(
		downloadFiles: Array<WebDavFile?>,
		targetFile: File,
		currentFileIndex: IntArray,
		totalFileCount: IntArray,
		userCancelled: AtomicBoolean,
		downloadListener: DownloadListener?
	) {
		if (userCancelled.get()) return
		// If the target folder is missing and cannot be created, a toast is posted on the app
		// handler's thread and nothing is downloaded.
		if (!targetFile.exists() && !FileUtil.makeDirectory(ImageViewerApp.appContext, targetFile.parentFile, targetFile.getName())) {
			ImageViewerApp.getInstance().handler.post {
				val message = ImageViewerApp.getInstance().getString(R.string.ftp_failed_create_folder, targetFile.getName())
				ToastUtil.show(ImageViewerApp.appContext, message, Toast.LENGTH_SHORT)
			}
			return
		}
		for (tf in downloadFiles) {
			if (userCancelled.get()) return
			if (tf == null) continue
			// Names that are empty, "." or "..", or that contain a separator, are skipped before
			// any local file is made.
			if (!isLocalEntryName(tf.getName())) continue
			if (downloadListener != null) {
				// The index only advances when a listener is attached.
				currentFileIndex[0]++
				downloadListener.onFileStart(currentFileIndex[0], tf.getSize(), tf.getName())
			}
			if (tf.isDirectory()) {
				val childTargetFile = File(targetFile, tf.getName())
				if (!childTargetFile.exists() && !FileUtil.makeDirectory(ImageViewerApp.appContext, childTargetFile.parentFile, childTargetFile.getName())) {
					ImageViewerApp.getInstance().handler.post {
						val message = ImageViewerApp.getInstance().getString(R.string.ftp_failed_create_folder, childTargetFile.getName())
						ToastUtil.show(ImageViewerApp.appContext, message, Toast.LENGTH_SHORT)
					}
					// A failed subfolder creation returns from this whole call, so the remaining
					// siblings are skipped too.
					return
				}
				val files = listPathEntries(tf.getFullPath(), false)
				if (files.isNotEmpty()) {
					var i = 0
					while (i < files.size) {
						val wf = files[i]
						// The index is decremented after a removal so that the element shifted
						// into slot i is checked next. Example: [".", "a"] removes "." at i = 0,
						// then i goes from -1 to 0 and "a" is checked.
						if (wf.getName() == "." || wf.getName() == "..") {
							files.removeAt(i)
							i--
						}
						i++
					}
					if (files.isNotEmpty()) {
						// The total grows as folders are opened, so totals reported earlier can be
						// smaller than the final count.
						totalFileCount[0] += files.size
						this.downloadFiles(files.toTypedArray<WebDavFile?>(), childTargetFile, currentFileIndex, totalFileCount, userCancelled, downloadListener)
					}
				}
				continue
			}
			val getMethod = arrayOfNulls<GetMethod>(1)
			val inputStream = openDownloadStream(tf.getFullPath(), getMethod)
			// A GET that does not return 200 or 201 skips this file without an error.
			if (inputStream == null || getMethod[0] == null) continue
			var os: OutputStream? = null
			try {
				val localFile = File(targetFile, tf.getName())
				os = FileUtil.getOutputStream(ImageViewerApp.getInstance(), localFile)
				if (downloadBuffer == null) downloadBuffer = ByteArray(bufferSize)
				// This is a Long, so the progress value stays correct past Int.MAX_VALUE bytes.
				var totalReadBytes = 0L
				var readBytes = inputStream.read(downloadBuffer)
				while (readBytes != -1) {
					if (userCancelled.get()) {
						// Aborting stops the transfer, and the bytes written so far stay in the
						// local file.
						getMethod[0]?.abort()
						break
					}
					totalReadBytes += readBytes
					os.write(downloadBuffer, 0, readBytes)
					downloadListener?.onProgress(tf.getName(), totalReadBytes.toLong(), tf.getSize(), currentFileIndex[0], totalFileCount[0])
					readBytes = inputStream.read(downloadBuffer)
				}
			} finally {
				// Each close runs in its own runCatching, so a failure in one still lets the
				// others run; the connection is released last.
				runCatching { os?.close() }.onFailure { LogUtil.logException(it) }
				runCatching { inputStream.close() }.onFailure { LogUtil.logException(it) }
				runCatching { getMethod[0]?.releaseConnection() }.onFailure { LogUtil.logException(it) }
			}
		}
	}

	/**
	 * folderNav defaults to true, so the result includes a ".." entry when fullPath has a parent.
	 */
	fun listDirectory(fullPath: String): List<WebDavFile> = listPathEntries(fullPath)

	fun listPathEntries(fullPath: String, folderNav: Boolean = true): MutableList<WebDavFile> {
		val children = ArrayList<WebDavFile>()
		try {
			val absolutePath = baseUrl + encodePath(fullPath)
			val slashCount = absolutePath.indexOf("/", 8)
			var testRootPath: String? = null
			// encodePath drops trailing slashes, so testRootPath is non-null only when fullPath
			// encodes to "/", that is, for the root listing.
			if (absolutePath.endsWith("/")) testRootPath = absolutePath.substring(slashCount)
			// A root listing always resets rootBaseUri. Other listings fill it only while it is
			// empty, and with a null testRootPath that leaves it null.
			if (fullPath == "/") rootBaseUri = testRootPath
			else if (TextUtils.isEmpty(rootBaseUri)) rootBaseUri = testRootPath

			val properties = DavPropertyNameSet()
			// Depth 1 asks for the folder itself and its direct members.
			val method = PropFindMethod(absolutePath, 3, properties, 1)
			try {
			client?.executeMethod(method)
			val multiStatus = method.getResponseBodyAsMultiStatus()
			val responses = multiStatus.getResponses()
			for (resp in responses) {
				val uri = resp.href
				val path: String
				try { path = URLDecoder.decode(uri, "UTF-8") } catch (e: Exception) { continue }
				// Skips the folder's own entry in the root listing. For other folders, the
				// childPath == fullPath check below drops it.
				if (path == testRootPath) continue
				// Before any root listing, rootBaseUri is still null, so a non-root listing
				// returns the still-empty list at its first response.
				if (rootBaseUri == null) { LogUtil.error("WebDav", "mRootBaseUri is null"); return children }
				// Entry paths are hrefs with rootBaseUri cut off. Example: rootBaseUri "/dav/" and
				// href "/dav/docs/a.txt" give childPath "/docs/a.txt" and filename "a.txt". A
				// shorter href throws, and the catch logs and rethrows it.
				var sub = path.substring(rootBaseUri!!.length)
				var childPath = sub
				if (!childPath.startsWith("/")) childPath = "/" + childPath
				var filename = childPath
				if (filename.endsWith("/")) filename = filename.substring(0, filename.length - 1)
				val pos = filename.lastIndexOf("/")
				if (pos != -1) filename = filename.substring(pos + 1)
				if (childPath.isEmpty() || childPath == fullPath) continue
				children.add(WebDavFile(resp, filename, childPath, fullPath))
			}
			} finally {
				method.releaseConnection()
			}
			// Example: "/a/b/" gives parentName "/a/" and parentPath "/", and "/a" gives "/" and
			// "/". For "/" the loop does not run, so no ".." entry is added.
			if (folderNav) {
				// Adds a ".." entry for the parent folder
				var parentPath = "/"
				var parentName: String? = null
				for (i in fullPath.length - 2 downTo 0) {
					if (fullPath[i] != '/') continue
					parentName = fullPath.substring(0, i + 1)
					for (j in i - 1 downTo 0) {
						if (fullPath[j] != '/') continue
						parentPath = fullPath.substring(0, j + 1)
						break
					}
					break
				}
				if (parentName != null && StringUtil.isNotEmpty(parentName)) {
					children.add(WebDavFile("..", parentName, parentPath, true))
				}
			}
		} catch (e: Exception) {
			LogUtil.logException(e)
			throw e
		}
		return children
	}

	fun listFileChildren(webDavFile: WebDavFile) = listFileEntries(webDavFile)

	/**
	 * Works like listPathEntries but starts from an entry's full path. Responses are skipped while
	 * rootBaseUri is null instead of ending the listing, and ".." is built from the entry's parent
	 * path.
	 */
	fun listFileEntries(webDavFile: WebDavFile, folderNav: Boolean = true): List<WebDavFile> {
		val children = ArrayList<WebDavFile>()
		try {
			val absolutePath = baseUrl + encodePath(webDavFile.getFullPath())
			val slashCount = absolutePath.indexOf("/", 8)
			var testRootPath: String? = null
			if (absolutePath.endsWith("/")) testRootPath = absolutePath.substring(slashCount)

			if (webDavFile.getFullPath() == "/") rootBaseUri = testRootPath
			else if (TextUtils.isEmpty(rootBaseUri)) rootBaseUri = testRootPath

			val properties = DavPropertyNameSet()
			val method = PropFindMethod(absolutePath, 3, properties, 1)
			try {
			client?.executeMethod(method)
			val multiStatus = method.getResponseBodyAsMultiStatus()
			val responses = multiStatus.getResponses()
			for (resp in responses) {
				val uri = resp.href
				val path: String
				try { path = URLDecoder.decode(uri, "UTF-8") } catch (e: Exception) { continue }
				if (path == testRootPath) continue
				if (rootBaseUri == null) continue
				var sub = path.substring(rootBaseUri!!.length)
				var fullPath = sub
				if (!fullPath.startsWith("/")) fullPath = "/" + fullPath
				var filename = fullPath
				if (filename.endsWith("/")) filename = filename.substring(0, filename.length - 1)
				val pos = filename.lastIndexOf("/")
				if (pos != -1) filename = filename.substring(pos + 1)
				if (fullPath.isEmpty() || fullPath == webDavFile.getFullPath()) continue
				children.add(WebDavFile(resp, filename, fullPath, webDavFile.getFullPath()))
			}
			// No ".." entry is added when the entry's parent path is empty.
			if (folderNav && StringUtil.isNotEmpty(webDavFile.getParentPath())) {
				var parentPath = ""
				// Example: parent path "/a/b/" gives parentPath "/a/". A parent path of "/" leaves
				// parentPath empty.
				for (j in webDavFile.getParentPath().length - 2 downTo 0) {
					if (webDavFile.getParentPath()[j] != '/') continue
					parentPath = webDavFile.getParentPath().substring(0, j + 1)
					break
				}
				val wp = WebDavFile("..", webDavFile.getParentPath(), parentPath, true)
				children.add(wp)
			}
			} finally {
				// The connection is released in finally, after the ".." entry is built, and also
				// when parsing throws.
				method.releaseConnection()
			}
		} catch (e: Exception) {
			LogUtil.logException(e)
			throw e
		}
		return children
	}

	/**
	 * Requests the remainder from offset and accepts 200, 201 or 206. With a 200 reply the server
	 * sends the whole body, so the stream starts at byte 0 rather than at offset. On success the
	 * connection stays open with the returned stream.
	 */
	fun openResumableStream(filePath: String, offset: Long, responseHeaders: ArrayList<Header>?): InputStream? {
		val getMethod = GetMethod(baseUrl + encodePath(filePath))
		if (offset > 0) {
			// Example: offset 1000 sends "Range: bytes=1000-". An offset of 0 or less sends no
			// range headers.
			getMethod.setRequestHeader(Header("Range", "bytes=$offset-"))
			getMethod.setRequestHeader(Header("Accept-Ranges", "bytes=$offset-"))
		}
		client?.executeMethod(getMethod)
		if (getMethod.statusCode != 200 && getMethod.statusCode != 201 && getMethod.statusCode != 206) {
			getMethod.releaseConnection()
			return null
		}
		if (responseHeaders != null) {
			val headers = getMethod.requestHeaders
			if (headers != null && headers.isNotEmpty()) {
				for (header in headers) responseHeaders.add(header)
			}
		}
		return getMethod.getResponseBodyAsStream()
	}

	/**
	 * Reflects only the outcome of the last connect; no other call changes it.
	 */
	val isConnected: Boolean get() = connected

	fun renameFile(srcFile: WebDavFile, newName: String): Boolean {
		// newName is encoded as a full path under baseUrl, so it must be the whole target path,
		// not a bare name. Existing targets are overwritten, and true is returned only when the
		// server accepts the move.
		val destinationUri = baseUrl + encodePath(newName)
		// The last argument sets the overwrite flag of the MOVE request.
		val method = MoveMethod(baseUrl + encodePath(srcFile.getFullPath()), destinationUri, true)
		client?.executeMethod(method)
		val moved = method.succeeded()
		method.releaseConnection()
		return moved
	}

	fun uploadFiles(
		files: Array<File>,
		totalCount: Int,
		destination: String,
		userCancelled: AtomicBoolean,
		listener: UploadListener?
	) {
		if (userCancelled.get()) return
		var basePath = destination
		if (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length - 1)
		// Starts at -1 so the first onFileStart call reports index 0. Folders and files share this
		// counter.
		var curFile = -1

		for (targetFile in files) {
			if (!targetFile.exists()) continue
			if (targetFile.isDirectory()) {
				// Remote paths mirror local paths below the top folder's parent, so the folder
				// itself reappears under destination. Example: uploading /sd/pics to "/up/"
				// creates "/up/pics" and "/up/pics/x", then puts /sd/pics/x/y.jpg at
				// "/up/pics/x/y.jpg".
				val rootPath = targetFile.getParentFile().getAbsolutePath()
				val queue = LinkedList<File>()
				queue.add(targetFile)
				// Breadth first: subfolders are queued, so a parent's MKCOL is sent before its
				// children's.
				while (!queue.isEmpty()) {
					if (userCancelled.get()) return
					val file = queue.poll()
					if (file == null) continue
					if (listener != null) {
						curFile++
						listener.onFileStart(curFile, totalCount, 0, file.getName())
					}
					var rp = file.getParentFile().getAbsolutePath().substring(rootPath.length)
					if (rp.startsWith("/")) rp = rp.substring(1)
					val dirPath = if (StringUtil.isNotEmpty(rp)) "$basePath/$rp/${file.getName()}" else "$basePath/${file.getName()}"
					val mkColMethod = MkColMethod(baseUrl + encodePath(dirPath))
					try {
						// The MKCOL status is not checked, so an existing or refused folder does
						// not stop the walk.
						client?.executeMethod(mkColMethod)
					} finally {
						mkColMethod.releaseConnection()
					}
					listener?.onProgress(file.getName(), 0L, 0L, curFile, totalCount)
					// A folder whose contents cannot be listed is skipped after its MKCOL.
					val childFiles = file.listFiles() ?: continue
					for (f in childFiles) {
						if (userCancelled.get()) return
						if (f.isDirectory()) {
							queue.add(f)
							continue
						}
						// Entries that are neither folders nor regular files are skipped and not
						// counted.
						if (!f.isFile()) continue
						if (listener != null) {
							curFile++
							listener.onFileStart(curFile, totalCount, f.length(), f.getName())
						}
						var frp = f.getParentFile().getAbsolutePath().substring(rootPath.length)
						if (frp.startsWith("/")) frp = frp.substring(1)
						val dp = if (StringUtil.isNotEmpty(frp)) "$basePath/$frp" else basePath
						// The index is copied so the callback reports this file's index even after
						// curFile moves on.
						val indexRef = curFile
						val putMethod = arrayOfNulls<PutMethod>(1)
						val uploaded = uploadFile(f, dp, f.getName(), putMethod, userCancelled) { progress, max ->
							listener?.onProgress(f.getName(), progress, max, indexRef, totalCount)
							if (userCancelled.get()) {
								runCatching { putMethod[0]?.abort() }.onFailure { LogUtil.logException(it) }
							}
						}
						// A false result after cancellation comes from the abort and is not
						// treated as an error; any other false result throws and ends the whole
						// upload.
						if (!uploaded && !userCancelled.get()) throw IOException("Upload failed: " + f.getName())
					}
				}
			} else {
				if (listener != null) {
					curFile++
					listener.onFileStart(curFile, totalCount, targetFile.length(), targetFile.getName())
				}
				val remotePath = encodePath("$basePath/${targetFile.getName()}")
				val indexRef = curFile
				val putMethod = arrayOfNulls<PutMethod>(1)
				val uploaded = uploadFile(targetFile, basePath, targetFile.getName(), putMethod, userCancelled) { progress, max ->
					listener?.onProgress(targetFile.getName(), progress, max, indexRef, totalCount)
					if (userCancelled.get()) {
						runCatching { putMethod[0]?.abort() }.onFailure { LogUtil.logException(it) }
					}
				}
				if (!uploaded && !userCancelled.get()) throw IOException("Upload failed: " + targetFile.getName())
			}
			// Checked after each top-level entry, so a cancel during a single-file upload stops
			// before the next entry.
			if (userCancelled.get()) return
		}
	}
}
