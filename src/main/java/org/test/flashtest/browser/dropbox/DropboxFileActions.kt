/*
 * Extension functions on DropboxFileBrowserAct that turn the pending selection of the current tab
 * into delete, download and upload requests. Each entry point returns early unless isReady. It
 * builds a confirmation message that lists up to 200 names along with folder and file counts. Only
 * after the user confirms does it build a DeleteFileTask, DownloadFileTask or UploadFileTask2 with
 * the activity's client. Download and upload save the last used folder under downloadPathKey or
 * uploadPathKey through PrefUtil, so the next call starts from it. Task callbacks call refreshList
 * only while ActivityUtils reports the activity alive.
 */
package org.test.flashtest.browser.dropbox

import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import dialog.BiCallback
import dialog.ResultCallback2
import app.dropbox.browser.DropboxEntry
import org.test.flashtest.util.DialogUtil
import app.grid.CacheEntry
import app.ftp.core.FileEntry
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog
import org.test.flashtest.browser.dropbox.task.DeleteFileTask
import org.test.flashtest.browser.dropbox.task.DownloadFileTask
import org.test.flashtest.browser.dropbox.task.UploadFileTask2
import org.test.flashtest.util.ActivityUtils
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.FileUtil
import org.test.flashtest.util.ToastUtil
import prefs.PrefUtil
import java.io.File

/**
 * Collects every item whose isPending is not false from localPanel when currentTab is 0, otherwise
 * from remotePanel, plus the optional entry, then asks for confirmation before deleting. The
 * sourceItem objects, not the CacheEntry wrappers, are what DeleteFileTask receives.
 */
fun DropboxFileBrowserAct.confirmDeleteFiles(entry: CacheEntry?) {
    if (!this.isReady) {
        return
    }
    // Every selected sourceItem goes here, but only the first 200 also get a name line in info,
    // while N and D count all of them. Example: 250 pending items give 200 name lines, a trailing
    // ...more... line and counts that sum to 250.
    val entries = java.util.ArrayList<DropboxEntry?>()
    val title = getString(R.string.explorer_confirm_delete)
    val msg = StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n\n")
    // N counts entries whose kind is not 2, and D counts those with kind 2, which are also the
    // ones shown with the folder label.
    var N = 0
    var D = 0
    val info = StringBuilder()
    if (this.currentTab == 0) {
        val lp = localPanel
        lp?.items?.let { items ->
            for (item in items) {
                if (item.isPending == false) continue
                val src = item.sourceItem
                entries.add(src)
                if (entries.size <= 200) {
                    if (item.kind == 2) {
                        info.append("· " + item.name + "(" + getString(R.string.file_info_folder) + ")\n")
                    } else {
                        info.append("· " + item.name + "\n")
                    }
                }
                if (item.kind == 2) {
                    D++
                } else {
                    N++
                }
            }
        }
    } else {
        val rp = remotePanel
        rp?.items?.let { items ->
            for (item in items) {
                if (item.isPending == false) continue
                val src = item.sourceItem
                entries.add(src)
                if (entries.size <= 200) {
                    if (item.kind == 2) {
                        info.append("· " + item.name + "(" + getString(R.string.file_info_folder) + ")\n")
                    } else {
                        info.append("· " + item.name + "\n")
                    }
                }
                if (item.kind == 2) {
                    D++
                } else {
                    N++
                }
            }
        }
    }

    // The entry argument is added only when its sourceItem is not already among the pending items,
    // so an item that is both pending and passed in is listed and counted once.
    if (entry != null && !entries.contains(entry.sourceItem)) {
        if (entry.kind == 2) {
            info.append("· " + entry.name + "(" + getString(R.string.file_info_folder) + ")\n")
        } else {
            info.append("· " + entry.name + "\n")
        }
        if (entry.kind == 2) {
            D++
        } else {
            N++
        }
        entries.add(entry.sourceItem)
    }

    // With nothing pending and no extra entry, only a toast is shown and no dialog opens.
    if (entries.size == 0) {
        ToastUtil.show(this, getString(R.string.msg_noselect_file), 0)
        return
    }
    if (entries.size > 200) {
        info.append("...more...\n")
    }
    msg.append(String.format("%s: %d, %s: %d\n", getString(R.string.folder), D, getString(R.string.file), N))
    msg.append(info)
    // Runs when the confirm dialog closes; a null result counts as a refusal, and the activity may
    // have finished while the dialog was open, so that is checked before any work starts.
    val okListener: ResultCallback2<Boolean> = object : ResultCallback2<Boolean>() {
        override fun run(result: Boolean?) {
            val confirm = result ?: false
            if (confirm != true) return
            if (ActivityUtils.isFinished(this@confirmDeleteFiles)) {
                return
            }
            this@confirmDeleteFiles.prepareTask()
            // The task's own callback refreshes the list only on success and only if the activity
            // is still alive; after a failure the list is left as it was.
            val task: DeleteFileTask = DeleteFileTask(this@confirmDeleteFiles, this@confirmDeleteFiles.client, entries, object : ResultCallback2<Boolean>() {
                override fun run(result: Boolean?) {
                    val success = result ?: false
                    if (success && ActivityUtils.isAlive(this@confirmDeleteFiles)) {
                        this@confirmDeleteFiles.refreshList()
                    }
                }
            })
            task.startTask(null)
        }
    }

    DialogUtil.showConfirm(this, title, msg.toString(), okListener)
}
/**
 * Asks for confirmation to download the pending items of the current tab into the saved download
 * folder, offering to start, cancel, or pick another folder.
 */
fun DropboxFileBrowserAct.downloadSelectedFiles() {
    if (!this.isReady) {
        return
    }
    // The saved downloadPathKey value is used first; when it is null or empty, the Temp folder
    // under external storage is used instead.
    var downdir: String? = PrefUtil.getString(this, this.downloadPathKey)
    if (downdir == null || downdir.length == 0) {
        downdir = Environment.getExternalStorageDirectory().toString() + "/Temp"
    }
    val tmpDir = File(downdir)
    // A missing folder is created before the dialog is shown; if that fails, only a toast appears,
    // the dialog still opens, and startDownloadTask tries again.
    if (tmpDir.exists() == false || tmpDir.isDirectory == false) {
        if (!FileUtil.createFolder(ImageViewerApp.instance, tmpDir.parentFile, tmpDir.name)) {
            ToastUtil.showRes(this, R.string.failed_to_create_download_folder, 0)
        }
    }
    // Holds the metadata objects of pending items; items whose sourceItem or metadata is null are
    // skipped entirely and are neither listed nor counted.
    val dfs = java.util.ArrayList<Any?>()
    val title = getString(R.string.popup_menitem_download)
    var msg = String.format(getString(R.string.ftp_download_confirm_msg) + "\n", tmpDir.absolutePath)
    var N = 0
    var D = 0
    val msgWB = StringBuilder(msg)
    val info = StringBuilder()

    if (this.currentTab == 0) {
        val lp = localPanel
        lp?.items?.let { items ->
            for (item in items) {
                if (item.isPending == false) continue
                val o = item.sourceItem
                if (o?.metadata != null) {
                    val df = o.metadata
                    dfs.add(df)
                    if (dfs.size <= 200) {
                        info.append("· " + item.name + if (item.kind == 2) "(" + getString(R.string.file_info_folder) + ")" else "")
                        info.append("\n")
                    }
                    if (item.kind == 2) {
                        D++
                    } else {
                        N++
                    }
                }
            }
        }
    } else {
        // ############################################################
        // isPending 이 true 인 원격 항목의 metadata 를 모읍니다.
        // ############################################################
        val rp = remotePanel
        rp?.items?.let { items ->
            for (item in items) {
                if (item.isPending == false) continue
                val o = item.sourceItem
                if (o?.metadata != null) {
                    val df = o.metadata
                    dfs.add(df)
                    if (dfs.size <= 200) {
                        info.append("· " + item.name + if (item.kind == 2) "(" + getString(R.string.file_info_folder) + ")" else "")
                        info.append("\n")
                    }
                    if (item.kind == 2) {
                        D++
                    } else {
                        N++
                    }
                }
            }
        }
    }
    // No usable metadata at all shows the no-selection toast and stops before any dialog.
    if (dfs.size == 0) {
        ToastUtil.show(this, getString(R.string.msg_noselect_file), 0)
        return
    }
    if (dfs.size > 200) {
        info.append("...more...\n")
    }
    // msg is reused for the count line, because msgWB already starts with the confirm text that
    // contains the folder path.
    msg = String.format("%s: %d, %s: %d\n", getString(R.string.folder), D, getString(R.string.file), N)
    msgWB.append(msg)
    msgWB.append(info)
    // Finds the folder path inside the message so it can be tinted with the highlight color; a
    // start of 0 or a not-found -1 leaves the text unstyled. Example: a 20-character path found at
    // index 30 gives an end of 50, so with SPAN_EXCLUSIVE_EXCLUSIVE characters 30 through 49 are
    // colored.
    val allDownPathStart = msgWB.indexOf(tmpDir.absolutePath)
    var allDownPathEnd = 0
    if (allDownPathStart > 0) allDownPathEnd = allDownPathStart + tmpDir.absolutePath.length
    var mssgSpan: SpannableStringBuilder? = SpannableStringBuilder(msgWB.toString())
    if (allDownPathStart > 0 && allDownPathEnd > allDownPathStart) {
        val color = ColorUtil.getHighlightColor(this)
        mssgSpan!!.setSpan(ForegroundColorSpan(color), allDownPathStart, allDownPathEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // OK starts the download and Cancel does nothing. The third button opens the folder chooser,
    // which calls this function again instead of returning to this dialog.
    DialogUtil.showThreeButton(this, title, mssgSpan, getString(R.string.ok), Runnable {
        startDownloadTask(this@downloadSelectedFiles, this@downloadSelectedFiles, tmpDir, dfs)
    }, getString(R.string.cancel), Runnable {
        // nothing
    }, getString(R.string.change), Runnable {
        chooseDownloadFolder(tmpDir, this@downloadSelectedFiles, this@downloadSelectedFiles)
    })
}

/**
 * @fun chooseDownloadFolder
 * @brief 다운로드 대상 폴더를 사용자가 직접 선택하게 합니다.
 *
 *        동작 순서:
 *        1. 현재 추정된 다운로드 폴더(tmpDir)가 없으면 안전한 경로로 보정
 *        2. CmdBrowserDialog를 띄워 폴더 선택
 *        3. 선택된 폴더를 downloadPathKey에 저장
 *        4. downloadSelectedFiles()를 다시 호출하여 확인 다이얼로그 진행
 */
private fun chooseDownloadFolder(tmpDir: File, act: DropboxFileBrowserAct, activity: DropboxFileBrowserAct) {
    // When the proposed folder does not exist, a toast names it and the browser starts at its
    // parent if that is an existing directory, otherwise at the external storage root.
    var inDownpath: String? = tmpDir.absolutePath
    val dir = File(inDownpath!!)
    if (dir.exists() == false || dir.isDirectory == false) {
        var msg = act.getString(R.string.msg_noexist_folder)
        msg = String.format(msg, dir)
        ToastUtil.show(act, msg, 0)
        val parent = dir.parentFile
        inDownpath = if (parent.exists() == false || parent.isDirectory == false) {
            Environment.getExternalStorageDirectory().absolutePath
        } else {
            parent.absolutePath
        }
    }
    val root = File("/")
    CmdBrowserDialog.showDialog(act, act.getString(R.string.fav_select_folder), inDownpath,
        4, "", root, false, object : ResultCallback2<Array<String>>() {
            override fun run(result: Array<String>?) {
                val retPaths = result
                // A null or empty result means nothing was chosen, and the stored path stays
                // unchanged.
                if (retPaths == null || retPaths.size == 0) return

                // ############################################################
                // - 사용자가 폴더를 하나 선택하면 그 값을 downloadPathKey 에
                //   저장한 뒤, downloadSelectedFiles()를 다시 호출합니다.
                // - 그러면 위 downdir 계산에서 이 값이 먼저 사용됩니다.
                // ############################################################
                if (ActivityUtils.isFinished(activity)) {
                    return
                }
                // Only the first returned path is used, and it is ignored unless it is an existing
                // directory.
                val selectedFolder = File(retPaths[0])
                if (selectedFolder.isDirectory == false || selectedFolder.exists() == false) {
                    return
                }
                PrefUtil.putString(activity, act.downloadPathKey, selectedFolder.absolutePath)
                // Calling downloadSelectedFiles again reads the pending items and the saved path
                // anew, so the new confirmation dialog shows the folder just chosen.
                act.downloadSelectedFiles()
            }
        })
}

/**
 * @fun startDownloadTask
 * @brief 사용자가 확인한 경우 실제 다운로드 작업을 시작합니다.
 */
private fun startDownloadTask(act: DropboxFileBrowserAct, activity: DropboxFileBrowserAct, tmpDir: File, dfs: ArrayList<Any?>) {
    // Both checks run again because this is called from a dialog button, and state may have
    // changed since the dialog was built.
    if (!act.isReady) return
    if (ActivityUtils.isFinished(activity)) return;

    var noFolder = false
    // The folder is created again in case it is still missing; noFolder is true only when creation
    // was attempted and failed, and in that case no task is started.
    if (tmpDir.exists() == false || tmpDir.isDirectory == false) {
        noFolder = !FileUtil.createFolder(ImageViewerApp.instance, tmpDir.parentFile, tmpDir.name)
    }
    if (noFolder) {
        ToastUtil.showRes(act, R.string.failed_to_create_download_folder, 0)
    } else {
        val task: DownloadFileTask = DownloadFileTask(
            act, act.client, dfs, tmpDir.absolutePath, true, object : ResultCallback2<Boolean>() {
                override fun run(result: Boolean?) {
                    val success = result ?: false
                    if (success) {
                    } else {
                    }
                    // The list is refreshed whether the download succeeded or not, as long as the
                    // activity is alive.
                    if (ActivityUtils.isAlive(activity)) {
                        act.refreshList()
                    }
                }
            }
        )
        task.startTask(null)
    }
}


/**
 * Opens a file picker at the last upload folder, then confirms uploading the picked local files
 * into remoteDir.
 */
fun DropboxFileBrowserAct.uploadSelectedFiles() {
    if (!this.isReady) {
        return
    }
    // Falls back to the external storage root when the saved uploadPathKey value is empty or no
    // longer an existing directory.
    var initPath = PrefUtil.getString(this, this.uploadPathKey)
    if (initPath == null || initPath.length == 0) {
        initPath = Environment.getExternalStorageDirectory().absolutePath
    } else {
        val tmpDir = File(initPath)
        if (tmpDir.exists() == false || tmpDir.isDirectory == false) {
            initPath = Environment.getExternalStorageDirectory().absolutePath
        }
    }
    val root = File("/")
    SelectFileBrowserDialog.showDialog(this, getString(R.string.ftp_select_files_foruploaidg), initPath,
        14,
        root, object : BiCallback<Array<FileEntry?>, String>() {
        override fun onResult(fileItems: Array<FileEntry?>?, rets: String?) {
            // A null array returns silently, while an empty array shows the no-selection toast.
            if (fileItems == null) {
                return
            }

            if (ActivityUtils.isFinished(this@uploadSelectedFiles)) {
                return
            }
            if (fileItems.size < 1) {
                ToastUtil.show(this@uploadSelectedFiles, getString(R.string.msg_noselect_file), 0)
                return
            }
            // rets is stored as the next starting folder only when it is non-empty.
            if (rets != null && rets.length > 0) {
                PrefUtil.putString(this@uploadSelectedFiles, this@uploadSelectedFiles.uploadPathKey, rets)
            }
            val title = getString(R.string.ftp_upload_confirm)
            var msg = String.format(getString(R.string.ftp_upload_confirm_msg) + "\n", this@uploadSelectedFiles.remoteDir)
            val msgWB = StringBuilder(msg)
            val info = StringBuilder()
            var N = 0
            var D = 0
            val files: ArrayList<File?> = ArrayList()
            for (fe in fileItems) {
                // Each FileEntry name is used as a path; only paths that exist as a file or
                // directory go into files, which is the list the upload task receives.
                val f = File(fe!!.name)
                if (f.isFile || f.isDirectory) {
                    files.add(f)
                }
                if (files.size <= 200) {
                    info.append("· " + f.name)
                    if (f.isDirectory) {
                        info.append("(" + getString(R.string.file_info_folder) + ")")
                    }
                    info.append("\n")
                }
                if (f.isDirectory) {
                    D++
                } else {
                    N++
                }
            }
            if (files.size > 200) {
                info.append("...more...\n")
            }
            msg = String.format("%s: %d, %s: %d\n", getString(R.string.folder), D, getString(R.string.file), N)
            msgWB.append(msg)
            msgWB.append(info)
            // remoteDir is highlighted the same way as the download folder and is tinted only when
            // it is found after index 0.
            val allDownPathStart = msgWB.indexOf(this@uploadSelectedFiles.remoteDir)
            var allDownPathEnd = 0
            if (allDownPathStart > 0) allDownPathEnd = allDownPathStart + this@uploadSelectedFiles.remoteDir.length
            val mssgSpan = SpannableStringBuilder(msgWB.toString())
            if (allDownPathStart > 0 && allDownPathEnd > allDownPathStart) {
                val color = ColorUtil.getHighlightColor(this@uploadSelectedFiles)
                mssgSpan.setSpan(ForegroundColorSpan(color), allDownPathStart, allDownPathEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            DialogUtil.showSpannedConfirm(this@uploadSelectedFiles, title, mssgSpan, object : ResultCallback2<Boolean>() {
                override fun run(result: Boolean?) {
                    val confirm = result ?: false
                    if (confirm != true) return
                    // The upload task is created only when the user confirmed and the activity is
                    // still alive.
                    if (ActivityUtils.isAlive(this@uploadSelectedFiles)) {
                        val task: UploadFileTask2 = UploadFileTask2(this@uploadSelectedFiles, this@uploadSelectedFiles.client,
                            files, this@uploadSelectedFiles.remoteDir, true, object : ResultCallback2<Boolean>() {
                                override fun run(result: Boolean?) {
                                    val success = result ?: false
                                    if (success) {
                                    } else {
                                    }
                                    // As with downloads, the list is refreshed after every upload
                                    // result while the activity is alive.
                                    if (ActivityUtils.isAlive(this@uploadSelectedFiles)) {
                                        this@uploadSelectedFiles.refreshList()
                                    }
                                }
                            })
                        task.startTask(null)
                    }
                }
            })
        }
    })
}
