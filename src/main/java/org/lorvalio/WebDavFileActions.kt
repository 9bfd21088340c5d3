/*
 * Runs the WebDAV file operations of the remote-site screen: opening a single file, batch
 * download, delete and upload. Each one starts on the UI thread with a confirm or picker dialog.
 * It then creates a progress dialog on the activity, along with an AtomicBoolean cancel flag. That
 * flag is shared by the dialog's cancel listener, the client call and the worker code, and the
 * work itself runs on activity.workExecutor. Listener classes forward the client's per-file
 * callbacks to whatever dialog is currently stored in activity.progressDialog.
 * activity.pendingSelection carries the tapped file across the "change folder" detour of the
 * download flow.
 */
package org.lorvalio

import android.os.Environment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.Formatter
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import jm.ThreadUtil
import app.webdav.WebDavClient
import model.WebDavFile
import dialog.BiCallback
import dialog.ResultCallback2
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog
import org.test.flashtest.util.ActivityUtils
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.DensityUtil
import org.test.flashtest.util.FileUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ToastUtil
import org.lorvalio.browser.FolderListAdapter
import org.lorvalio.dialog.WebDavCmdProgressDialog
import org.lorvalio.dialog.WebDavDeleteProgressDialog
import org.test.flashtest.util.DialogUtil
import lj.PrefUtil
import app.ftp.core.FileEntry
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds no state of its own: dialogs, the pending selection, list limits and preference keys are
 * all read from and written to the activity passed in.
 */
object WebDavFileActions {
    /**
     * Downloads one file into the folder localFile and opens it once done; a null argument returns
     * without feedback.
     */
    @JvmStatic
    fun downloadAndOpenFile(activity: WebDavRemoteSiteActivity, webDavFile: WebDavFile?, localFile: File?) {
        if (webDavFile == null || localFile == null) return

        // Any earlier progress dialog is closed first, because the listeners below always report
        // to the dialog currently held in activity.progressDialog.
        activity.dismissProgress()

        // Set once by the cancel listener and never reset; the client and the post-download check
        // both read it.
        val userCancelled = AtomicBoolean(false)
        activity.progressDialog = WebDavCmdProgressDialog.newInstance(
            activity,
            1,
            activity.getString(R.string.ftp_downloading),
            localFile.absolutePath,
            DownloadCancelListener(userCancelled),
        )
        activity.workExecutor?.execute { runDownload(activity, webDavFile, localFile, userCancelled) }
    }

    private fun runDownload(
        activity: WebDavRemoteSiteActivity,
        webDavFile: WebDavFile,
        localFile: File,
        userCancelled: AtomicBoolean,
    ) {
        // Runs on the worker thread, so the activity may have finished between scheduling and
        // running.
        if (ActivityUtils.isInvalid(activity)) return

        val files = arrayOf<WebDavFile?>(webDavFile)
        try {
            // page and err are single-element arrays handed to downloadFiles, starting at -1 and
            // 0.
            val page = IntArray(1)
            val err = IntArray(1)
            page[0] = -1
            err[0] = 0
            // With webDav null the call is skipped and the flow continues as though the transfer
            // had finished.
            activity.webDav?.downloadFiles(files, localFile, page, err, userCancelled, DownloadProgressListener(activity))

            if (ActivityUtils.isInvalid(activity)) return

            activity.dismissProgress()
            // A cancelled download still ends with the dialog dismissed, but nothing is opened.
            if (userCancelled.get()) return

            // The open is delayed by 1000 ms through ThreadUtil.
            ThreadUtil.postDelayed(activity, { openDownloadedFile(localFile, webDavFile, activity) }, 1000L)
        } catch (e: Exception) {
            LogUtil.error(e)
            activity.dismissProgress()
            activity.runOnUiThread {
                if (ActivityUtils.isAlive(activity)) {
                    ToastUtil.show(activity, R.string.error_file_downloading, Toast.LENGTH_LONG)
                }
            }
        }
    }

    private fun openDownloadedFile(localFile: File, webDavFile: WebDavFile, activity: WebDavRemoteSiteActivity) {
        // localFile is treated as a folder, so a remote a.pdf saved under /sdcard/Temp is looked
        // up as /sdcard/Temp/a.pdf.
        val downloaded = File(localFile, webDavFile.name)
        // If the file is not there, nothing is opened and no message is shown.
        if (downloaded.exists()) {
            activity.openFile(downloaded, webDavFile.mimeType, webDavFile.fileFlags)
        }
    }

    /**
     * ret is ignored: any invocation counts as a cancel.
     */
    class DownloadCancelListener(private val userCancelled: AtomicBoolean) : ResultCallback2<Boolean?>() {
        override fun run(ret: Boolean?) {
            userCancelled.set(true)
        }
    }

    /**
     * Called by the client for each file; it logs the name with the formatted byte count, such as
     * "a.pdf:1.2 MB", and passes the figures to the current dialog.
     */
    class DownloadProgressListener(private val activity: WebDavRemoteSiteActivity) : WebDavClient.DownloadListener {
        override fun onFileProgress(name: String?, totalSize: Long, downloadedSize: Long, startTs: Int, lastTs: Int) {
            LogUtil.debug(activity.logTag, name + ":" + Formatter.formatFileSize(ImageViewerApp.appContext, downloadedSize))
            activity.progressDialog?.updateProgress(name, totalSize, downloadedSize, startTs, lastTs)
        }

        override fun onFileStart(index: Int, totalSize: Long, path: String?) {
            activity.progressDialog?.startTransfer(path, totalSize)
        }
    }

    /**
     * Builds a bulleted list from the checked rows plus the tapped file and asks for confirmation;
     * the deletion itself happens in DeleteConfirmCallback. When not connected it returns
     * silently.
     */
    @JvmStatic
    fun confirmDeleteFiles(activity: WebDavRemoteSiteActivity, webDavFile: WebDavFile?) {
        if (!activity.webDav.isConnected) return

        activity.dismissMenu()

        val selectedFiles = ArrayList<WebDavFile>()
        val title = activity.getString(R.string.explorer_confirm_delete)
        val msg = SpannableStringBuilder(activity.getString(R.string.explorer_confirm_delete_msg) + "\n\n")
        // start marks where the bullet list begins, so only the list gets the larger text size.
        val start = msg.length
        val adapter: FolderListAdapter? = activity.adapter
        if (adapter != null) {
            val count = adapter.getCount()
            for (i in 0..<count) {
                // Every adapter item is cast to WebDavFile; any other item type throws.
                val fe = adapter.getItem(i) as WebDavFile
                if (fe.isChecked) {
                    val name = fe.name
                    // Checked "." and ".." entries are never deleted.
                    if (name == "." || name == "..") continue
                    selectedFiles.add(fe)
                    // The file is added before this check, so with listLimit 3 and five checked
                    // files the dialog shows three bullets followed by "...more...".
                    if (selectedFiles.size <= activity.listLimit) {
                        msg.append("\u00B7 $name")
                        msg.append("\n")
                    }
                }
            }
        }
        if (webDavFile != null) {
            val name = webDavFile.name
            // contains uses WebDavFile equality, so a tapped file that is also checked is neither
            // listed nor deleted twice.
            if (!selectedFiles.contains(webDavFile)) {
                msg.append("\u00B7 $name")
                msg.append("\n")
                selectedFiles.add(webDavFile)
            }
        }

        if (selectedFiles.isEmpty()) {
            ToastUtil.show(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
            return
        }
        if (selectedFiles.size > activity.listLimit) {
            msg.append("...more...\n")
        }
        // The size span is applied only when at least one bullet was written; 17 dp is converted
        // to pixels.
        if (msg.length > start) {
            msg.setSpan(AbsoluteSizeSpan(DensityUtil.dpToPx(17f).toInt()), start, msg.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The callback captures the list as it is now; checks changed later do not affect what
        // gets deleted.
        DialogUtil.showConfirmDialog(activity, title, msg, DeleteConfirmCallback(activity, selectedFiles))
    }

    class DeleteConfirmCallback(private val activity: WebDavRemoteSiteActivity, private val selectedFiles: ArrayList<WebDavFile>) : ResultCallback2<Boolean?>() {
        override fun run(ret: Boolean?) {
            // Only an explicit true goes on; false or null ends the flow.
            if (ret != true || activity.adapter == null) return

            activity.dismissDeleteProgress()

            val abNew = AtomicBoolean(false)
            activity.deleteDialog = WebDavDeleteProgressDialog.newInstance(activity, activity.getString(R.string.deleting), DeleteCancelListener(abNew))
            // If the flag was already set while the dialog was being created, no work is
            // scheduled.
            if (abNew.get()) return

            // The same activity is passed for both parameters.
            activity.workExecutor.execute { deleteFiles(abNew, activity, activity, selectedFiles) }
        }

        /**
         * Worker side: deletes the files one after another. It stops at the first cancellation or
         * at the first failure that comes with an error message.
         */
        private fun deleteFiles(
            userCancelled: AtomicBoolean,
            activity: WebDavRemoteSiteActivity,
            thisActivity: WebDavRemoteSiteActivity,
            selectedFiles: ArrayList<WebDavFile>,
        ) {
            if (userCancelled.get()) return

            if (ActivityUtils.isAlive(activity)) {
                try {
                    thisActivity.deleteDialog?.start()
                    for (fe in selectedFiles) {
                        // Cancellation is checked between files; within a file the client receives
                        // the same flag.
                        if (userCancelled.get()) break

                        val sb = StringBuilder()
                        // sb collects the client's error text, and the delete dialog is passed in
                        // so the client can report progress.
                        val result = thisActivity.webDav.delete(fe, sb, thisActivity.deleteDialog, userCancelled)
                        // A failure with an empty message is passed over: the loop continues and
                        // progress is still reported for that file.
                        if (!result) {
                            if (sb.isNotEmpty()) {
                                thisActivity.runOnUiThread { showDeleteError(activity, sb) }
                                break
                            }
                        }
                        thisActivity.deleteDialog?.onProgress(fe.path)
                    }
                    // complete() is reached after a break as well as after the full list.
                    thisActivity.deleteDialog?.complete()
                } catch (e: Exception) {
                    LogUtil.error(e)
                } finally {
                    thisActivity.dismissDeleteProgress()
                    ThreadUtil.endOperation(activity)
                }
            }
        }

        /**
         * Runs on the UI thread and skips the toast if the activity has died in the meantime.
         */
        private fun showDeleteError(activity: WebDavRemoteSiteActivity, sb: StringBuilder) {
            if (ActivityUtils.isAlive(activity)) {
                ToastUtil.show(activity, sb.toString(), Toast.LENGTH_LONG)
            }
        }

        /**
         * Like the download listener, it ignores ret and only sets the flag.
         */
        class DeleteCancelListener(private val userCancelled: AtomicBoolean) : ResultCallback2<Boolean?>() {
            override fun run(ret: Boolean?) {
                userCancelled.set(true)
            }
        }
    }

    /**
     * Resolves the download folder from preferences, falling back to external storage "/Temp", and
     * creates it if needed. It then lists the selection in a three-button dialog: OK downloads,
     * Cancel clears the pending file, and Change picks another folder.
     */
    @JvmStatic
    fun downloadSelectedFiles(activity: WebDavRemoteSiteActivity, webDavFile: WebDavFile?) {
        if (!activity.webDav.isConnected) return

        // Saved so that FolderSelectionCallback can reopen this flow with the same tapped file
        // after the user picks a folder.
        activity.pendingSelection = webDavFile
        var savePath = PrefUtil.getString(activity, activity.downloadDirKey)
        if (savePath == null || savePath.isEmpty()) {
            savePath = Environment.getExternalStorageDirectory().toString() + "/Temp"
        }
        val savePathFile = File(savePath)
        var canSave = savePathFile.exists() && savePathFile.isDirectory()
        if (!canSave) {
            // The folder is created as a child named savePathFile's name under its parent.
            canSave = FileUtil.ensureFolder(ImageViewerApp.appContext, savePathFile.getParentFile(), savePathFile.getName())
        }
        if (!canSave) {
            ToastUtil.showRes(activity, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT)
            return
        }

        val selectedFiles = ArrayList<WebDavFile>()
        val title = activity.getString(R.string.download)
        // The absolute folder path is substituted into the resource text, followed by a newline.
        val msg = String.format(activity.getString(R.string.ftp_download_confirm_msg) + "\n", savePathFile.getAbsolutePath())
        val sb = StringBuilder(msg)
        val start = sb.length

        val adapter: FolderListAdapter? = activity.adapter
        if (adapter != null) {
            val count = adapter.getCount()
            for (i in 0..<count) {
                val fe = adapter.getItem(i) as WebDavFile
                if (fe.isChecked) {
                    val name = fe.name
                    if (name == "." || name == "..") continue
                    // The check comes before the add, so with listLimit 3 up to four names are
                    // listed before "...more...".
                    if (selectedFiles.size <= activity.listLimit) {
                        sb.append("\u00B7 $name")
                        sb.append("\n")
                    }
                    selectedFiles.add(fe)
                }
            }
        }
        if (webDavFile != null) {
            var selectedName = webDavFile.name
            var found = false
            // The match is on name ignoring case, so a tapped "A.txt" is not added when "a.txt" is
            // already checked.
            for (fe in selectedFiles) {
                if (selectedName.equals(fe.name, ignoreCase = true)) {
                    found = true
                    break
                }
            }
            if (!found) {
                sb.append("\u00B7 $selectedName")
                sb.append("\n")
                selectedFiles.add(webDavFile)
            }
        }

        if (selectedFiles.isEmpty()) {
            ToastUtil.show(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
            return
        }
        if (selectedFiles.size > activity.listLimit) {
            sb.append("...more...\n")
        }

        // The folder path is found in the built text so it can be colored; an index of 0 or -1
        // leaves it uncolored.
        var index = sb.indexOf(savePathFile.getAbsolutePath())
        val end = if (index > 0) index + savePathFile.getAbsolutePath().length else 0
        val message = SpannableStringBuilder(sb.toString())
        if (index > 0 && end > index) {
            val c = ColorUtil.getHighlightColor(activity)
            message.setSpan(ForegroundColorSpan(c), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (message.length > start) {
            message.setSpan(AbsoluteSizeSpan(DensityUtil.dpToPx(17f).toInt()), start, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // OK passes the list captured at this moment to performDownload.
        DialogUtil.showThreeButtonDialog(activity, title, message, activity.getString(R.string.ok), { performDownload(activity, savePathFile, selectedFiles) }, activity.getString(R.string.cancel), { clearPendingSelection(activity) }, activity.getString(R.string.change), { chooseDownloadFolder(savePathFile, activity) })
    }

    /**
     * Result of the folder browser, where ret[0] is the chosen path.
     */
    class FolderSelectionCallback(private val activity: WebDavRemoteSiteActivity) : ResultCallback2<Array<String?>?>() {
        override fun run(ret: Array<String?>?) {
            // A null or empty result ends the flow and drops the pending file.
            if (ret == null || ret.size < 1) {
                activity.pendingSelection = null
                return
            }
            val selectedDir = File(ret[0])
            // A valid folder becomes the saved download folder. downloadSelectedFiles then runs
            // again and reads that preference, so the confirmation reappears with the new path.
            if (selectedDir.isDirectory && selectedDir.exists()) {
                PrefUtil.setString(ImageViewerApp.appContext, activity.downloadDirKey, selectedDir.getAbsolutePath())
                val target = activity.pendingSelection
                if (target != null) {
                    downloadSelectedFiles(activity, target)
                    return
                }
            }
            // Reached when the folder is invalid or no file is pending.
            activity.pendingSelection = null
        }
    }

    /**
     * Opens the folder browser at the save path; if that is missing, it starts at the parent, or
     * at the external storage root when the parent is missing too.
     */
    private fun chooseDownloadFolder(savePathFile: File, activity: WebDavRemoteSiteActivity) {
        var path = savePathFile.getAbsolutePath()
        val folder = File(path)
        if (!folder.exists() || !folder.isDirectory()) {
            val msg = String.format(activity.getString(R.string.msg_noexist_folder), folder)
            ToastUtil.show(activity, msg, Toast.LENGTH_SHORT)
            val tmp = folder.getParentFile()
            path = if (tmp.exists() && tmp.isDirectory()) {
                tmp.getAbsolutePath()
            } else {
                Environment.getExternalStorageDirectory().getAbsolutePath()
            }
        }
        CmdBrowserDialog.show(activity, activity.getString(R.string.fav_select_folder), path, 4, "", File("/"), false, FolderSelectionCallback(activity))
    }

    /**
     * OK handler: checks the folder again, since it may have been removed while the dialog was
     * open, then sets up the progress dialog and cancel flag.
     */
    private fun performDownload(activity: WebDavRemoteSiteActivity, savePathFile: File, selectedFiles: ArrayList<WebDavFile>) {
        if (ActivityUtils.isInvalid(activity)) return

        try {
            if (activity.adapter == null) return

            if (!savePathFile.exists() || !savePathFile.isDirectory()) {
                val ret = FileUtil.ensureFolder(ImageViewerApp.appContext, savePathFile.getParentFile(), savePathFile.getName())
                if (!ret) {
                    ToastUtil.showRes(activity, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT)
                    return
                }
            }

            activity.dismissProgress()

            val userCancelled = AtomicBoolean(false)
            activity.progressDialog = WebDavCmdProgressDialog.newInstance(activity, 1, activity.getString(R.string.ftp_downloading), savePathFile.getAbsolutePath(), DownloadCancelListener(userCancelled))
            if (userCancelled.get()) return

            activity.workExecutor.execute {
                downloadFiles(userCancelled, activity, selectedFiles, savePathFile)
            }
        } finally {
            // Clears pendingSelection on every exit path, including the early returns above.
            clearPendingSelection(activity)
        }
    }

    /**
     * Worker side of the batch download.
     */
    private fun downloadFiles(userCancelled: AtomicBoolean, activity: WebDavRemoteSiteActivity, selectedFiles: ArrayList<WebDavFile>, savePathFile: File) {
        if (userCancelled.get()) return
        if (ActivityUtils.isInvalid(activity)) return

        val files = selectedFiles.toTypedArray<WebDavFile?>()
        try {
            // batchNumber starts at -1 and batchSize holds the file count, both passed as
            // single-element arrays.
            val batchNumber = IntArray(1)
            val batchSize = IntArray(1)
            batchNumber[0] = -1
            batchSize[0] = files.size
            activity.webDav.downloadFiles(files, savePathFile, batchNumber, batchSize, userCancelled, LoggingDownloadProgressListener(activity))
        } catch (e: Exception) {
            LogUtil.error(e)
        } finally {
            // The list is refreshed on the UI thread whatever the outcome: success, exception or
            // cancel.
            activity.runOnUiThread(Runnable { refreshAdapter(activity) })
            activity.dismissProgress()
        }
    }

    /**
     * Same forwarding as DownloadProgressListener, with an extra log line of index and path at
     * each file start.
     */
    class LoggingDownloadProgressListener(private val activity: WebDavRemoteSiteActivity) : WebDavClient.DownloadListener {
        override fun onFileProgress(name: String?, totalSize: Long, downloadedSize: Long, startTs: Int, lastTs: Int) {
            LogUtil.debug(activity.logTag, name + ": " + Formatter.formatFileSize(ImageViewerApp.appContext, downloadedSize))
            activity.progressDialog?.updateProgress(name, totalSize, downloadedSize, startTs, lastTs)
        }

        override fun onFileStart(index: Int, totalSize: Long, path: String?) {
            LogUtil.debug(activity.logTag, index.toString() + ": " + path)
            activity.progressDialog?.startTransfer(path, totalSize)
        }
    }

    /**
     * useFullRefresh chooses between reloading through refreshList(true) and redrawing the
     * adapter's own data.
     */
    private fun refreshAdapter(activity: WebDavRemoteSiteActivity) {
        if (!ActivityUtils.isAlive(activity)) return

        if (activity.useFullRefresh) {
            activity.refreshList(true)
        } else {
            val adapter: FolderListAdapter? = activity.adapter
            if (adapter != null) {
                adapter.refresh()
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun clearPendingSelection(activity: WebDavRemoteSiteActivity) {
        activity.pendingSelection = null
    }

    /**
     * Opens the local file picker at the saved upload folder, or at the external storage root if
     * nothing is saved or the saved path is not an existing folder.
     */
    @JvmStatic
    fun selectFilesToUpload(activity: WebDavRemoteSiteActivity) {
        if (!activity.webDav.isConnected) return

        var uploadPath = PrefUtil.getString(activity, activity.uploadDirKey)
        if (uploadPath == null || uploadPath.isEmpty()) {
            uploadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
        } else {
            val uploadPathFile = File(uploadPath)
            if (!uploadPathFile.exists() || !uploadPathFile.isDirectory()) {
                uploadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            }
        }
        SelectFileBrowserDialog.show(
            activity,
            activity.getString(R.string.ftp_select_files_foruploaidg),
            uploadPath,
            14,
            File("/"),
            SelectFilesCallback(activity),
        )
    }

    /**
     * Handles the picker result. It stores the browsed folder as the next starting point, lists
     * the entries and asks to confirm an upload to the current remote path.
     */
    class SelectFilesCallback(private val activity: WebDavRemoteSiteActivity) : BiCallback<Array<FileEntry>?, String?>() {
        override fun onResult(ret: Array<FileEntry>?, path: String?) {
            if (ActivityUtils.isInvalid(activity) || ret == null) return

            if (ret.size == 0) {
                ToastUtil.show(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
                return
            }

            // A null or empty path leaves the saved upload folder unchanged.
            if (path != null && path.length > 0) {
                PrefUtil.setString(activity, activity.uploadDirKey, path)
            }

            val currentPath = activity.currentPath.path()
            val title = activity.getString(R.string.ftp_upload_confirm)
            val msg = String.format(activity.getString(R.string.ftp_upload_confirm_msg) + "\n", currentPath)
            val sb = SpannableStringBuilder(msg)
            val start = sb.length

            val selectedFiles = ArrayList<File>()
            for (i in ret.indices) {
                // The entry's name is used as the full local path.
                val srcFile = File(ret[i].name)
                // Only entries with isHidden or isReadOnly set are listed and uploaded; isReadOnly
                // entries also get the folder label appended.
                if (ret[i].isHidden || ret[i].isReadOnly) {
                    // Checked before the add, so up to listLimit + 1 names are listed.
                    if (selectedFiles.size <= activity.listLimit) {
                        sb.append("\u00B7 " + srcFile.getName())
                        if (ret[i].isReadOnly) {
                            sb.append("(" + activity.getString(R.string.file_info_folder) + ")")
                        }
                        sb.append("\n")
                    }
                    selectedFiles.add(srcFile)
                }
            }
            if (selectedFiles.size > activity.listLimit) {
                sb.append("...more...\n")
            }
            val str = sb.toString()
            // The first occurrence of the remote path in the text is colored.
            val idx = str.indexOf(currentPath)
            if (idx >= 0) {
                val c = ColorUtil.getHighlightColor(activity)
                sb.setSpan(ForegroundColorSpan(c), idx, idx + currentPath.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (sb.length > start) {
                sb.setSpan(AbsoluteSizeSpan(DensityUtil.dpToPx(17f).toInt()), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The confirm dialog opens even when no entry passed the filter, in which case it
            // lists no bullets.
            DialogUtil.showConfirmDialog(activity, title, sb, UploadConfirmCallback(activity, activity, selectedFiles))
        }
    }

    /**
     * Both activity parameters receive the same instance from SelectFilesCallback.
     */
    class UploadConfirmCallback(private val activity: WebDavRemoteSiteActivity, private val thisActivity: WebDavRemoteSiteActivity, private val selectedFiles: ArrayList<File>) : ResultCallback2<Boolean?>() {
        override fun run(ret: Boolean?) {
            if (ret == true && ActivityUtils.isAlive(activity)) {
                thisActivity.dismissProgress()

                val ab = AtomicBoolean(false)
                thisActivity.progressDialog = WebDavCmdProgressDialog.newInstance(activity, 2, thisActivity.getString(R.string.ftp_uploading), thisActivity.currentPath.path(), UploadCancelListener(ab))
                // If the flag was set while the dialog was being created, the upload never starts.
                if (ab.get()) return

                thisActivity.workExecutor.execute { uploadFiles(ab, activity, selectedFiles, thisActivity) }
            }
        }

        /**
         * Worker side of the upload. The remote target is read from currentPath when the work
         * runs, so navigating between confirming and the start changes the destination.
         */
        private fun uploadFiles(userCancelled: AtomicBoolean, activity: WebDavRemoteSiteActivity, selectedFiles: ArrayList<File>, thisActivity: WebDavRemoteSiteActivity) {
            if (userCancelled.get()) return

            if (ActivityUtils.isAlive(activity)) {
                val files = selectedFiles.toTypedArray<File?>()
                try {
                    thisActivity.webDav.uploadFiles(files, 0, thisActivity.currentPath.path(), userCancelled, UploadProgressListener(thisActivity, activity))
                } catch (e: Exception) {
                    LogUtil.error(e)
                } finally {
                    // Dismissal and endOperation run on every outcome, as long as the activity was
                    // alive at the start.
                    thisActivity.dismissProgress()
                    ThreadUtil.endOperation(activity)
                }
            }
        }

        /**
         * Ignores ret and only marks the upload as cancelled.
         */
        class UploadCancelListener(private val userCancelled: AtomicBoolean) : ResultCallback2<Boolean?>() {
            override fun run(ret: Boolean?) {
                userCancelled.set(true)
            }
        }

        /**
         * Forwards the client's upload callbacks to the current progress dialog and logs the
         * folder and file indices at each start.
         */
        class UploadProgressListener(private val activity: WebDavRemoteSiteActivity, private val thisActivity: WebDavRemoteSiteActivity) : WebDavClient.UploadListener {
            override fun onFileProgress(name: String?, totalSize: Long, transferredSize: Long, startTs: Int, LastTs: Int) {
                activity.progressDialog.updateProgressAsync(name, transferredSize, totalSize, LastTs, startTs)
            }

            override fun onFileStart(indexOfParentDir: Int, indexOfFile: Int, totalSize: Long, path: String?) {
                LogUtil.debug(activity.logTag, "$indexOfParentDir/$indexOfFile: $path")
                activity.progressDialog.startBatch(path, totalSize)
            }
        }
    }

    /**
     * Calls onRefresh after delayMillis through the activity's handler. The activity is checked
     * only when scheduling, not when the call fires.
     */
    @JvmStatic
    fun scheduleRefresh(activity: WebDavRemoteSiteActivity, delayMillis: Long) {
        if (ActivityUtils.isInvalid(activity)) return

        activity.handler.postDelayed({ callOnRefresh(activity) }, delayMillis)
    }

    private fun callOnRefresh(activity: WebDavRemoteSiteActivity) {
        activity.onRefresh()
    }

    /**
     * Posts any runnable with the same scheduling check as scheduleRefresh.
     */
    @JvmStatic
    fun runDelayed(activity: WebDavRemoteSiteActivity, runnable: Runnable, delayMillis: Long) {
        if (ActivityUtils.isInvalid(activity)) return

        activity.handler.postDelayed(runnable, delayMillis)
    }

    /**
     * Stops streaming only on an explicit yes; no, or dismissing the dialog, does nothing.
     */
    @JvmStatic
    fun confirmStopStreaming(activity: WebDavRemoteSiteActivity) {
        DialogUtil.showYesNoDialog(activity, activity.getString(R.string.streaming), activity.getString(R.string.msg_do_you_stop_streaming), object : ResultCallback2<Boolean?>() {
            override fun run(ret: Boolean?) {
                if (ret == true) {
                    activity.stopStreaming()
                }
            }
        })
    }
}
