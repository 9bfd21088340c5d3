/*
 * Extension functions on DropboxFileBrowserAct run three actions against the Dropbox account:
 * delete, download and upload. Each one gathers its items, either from the selected adapter rows
 * or from files picked in a local browser dialog. It then builds a confirmation text listing at
 * most 200 names plus folder and file counts. Only after the user confirms does it start the
 * matching background task with the activity's dbxClient. The download flow can loop: its Change
 * button opens a folder picker, stores the choice under downloadPathKey and calls
 * downloadSelectedFiles again, so the dialog is rebuilt for the new folder.
 */
package org.test.flashtest.browser.dropbox

import android.os.Environment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.Toast

import model.FileItem
import dialog.BiCallback
import dialog.ResultCallback2
import app.dropbox.browser.FileEntry
import ftp.command.RemoteFile
import prefs.AppPrefs
import app.dialog.DialogHelper2

import java.io.File

import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog
import org.test.flashtest.browser.dropbox.task.DeleteFileTask
import org.test.flashtest.browser.dropbox.task.DownloadFileTask
import org.test.flashtest.browser.dropbox.task.UploadFileTask2
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.FileMgr
import org.test.flashtest.util.ToastUtil

/**
 * Confirms and deletes the selected entries plus curFile, the item the action started from, unless
 * curFile is already among them. Nothing happens when the activity is inactive, and gathering
 * nothing ends in a toast instead of a dialog.
 */
fun DropboxFileBrowserAct.deleteSelectedFiles(curFile: FileItem?) {
    if (!isActive)
        return
    // Holds the FileEntry objects that DeleteFileTask will remove.
    var copyToFiles = ArrayList<FileEntry?>()


    val title = getString(R.string.explorer_confirm_delete)
    val sbInfo0 = StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n\n")
    val sbInfo1 = StringBuilder()

    var fileCount = 0
    var folderCount = 0

    // pane 0 is the left one; item type 2 is a folder
    val adapter = if (viewMode == 0) listAdapter else gridAdapter
    // The list adapter serves viewMode 0 and the grid adapter any other mode; a null adapter or
    // item list leaves copyToFiles empty, which ends in the no-selection toast.
    adapter?.items?.forEach {
        if (it.selected) {
            copyToFiles.add(it.entry)
            val name = it.name
            // The check runs after the add, so the 200th item is listed and the 201st is not,
            // while the counts below still cover every selected item.
            if (copyToFiles.size <= 200) {
                if (it.type == 2)
                    sbInfo1.append("\u00B7 ${name}(${getString(R.string.file_info_folder)})" + "\n")
                else
                    sbInfo1.append("\u00B7 ${name}" + "\n")
            }
            if (it.type == 2)
                ++folderCount
            else
                ++fileCount
        }
    }

    // curFile is compared by its entry, so it is added only once even when it is also selected;
    // its name is appended without the 200-name check.
    if (curFile != null && !copyToFiles.contains(curFile.entry)) {
        if (curFile.type == 2)
            sbInfo1.append("\u00B7 ${curFile.name}(${getString(R.string.file_info_folder)})" + "\n")
        else
            sbInfo1.append("\u00B7 ${curFile.name}" + "\n")
        if (curFile.type == 2)
            ++folderCount
        else
            ++fileCount
        copyToFiles.add(curFile.entry)
    }
    if (copyToFiles.size == 0) {
        ToastUtil.show(this, this.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    }

    // Marks that names beyond the first 200 were left out of the listing.
    if (copyToFiles.size > 200)
        sbInfo1.append("...more..." + "\n")

    val infoStr = String.format("%s: %d, %s: %d\n", getString(R.string.folder), folderCount, getString(R.string.file), fileCount)
    sbInfo0.append(infoStr)

    DialogHelper2.showYesNoDialog(this, title, sbInfo0.append(sbInfo1).toString(), object : ResultCallback2<Boolean>() {
        override fun run(result: Boolean?) {
            // The task starts only on an explicit yes while the activity is not destroyed, and
            // stopLoading runs before it.
            if (result == true && !ActivityUtil.isActivityDestroyed(this@deleteSelectedFiles)) {
                stopLoading()
                DeleteFileTask(this@deleteSelectedFiles, dbxClient, copyToFiles, object : ResultCallback2<Boolean>() {
                    override fun run(result: Boolean?) {
                        // The list is refreshed only when the deletion reports success.
                        if (result == true && ActivityUtil.isAlive(this@deleteSelectedFiles)) {
                            refreshList()
                        }
                    }

                }).startTask(null)
            }
        }
    })
}


/**
 * Builds the download confirmation for selected entries that carry metadata. The target comes from
 * the downloadPathKey preference, falling back to a Temp folder on external storage when that
 * preference is null or empty.
 */
fun DropboxFileBrowserAct.downloadSelectedFiles() {
    if (!isActive)
        return
    var downloadPath = AppPrefs.getStringPref(this, downloadPathKey)
    if (downloadPath == null || downloadPath.isEmpty())
        downloadPath = "${Environment.getExternalStorageDirectory()}/Temp"

    val downloadFolder = File(downloadPath)
    // A failure here only shows a toast and the dialog still opens; startDownload checks again and
    // stops if the folder still cannot be created.
    if (!downloadFolder.exists() || !downloadFolder.isDirectory) {
        if (!FileMgr.createFolder(ImageViewerApp.instance, downloadFolder.parentFile, downloadFolder.name))
            ToastUtil.show(this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT)
    }

    val copyToFiles = ArrayList<Any?>()

    val title = getString(R.string.popup_menitem_download)
    val sbInfo0 = StringBuilder(String.format((getString(R.string.ftp_download_confirm_msg) + "\n"), downloadFolder.absolutePath))
    val sbInfo1 = StringBuilder()

    var fileCount = 0
    var folderCount = 0

    // pane 0 is the left one; item type 2 is a folder
    val adapter = if (viewMode == 0) listAdapter else gridAdapter
    adapter?.items?.forEach {
        if (it.selected) {
            val item = it.entry
            // Entries without metadata are skipped entirely, neither listed nor counted. The
            // metadata, not the FileEntry, is what DownloadFileTask receives.
            if (item != null && item.metadata != null) {
                val name = it.name
                copyToFiles.add(item.metadata)
                if (copyToFiles.size <= 200)
                    sbInfo1.append("\u00B7 ${name}${if (it.type == 2) "(${getString(R.string.file_info_folder)})" else ""}")
                    .append("\n")
                if (it.type == 2)
                    ++folderCount
                else
                    ++fileCount
            }
        }
    }

    if (copyToFiles.size == 0) {
        ToastUtil.show(this, this.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    }

    if (copyToFiles.size > 200)
        sbInfo1.append("...more..." + "\n")

    val infoStr = String.format("%s: %d, %s: %d\n", getString(R.string.folder), folderCount, getString(R.string.file), fileCount)
    sbInfo0.append(infoStr)

    sbInfo0.append(sbInfo1)

    // Finds the folder path inside the message so it can be tinted with the accent colour; an
    // index of 0 or -1 leaves the text plain. A path found at index 20 with 15 characters is
    // spanned from 20 to 35, end exclusive.
    var downloadPathStrStartPos = sbInfo0.indexOf(downloadFolder.absolutePath)
    val downloadPathStrEndPos = if (downloadPathStrStartPos > 0) downloadPathStrStartPos + downloadFolder.absolutePath.length else 0
    val infoStr2 = StringBuilder(sbInfo0.toString())

    val sb = SpannableStringBuilder(infoStr2.toString())
    if (downloadPathStrStartPos > 0 && downloadPathStrEndPos > downloadPathStrStartPos) {
        var cl = ColorUtil.getAccentColor(this)
        val sp = ForegroundColorSpan(cl)
        sb.setSpan(sp, downloadPathStrStartPos, downloadPathStrEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // OK starts the download, Cancel calls the empty handler, and Change opens the folder picker.
    DialogHelper2.showNeutralDialog(this, title, sb, getString(R.string.ok), {
        startDownload(this@downloadSelectedFiles, downloadFolder, copyToFiles)
    }, getString(R.string.cancel), { onDownloadCancel() }, getString(R.string.change), {
        chooseDownloadFolder(downloadFolder, this@downloadSelectedFiles)
    })
}

/**
 * Checks again that the activity is active and not destroyed and that the folder exists, then
 * hands the metadata list and absolute folder path to DownloadFileTask.
 */
private fun startDownload(activity: DropboxFileBrowserAct, downloadFolder: File, copyToFiles: ArrayList<Any?>) {
    if (!activity.isActive || ActivityUtil.isActivityDestroyed(activity))
        return
    if (!downloadFolder.exists() || !downloadFolder.isDirectory) {
        if (!FileMgr.createFolder(ImageViewerApp.instance, downloadFolder.parentFile, downloadFolder.name)) {
            ToastUtil.show(activity, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT)
            return
        }
    }
    DownloadFileTask(activity, activity.dbxClient, copyToFiles, downloadFolder.absolutePath, true, object : ResultCallback2<Boolean>() {
        override fun run(result: Boolean?) {
            if (result == true) {
            }
            // Refreshes once the task ends, whatever its result, as long as the activity is alive.
            if (ActivityUtil.isAlive(activity)) {
                activity.refreshList()
            }
        }
    }).startTask(null)
}

// Nothing to do when the download is cancelled.
private fun onDownloadCancel() {

}

/**
 * Opens a folder picker at the current download folder. If that folder no longer exists, it warns
 * and starts at the folder's parent, or at the external storage root when the parent is missing
 * too.
 */
private fun chooseDownloadFolder(downloadFolder: File, activity: DropboxFileBrowserAct) {
    val nowPath = downloadFolder.absolutePath
    var curPath: String? = nowPath
    val curFolder = File(curPath)
    if (!curFolder.exists() || !curFolder.isDirectory) {
        ToastUtil.show(activity, String.format(activity.getString(R.string.msg_noexist_folder), curFolder), Toast.LENGTH_SHORT)
        val sdCardDir = curFolder.parentFile
        if (sdCardDir.exists() && sdCardDir.isDirectory)
            curPath = sdCardDir.absolutePath
        else
            curPath = Environment.getExternalStorageDirectory().absolutePath
    }
    // Only the first returned path is used. A choice that is not an existing directory is dropped,
    // with no preference saved and no confirmation reopened.
    CmdBrowserDialog.createDialogWithRoot(activity, activity.getString(R.string.fav_select_folder), curPath, 4, "", File("/"), false, object : ResultCallback2<Array<String>>() {
        override fun run(result: Array<String>?) {
            if (result == null || result.size == 0)
                return
            if (ActivityUtil.isActivityDestroyed(activity))
                return
            val downloadFolder = File(result[0])
            if (downloadFolder.isDirectory && downloadFolder.exists()) {
                AppPrefs.setStringPref(activity, activity.downloadPathKey, downloadFolder.absolutePath)

                // Re-entering downloadSelectedFiles rebuilds the confirmation from the preference
                // just saved, using the adapter's current selection.
                activity.downloadSelectedFiles()
            }
        }
    })
}


/**
 * Lets the user pick local files and confirm uploading them to currentPath.
 */
fun DropboxFileBrowserAct.uploadFiles() {
    if (!isActive)
        return
    // A missing, empty or no-longer-valid stored path falls back to the external storage root, so
    // the picker opens there instead.
    var uploadPath = AppPrefs.getStringPref(this, uploadPathKey)
    if (uploadPath == null || uploadPath.isEmpty()) {
        uploadPath = Environment.getExternalStorageDirectory().absolutePath
    } else {
        val folder = File(uploadPath)
        if (!folder.exists() || !folder.isDirectory)
            uploadPath = Environment.getExternalStorageDirectory().absolutePath
    }
    SelectFileBrowserDialog.showDialog(this, getString(R.string.ftp_select_files_foruploaidg),
            uploadPath!!, 14,
            File("/"),
            object : BiCallback<Any?, Any?>() {
                override fun onResult(files: Any?, folder: Any?) {
                    // files holds the selected files and folder the folder they were picked from.
                    selectFiles(files as Array<RemoteFile>?, folder as String?)
                }

                // Silently drops a null result or a destroyed activity and warns on an empty
                // selection. Otherwise it stores the picked-from folder under uploadPathKey for
                // the next upload.
                fun selectFiles(files: Array<RemoteFile>?, folder: String?) {
                    if (files == null || ActivityUtil.isActivityDestroyed(this@uploadFiles))
                        return
                    if (files.size < 1) {
                        ToastUtil.show(this@uploadFiles, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
                        return
                    }
                    if (folder != null && folder.length > 0)
                        AppPrefs.setStringPref(this@uploadFiles, uploadPathKey, folder)


                    val title = getString(R.string.ftp_upload_confirm)
                    // The root, whose path is "", is named "/" as the path bar names it.
                    val shownPath = if (currentPath.isEmpty()) "/" else currentPath
                    val sbInfo0 = StringBuilder(String.format((getString(R.string.ftp_upload_confirm_msg) + "\n"), shownPath))
                    val sbInfo1 = StringBuilder()

                    var fileCount = 0
                    var folderCount = 0

                    val copyToFiles = ArrayList<File>()
                    // Each it.name is treated as a full local path. Only paths that exist as a
                    // file or folder go into copyToFiles, but every entry is listed and counted,
                    // and an entry that is neither counts as a file.
                    files.forEach {
                        val name = File(it.name)
                        if (name.isFile || name.isDirectory) {
                            copyToFiles.add(name)
                        }
                        // The cap follows copyToFiles, so entries that were not added do not use
                        // up any of the 200 listed slots.
                        if (copyToFiles.size <= 200) {
                            sbInfo1.append("\u00B7 ${name.name}")
                            if (name.isDirectory)
                                sbInfo1.append("(${getString(R.string.file_info_folder)})")
                            sbInfo1.append("\n")
                        }
                        if (name.isDirectory)
                            ++folderCount
                        else
                            ++fileCount
                    }

                    if (copyToFiles.size > 200)
                        sbInfo1.append("...more..." + "\n")

                    val infoStr = String.format("%s: %d, %s: %d\n", getString(R.string.folder), folderCount, getString(R.string.file), fileCount)
                    sbInfo0.append(infoStr)

                    sbInfo0.append(sbInfo1)

                    // Tints the remote target path shown in the message, matching the download
                    // dialog; a match at index 0 or none leaves it plain.
                    var downloadPathStrStartPos = sbInfo0.indexOf(shownPath)
                    val downloadPathStrEndPos = if (downloadPathStrStartPos > 0) downloadPathStrStartPos + shownPath.length else 0
                    val infoStr2 = StringBuilder(sbInfo0.toString())

                    val sb = SpannableStringBuilder(infoStr2.toString())
                    if (downloadPathStrStartPos > 0 && downloadPathStrEndPos > downloadPathStrStartPos) {
                        var cl = ColorUtil.getAccentColor(this@uploadFiles)
                        val sp = ForegroundColorSpan(cl)
                        sb.setSpan(sp, downloadPathStrStartPos, downloadPathStrEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    DialogHelper2.showYesNoPromptDialog(this@uploadFiles, title, sb, object : ResultCallback2<Boolean>() {

                        override fun run(result: Boolean?) {
                            if (result == true && ActivityUtil.isAlive(this@uploadFiles)) {
                                // Uploads into currentPath as read when the user confirms, which
                                // passes "" for the root rather than the "/" shown in the message.
                                UploadFileTask2(this@uploadFiles, dbxClient, copyToFiles, currentPath, true, object : ResultCallback2<Boolean>() {

                                    override fun run(result: Boolean?) {
                                        if (result == true) {

                                        }
                                        // Refreshes after the upload whatever its result, provided
                                        // the activity is still alive.
                                        if (ActivityUtil.isAlive(this@uploadFiles)) {
                                            refreshList()
                                        }
                                    }

                                }).startTask(null)
                            }
                        }
                    })
                }

            })

}
