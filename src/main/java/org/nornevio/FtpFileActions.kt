/*
 * Turns a remote file selection into delete, download or upload requests that are queued on the
 * activity's FTP client. Each action merges the checked adapter rows with an optional extra item
 * into a RemoteFile list. It then builds a styled preview naming up to maxPreviewCount entries and
 * queues the command only from a confirmation dialog. Downloads share state through pendingFile:
 * it is set on entry, cleared by OK or Cancel, and read by changeDownloadFolder to rerun the
 * download after a new folder is saved under downloadDirKey. Uploads first pick local files
 * through a browser dialog and remember their base folder under uploadDirKey.
 */
package org.nornevio

import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import app.dialog.DialogHelper2
import dialog.BiCallback
import dialog.ResultCallback2
import ftp.FtpFile
import ftp.command.DeleteFileArrayCommand
import ftp.command.DownloadFileArrayCommand
import ftp.command.RemoteFile
import ftp.command.UploadFileArrayCommand
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.FileMgr
import org.test.flashtest.util.ScreenUtil
import org.test.flashtest.util.ToastUtil
import prefs.AppPrefs
import java.io.File
import java.util.ArrayList

/**
 * Does nothing while disconnected. Otherwise it collects checked rows, then the optional
 * selectedFile, and asks for confirmation before queuing one DeleteFileArrayCommand for the whole
 * list.
 */
fun FtpRemoteSiteActivity.deleteSelectedFiles(selectedFile: FtpFile?) {
    if (!ftpClient.isConnected) {
        return
    }
    saveScrollState()

    val selectedFiles = ArrayList<RemoteFile>()

    val title = getString(R.string.explorer_confirm_delete)
    var message = SpannableStringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n")
    // startLen marks where the name list begins, so the size span enlarges only the names and not
    // the confirmation text.
    val startLen = message.length

    folderAdapter?.let { adapter ->
        for (i in 0 until adapter.count) {
            val item = adapter.getItem(i) as FtpFile
            if (item.selected) {
                val fn = item.name
                // The current and parent directory entries are never sent to the server, even when
                // checked.
                if (fn == "." || fn == "..") continue

                // file type flag (RemoteFile): 4 for a directory, 2 for a file
                val ft = if (item.isDirectory) {
                    4
                } else if (item.isFile) {
                    2
                } else {
                    // An entry that is neither a directory nor a file is dropped. It is left out
                    // of both the list and the preview.
                    continue
                }
                selectedFiles.add(RemoteFile(fn, ft))
                if (selectedFiles.size <= maxPreviewCount) {
                    message.append("· $fn")
                    message.append("\n")
                }
            }
        }
    }

    selectedFile?.let { item ->
        val fn = item.name
        // The duplicate test compares names exactly and is case-sensitive, unlike the
        // case-insensitive test in downloadSelectedFiles.
        var contained = selectedFiles.indexOfFirst { it.name == fn } != -1
        // The extra item's name goes into the preview regardless of the preview limit. The item
        // itself is added only when its type flag is positive.
        if (!contained) {
            // add selected file
            message.append("· $fn")
            message.append("\n")
            val ft = if (item.isDirectory) {
                4
            } else if (item.isFile) {
                2
            } else {
                0
            }
            if (ft > 0) {
                selectedFiles.add(RemoteFile(fn, ft))
            }
        }
    }

    // If nothing is left after merging, a toast is shown and no dialog opens.
    if (selectedFiles.size == 0) {
        ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    }
    if (selectedFiles.size > maxPreviewCount) {
        message.append("...more...\n")
    }

    // apply the size to the [message]
    if (message.length > startLen) {
        // Converting 17 dp to pixels keeps the name list the same physical size across screen
        // densities, because AbsoluteSizeSpan(int) takes pixels.
        val dp = 17f
        val sizedp = ScreenUtil.convertDpToPixel(dp)
        message.setSpan(AbsoluteSizeSpan(sizedp.toInt()), startLen, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // show warning
    DialogHelper2.showYesNoDialog(this, title, message, object : ResultCallback2<Any?>() {
            override fun run(result: Any?) {
                val b = result as Boolean?
                onConfirm(b)
            }
            // Only an exact true queues the delete, so a null or false result does nothing.
            fun onConfirm(result: Boolean?) {
                if (result == true) {
                    // folderAdapter is checked again at confirm time, so nothing is queued if it
                    // has become null meanwhile.
                    folderAdapter?.let {
                        ftpClient.enqueue(DeleteFileArrayCommand(selectedFiles))
                    }
                }
            }
        })
}

/**
 * Stores selectedFile in pendingFile first, so that a later folder change can restart this same
 * download.
 */
fun FtpRemoteSiteActivity.downloadSelectedFiles(selectedFile: FtpFile?) {
    if (!ftpClient.isConnected) {
        return
    }
    this.pendingFile = selectedFile
    var pref = AppPrefs.getStringPref(this, downloadDirKey)
    // An unset preference falls back to a Temp folder under external storage.
    if (pref.isNullOrEmpty()) {
        // default download folder
        pref = Environment.getExternalStorageDirectory().toString() + "/Temp"
    }
    val dirTemp = File(pref)
    // A failed creation here only shows a toast and the dialog still opens. downloadToFolder tries
    // to create the folder again before queuing.
    if (!dirTemp.exists() || !dirTemp.isDirectory) {
        val succ = FileMgr.createFolder(ImageViewerApp.instance, dirTemp.parentFile, dirTemp.name)
        if (!succ) {
            val errmsg = R.string.failed_to_create_download_folder
            ToastUtil.show(this, errmsg, Toast.LENGTH_SHORT)
        }
    }

    val selectedFiles = ArrayList<RemoteFile>()
    val title = getString(R.string.download)
    // The folder path is formatted into the header and startLen is taken after it, so the path
    // keeps the default size while the names are enlarged.
    var message = String.format(getString(R.string.ftp_download_confirm_msg)+"\n", dirTemp.absolutePath)
    val _message = StringBuilder(message)
    val startLen = _message.length
    folderAdapter?.let { adapter ->
        for (i in 0 until adapter.count) {
            val item = adapter.getItem(i) as FtpFile
            if (item.selected) {
                val fn = item.name
                if (fn == "." || fn == "..") continue

                // The name is appended before the item joins the list. Size below the limit here
                // matches the after-add "<=" test used for deletes.
                if (selectedFiles.size < maxPreviewCount) {
                    _message.append("· $fn")
                    _message.append("\n")
                }

                val ft = if (item.isDirectory) {
                    4
                } else if (item.isFile) {
                    2
                } else {
                    continue
                }
                // Download entries also carry the remote size, unlike delete entries.
                selectedFiles.add(RemoteFile(fn, ft, item.size))
            }
        }
    }

    selectedFile?.let { item ->
        val fn = item.name
        var contained = false
        for (itm in selectedFiles) {
            // Case-insensitive, so "A.txt" and "a.txt" count as the same item.
            if (fn.equals(itm.name, true)) {
                contained = true
                break
            }
        }

        if (!contained) {
            // add selected file
            _message.append("· $fn")
            _message.append("\n")
            val ft = if (item.isDirectory) {
                4
            } else if (item.isFile) {
                2
            } else {
                0
            }
            if (ft > 0) {
                selectedFiles.add(RemoteFile(fn, ft, item.size))
            }
        }
    }

    if (selectedFiles.size == 0) {
        ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    }

    if (selectedFiles.size > maxPreviewCount) {
        _message.append("...more...\n")
    }

    // Finds the path again in the finished text so it can be coloured. For example, a path
    // starting at index 12 with 17 characters gives a span from 12 to 29. An index of 0 or -1
    // leaves the path uncoloured.
    val startIndex = _message.indexOf(dirTemp.absolutePath)
    var endIndex = 0
    if (startIndex > 0) {
        endIndex = startIndex + dirTemp.absolutePath.length
    }

    // apply the size & color to the [message]
    message = _message.toString()
    // message is rebuilt from _message, so the indices found above still line up with spMessage.
    val spMessage = SpannableStringBuilder(message)
    if (startIndex > 0 && endIndex > startIndex) {
        val colorAccent = ColorUtil.getAccentColor(this)
        spMessage.setSpan(ForegroundColorSpan(colorAccent), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // The OK, Cancel and Change buttons of the dialog below lead to downloadToFolder,
    // cancelDownload and changeDownloadFolder.
    if (spMessage.length > startLen) {
        val dp = 17f
        val sizedp = ScreenUtil.convertDpToPixel(dp)
        spMessage.setSpan(AbsoluteSizeSpan(sizedp.toInt()), startLen, spMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // show warning
    DialogHelper2.showNeutralDialog(this, title, spMessage,
        getString(R.string.ok), { downloadToFolder(dirTemp, selectedFiles) },
        getString(R.string.cancel), { cancelDownload() },
        getString(R.string.change), { changeDownloadFolder(dirTemp) }
    )
}

/**
 * Handles the OK button of the download dialog by queuing the download into dirTemp.
 */
private fun FtpRemoteSiteActivity.downloadToFolder(dirTemp: File, selectedFiles: ArrayList<RemoteFile>) {
    if (this.isFinishing) {
        return
    }
    try {
        folderAdapter?.let {
            // Because && binds tighter than ||, createFolder runs only when dirTemp is missing or
            // is not a directory.
            if (dirTemp.exists() && dirTemp.isDirectory || FileMgr.createFolder(ImageViewerApp.instance, dirTemp.parentFile, dirTemp.name)) {
                ftpClient.enqueue(DownloadFileArrayCommand(selectedFiles, dirTemp.absolutePath))
            } else {
                ToastUtil.show(this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT)
            }
        }
    } finally {
        // The finally block clears pendingFile after queuing, after the toast, or on an exception,
        // so a later folder change cannot restart this download.
        this.pendingFile = null
    }
}

private fun FtpRemoteSiteActivity.cancelDownload() {
    // Clearing pendingFile means nothing restarts after Cancel.
    this.pendingFile = null
}

private fun FtpRemoteSiteActivity.changeDownloadFolder(dirTemp: File) {
    var startPath = dirTemp.absolutePath
    val startDir = File(startPath)
    // A missing start folder is reported by toast. Browsing then starts from its parent, or from
    // the external storage root if the parent is missing too.
    if (!startDir.exists() || !startDir.isDirectory) {
        val fmt = getString(R.string.msg_noexist_folder)
        val msg = String.format(fmt, startDir)
        ToastUtil.show(this, msg, Toast.LENGTH_SHORT)
        // get its parent
        val parent = startDir.parentFile
        if (parent.exists() && parent.isDirectory) {
            startPath = parent.absolutePath
        } else {
            startPath = Environment.getExternalStorageDirectory().absolutePath
        }
    }
    CmdBrowserDialog.createDialogWithRoot(this, getString(R.string.fav_select_folder), startPath, 4, "", File("/"), false, object : ResultCallback2<Any?>() {
        override fun run(result: Any?) {
            @Suppress("UNCHECKED_CAST")
            val filepaths = result as Array<String>?
            run(filepaths)
        }
        // A null or empty result counts as a cancel and drops pendingFile. Only the first returned
        // path is used.
        fun run(filepaths: Array<String>?) {
            if (filepaths == null || filepaths.size < 1) {
                pendingFile = null
                return
            }
            val folder = File(filepaths[0])
            if (folder.isDirectory && folder.exists()) {
                // remember the download folder
                AppPrefs.setStringPref(ImageViewerApp.instance, downloadDirKey, folder.absolutePath)
                // The preference is saved first, so the rerun reads the new folder through
                // downloadDirKey and sets pendingFile again. If pendingFile is null, the folder is
                // only remembered and no dialog follows.
                val tmp = pendingFile
                if (tmp != null) {
                    downloadSelectedFiles(tmp)
                    return
                }
                pendingFile = null
            } else {
                pendingFile = null
            }
        }
    } as ResultCallback2<Array<String>>)
}

fun FtpRemoteSiteActivity.uploadSelectedFiles() {
    if (!ftpClient.isConnected) {
        return
    }

    // select local files using filer
    var initdir = AppPrefs.getStringPref(this, uploadDirKey)
    // The last upload folder is reused only if it still exists as a directory. Otherwise browsing
    // starts at the external storage root.
    if (initdir.isNullOrEmpty()) {
        initdir = Environment.getExternalStorageDirectory().absolutePath
    } else {
        val d = File(initdir)
        if (!d.exists() || !d.isDirectory) {
            initdir = Environment.getExternalStorageDirectory().absolutePath
        }
    }

    SelectFileBrowserDialog.showDialog(this, getString(R.string.ftp_select_files_foruploaidg),
        initdir, 14, File("/"),
        object : BiCallback<Any?, Any?>() {
            override fun onResult(result1: Any?, result2: Any?) {
                // result1 holds the chosen entries and result2 holds the folder they were chosen
                // from.
                @Suppress("UNCHECKED_CAST") val objArr =
                    result1 as Array<RemoteFile>?
                val baseFolderPath = result2 as String?
                onUploadFilesChosen(objArr, baseFolderPath)
            }

            fun onUploadFilesChosen(objArr: Array<RemoteFile>?, baseFolderPath: String?) {
                // A null array returns silently, while an empty array shows a toast.
                if (objArr == null) {
                    return
                }
                if (objArr.size == 0) {
                    ToastUtil.show(
                        this@uploadSelectedFiles,
                        getString(R.string.msg_noselect_file),
                        Toast.LENGTH_SHORT
                    )
                    return
                }

                if (baseFolderPath != null && baseFolderPath.isNotEmpty()) {
                    // remember the upload base folder
                    AppPrefs.setStringPref(this@uploadSelectedFiles, uploadDirKey, baseFolderPath)
                }

                // cwd fills the message now. The command at confirm time reads workingDir again.
                val cwd = ftpClient.workingDir
                val title: String = getString(R.string.ftp_upload_confirm)
                var message = String.format(getString(R.string.ftp_upload_confirm_msg)+"\n", cwd)
                val spMessage = SpannableStringBuilder(message)
                val startLen = spMessage.length

                val toUpload = ArrayList<RemoteFile>()
                for (i in objArr.indices) {
                    val f = File(objArr[i].name)
                    // Only entries flagged isLink or isDirectory are kept, and the rest are
                    // dropped without notice. The preview shows the last path segment, with a
                    // folder label for directories.
                    if (objArr[i].isLink || objArr[i].isDirectory) {
                        toUpload.add(objArr[i])
                        if (toUpload.size <= maxPreviewCount) {
                            spMessage.append("· ${f.name}")
                            if (objArr[i].isDirectory) {
                                spMessage.append("(${getString(R.string.file_info_folder)})")
                            }
                            spMessage.append("\n")
                        }
                    }
                }

                if (toUpload.size > maxPreviewCount) {
                    spMessage.append("...more...\n")
                }
                message = spMessage.toString()

                // apply color to the [spMessage]
                val startIndex = message.indexOf(cwd, 0, false)
                // The search for cwd is case-sensitive, and unlike the download dialog a match at
                // index 0 is still coloured.
                if (startIndex >= 0) {
                    val colorAccent = ColorUtil.getAccentColor(this@uploadSelectedFiles)
                    spMessage.setSpan(ForegroundColorSpan(colorAccent), startIndex, startIndex+cwd.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // apply size
                if (spMessage.length > startLen) {
                    val dp = 17f
                    val sizedp = ScreenUtil.convertDpToPixel(dp)
                    spMessage.setSpan(AbsoluteSizeSpan(sizedp.toInt()), startLen, spMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // show confirmation
                DialogHelper2.showYesNoDialog(this@uploadSelectedFiles, title, spMessage, object : ResultCallback2<Any?>() {
                        override fun run(result: Any?) {
                            val b = result as Boolean?
                            onConfirm(b)
                        }
                        fun onConfirm(result: Boolean?) {
                            if (result == true) {
                                // Only an exact true queues the upload, targeting the working
                                // directory current at that moment.
                                ftpClient.enqueue(UploadFileArrayCommand(toUpload, ftpClient.workingDir))
                            }
                        }
                    })
            }
        })
}
