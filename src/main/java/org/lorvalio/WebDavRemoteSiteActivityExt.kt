package org.lorvalio

import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.Formatter
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import ftp.command.RemoteFile
import model.WebDavFile
import dialog.BiCallback
import dialog.ResultCallback2
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.FileMgr
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil
import org.test.flashtest.util.ToastUtil
import org.lorvalio.dialog.WebDavCmdProgressDialog
import org.nornevio.dialog.FtpDeleteProgressDialog
import prefs.AppPrefs
import tasks.ActivityTaskHelper
import app.dialog.DialogHelper2
import upload.WebDavClient

// ══════════════════════════════════════════════════════════════════════════════
//  Download File(s)
// ══════════════════════════════════════════════════════════════════════════════

/**
 * 단일 WebDAV 파일을 다운로드한 뒤 열기.
 *
 * [WebDavClient.downloadFiles] 를 경유하며 progress dialog 를 띄운다.
 *
 * 동작:
 * 1. 취소 AtomicBoolean 생성
 * 2. WebDavCmdProgressDialog.show() 로 진행 다이얼로그 표시
 * 3. taskExecutor 로 downloadFiles() 호출 — UI thread blocking 방지
 * 4. 사용자가 취소하지 않았으면 ActivityTaskHelper.postDelayed() 경유 openDownloadedFile()
 *
 * @param webDavFile 다운로드할(=open할) WebDavFile 정보
 * @param destFolder 다운로드할 대상 폴더
 */
fun WebDavRemoteSiteActivity.downloadNOpenFile(
    webDavFile: WebDavFile?,
    destFolder: File?,
) {
    // Both arguments are required; if either is null, no dialog is shown and no task is queued.
    if (webDavFile == null || destFolder == null) return
    // An earlier command dialog is closed before the new one is assigned, so cmdProgressDialog
    // never refers to an older dialog that would go on receiving progress calls.
    dismissCmdDialogSafe()
    // 1. 취소 AtomicBoolean — progress dialog 의 취소 버튼 클릭 시 세팅됨
    val userCancelled = AtomicBoolean(false)
    // 2. 진행 중 다이얼로그 표시 (1: 다운로드 모드)
    cmdProgressDialog = WebDavCmdProgressDialog.show(
        this,
        1,
        getString(R.string.ftp_downloading),
        destFolder.getAbsolutePath(),
        object : ResultCallback2<Boolean>() {
            // The result value is ignored. Any call to this callback counts as a cancel request,
            // which the download reads through the shared flag.
            override fun run(result: Boolean?) {
                userCancelled.set(true)
            }
        },
    )
    // 3. taskExecutor 로 백그라운드 전송 — UI thread blocking 방지
    taskExecutor?.enqueue(Runnable { runDownloadAndOpen(this, webDavFile, destFolder, userCancelled) })
}

/**
 * 백그라운드 단일 파일 다운로드 태스크.
 *
 * @param userCancelled 다운로드 취소 여부를 담는 공유 AtomicBoolean
 */
private fun runDownloadAndOpen(
    activity: WebDavRemoteSiteActivity,
    webDavFile: WebDavFile,
    destFolder: File,
    userCancelled: AtomicBoolean,
) {
    // This runs on the executor thread. The activity may have been destroyed between enqueue and
    // execution; in that case nothing is transferred.
    if (ActivityUtil.isActivityDestroyed(activity)) return
    // downloadFiles takes an array, so the single file is wrapped as a one-element batch.
    val arrFiles = arrayOf(webDavFile)
    try {
        activity.webDavSession?.downloadFiles(
            arrFiles,
            destFolder,
            intArrayOf(-1),
            intArrayOf(0),
            userCancelled,
            object : WebDavClient.DownloadProgressListener {
                // Called from the transfer thread. The dialog reference is read again on every
                // call, and the call is skipped while it is null.
                override fun onFileStart(index: Int, total: Long, name: String?) {
                    activity.cmdProgressDialog?.beginTask(name, total)
                }

                override fun onProgress(fileName: String?, totalDone: Long, fileSize: Long, index: Int, total: Int) {
                    // The formatted size is used only in the log line; the dialog gets the raw
                    // byte counts.
                    val fs = Formatter.formatFileSize(ImageViewerApp.instance, totalDone)
                    LogUtil.d(activity.logTag, fileName + ":" + fs)
                    activity.cmdProgressDialog?.updateProgress(fileName, fileSize, totalDone, index.toLong(), total.toLong())
                }
            },
        )
        // The dialog is dismissed before the cancel check, so it closes for both a finished and a
        // cancelled transfer.
        if (!ActivityUtil.isActivityDestroyed(activity)) {
            activity.dismissCmdDialogSafe()
            // 4. 사용자가 취소하지 않았으면 열기 태스크 예약 (ActivityTaskHelper 경유, 1000ms delay)
            if (userCancelled.get()) return
            // The open step is posted with a 1000 ms delay instead of being called directly from
            // this worker thread.
            ActivityTaskHelper.postDelayed(activity, {
                openDownloadedFile(destFolder, webDavFile, activity)
            }, 1000)
        }
    } catch (e: Exception) {
        // An exception is logged and reported to the user, and the open step is then never scheduled.
        LogUtil.e(e)
        if (!ActivityUtil.isActivityDestroyed(activity)) {
            activity.dismissCmdDialogSafe()
            activity.runOnUiThread(Runnable {
                if (ActivityUtil.isAlive(activity)) {
                    ToastUtil.show(activity, R.string.error_file_downloading, android.widget.Toast.LENGTH_LONG)
                }
            })
        }
    }
}

/** 다운로드된 단일 파일을 [destFolder] 기준으로 찾아 열기. */
private fun openDownloadedFile(
    destFolder: File?,
    webDavFile: WebDavFile,
    activity: WebDavRemoteSiteActivity,
) {
    // The local copy is found by the remote file's name inside destFolder. If that file is absent,
    // nothing is opened and no message is shown.
    val f = File(destFolder, webDavFile.name)
    if (f.exists()) {
        activity.openFile(f, webDavFile.extension, webDavFile.mediaType)
    }
}

// ══════════════════════════════════════════════════════════════════════════════
//  Delete Confirmation
// ══════════════════════════════════════════════════════════════════════════════

/**
 * 선택된 항목 + 대상 파일의 삭제를 확인 다이얼로그로 묻고 백그라운드에서 수행한다.
 *
 * 동작 흐름:
 * 1. 어댑터에서 "." / ".." 제외한 항목 수집 + 대상 파일 포함
 * 2. 삭제 확인 다이얼로그 표시 (항목 이름 목록)
 * 3. 사용자가 'Yes' 선택 시 FtpDeleteProgressDialog 표시
 * 4. taskExecutor 로 백그라운드 삭제 (deleteRecursively)
 * 5. 취소 지원: FtpDeleteProgressDialog 의 Cancel 버튼으로 중도 중단
 *
 * @param selectedFile 추가로 포함할 항목 (null 이면 미포함)
 */
fun WebDavRemoteSiteActivity.onDeleteForSelectedfiles(selectedFile: WebDavFile?) {
    // Without a connected session this is a no-op and no dialog appears.
    if (!webDavSession.isConnected()) return
    dismissDeleteDialogSafe()

    // 1. 현재 어댑터에서 삭제할 WebDavFile 객체 수집
    val selectedFileArr = ArrayList<WebDavFile?>()
    val title = getString(R.string.explorer_confirm_delete)
    // len marks where the item list begins, so the size span below covers only the listed names
    // and not the prompt.
    val ssb = SpannableStringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n\n")
    val len = ssb.length
    val ad = folderAdapter
    if (ad != null) {
        val size = ad.getCount()
        for (i in 0..<size) {
            val webDavFile = ad.getItem(i) as WebDavFile
            if (!webDavFile.isChecked()) continue
            val name = webDavFile.name
            // "." / ".." 는 항상 제외
            if (name == "." || name == "..") continue
            // Every entry that passes the filters is queued for deletion. Only the text listing is
            // capped.
            selectedFileArr.add(webDavFile)
            // 최대 maxListItems 개만 다이얼로그 텍스트에 표시 (많으면 "...more...")
            if (selectedFileArr.size <= this.maxListItems) {
                // The cap is checked after add. With maxListItems = 3 the first three names are
                // listed and the fourth onward are not.
                ssb.append("· $name")
                ssb.append("\n")
            }
        }
    }
    // 2. 전달된 선택 항목 추가 (중복 방지)
    if (selectedFile != null) {
        val name = selectedFile.name
        // The duplicate test uses WebDavFile equality. The download path instead compares names
        // while ignoring case.
        if (!selectedFileArr.contains(selectedFile)) {
            // This item is appended outside the cap, so it is always named in the dialog.
            ssb.append("· $name")
            ssb.append("\n")
            selectedFileArr.add(selectedFile)
        }
    }
    // An empty selection ends here with a toast, and no confirmation dialog is shown.
    if (selectedFileArr.size == 0) {
        // 삭제할 항목이 없는 경우 — 토스트 메시지 표시
        ToastUtil.show(this, getString(R.string.msg_noselect_file), android.widget.Toast.LENGTH_SHORT)
        return
    }
    // With maxListItems = 3 and four collected items, the fourth is not listed and this marker is
    // shown instead.
    if (selectedFileArr.size > this.maxListItems) {
        ssb.append("...more...\n")
    }
    if (ssb.length > len) {
        // 17 dp is converted to pixels because the single-argument AbsoluteSizeSpan takes its size
        // in pixels.
        val resId = ScreenUtil.convertDpToPixel(17f).toInt()
        ssb.setSpan(AbsoluteSizeSpan(resId), len, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // 3. 삭제 확인 다이얼로그 표시
    DialogHelper2.showYesNoDialog(
        this,
        title,
        ssb,
        object : ResultCallback2<Boolean>() {
            override fun run(result: Boolean?) {
                if (result == true) {
                    // If the adapter is gone when the user confirms, the delete stops before any
                    // progress dialog is shown.
                    if (this@onDeleteForSelectedfiles.folderAdapter == null) return

                    // 4. FtpDeleteProgressDialog 표시 (진행 상황 + 취소 버튼)
                    dismissDeleteDialogSafe()
                    // A fresh flag is made for each confirmation, so a cancel from an earlier run
                    // cannot stop this one.
                    val userCancelled = AtomicBoolean(false)
                    deleteProgressDialog = FtpDeleteProgressDialog.createAndShow(
                        this@onDeleteForSelectedfiles,
                        getString(R.string.deleting),
                        object : ResultCallback2<Any?>() {
                            override fun run(result: Any?) {
                                userCancelled.set(true)
                            }
                        },
                    )

                    // 5. taskExecutor 로 백그라운드 삭제 — UI thread blocking 방지
                    if (userCancelled.get()) return
                    // The task captures selectedFileArr, which is not changed after this point.
                    // The worker therefore deletes exactly the items that were listed.
                    this@onDeleteForSelectedfiles.taskExecutor.enqueue(Runnable {
                        deleteFilesInBackground(
                            userCancelled,
                            this@onDeleteForSelectedfiles,
                            this@onDeleteForSelectedfiles,
                            selectedFileArr,
                        )
                    })
                }
                // No(false): 다이얼로그 닫기만 (작업 취소)
            }

            /**
             * 백그라운드 삭제 태스크.
             *
             * @param userCancelled     취소 AtomicBoolean — 취소 시 중단
             * @param parentActivity    Activity 유효성 체크용
             * @param webDavActivity    삭제 작업이 일어나는 액티비티 (this)
             * @param selectedFileArr   삭제 대상 WebDavFile 리스트
             */
            private fun deleteFilesInBackground(
                userCancelled: AtomicBoolean,
                parentActivity: WebDavRemoteSiteActivity,
                webDavActivity: WebDavRemoteSiteActivity,
                selectedFileArr: ArrayList<WebDavFile?>,
            ) {
                // 작업 진행 중 유효성 체크 — 유효하지 않으면 조기 종료
                if (userCancelled.get()) return
                // Both checks run on the worker thread and return before the try, so the finally
                // block below does not run for these exits.
                if (!ActivityUtil.isAlive(parentActivity)) return
                try {
                    // 진행 중 모드 전환 (사용자에게 삭제 시작 상태 표시)
                    webDavActivity.deleteProgressDialog?.setProgress()
                    for (eachWebDavFile in selectedFileArr) {
                        // Cancel is checked between items. Within a single item, deleteRecursively
                        // receives the same flag.
                        if (userCancelled.get()) break
                        // 6. WebDavClient.deleteRecursively 호출
                        val errorMsg = StringBuilder()
                        val ret = webDavActivity.webDavSession.deleteRecursively(
                            eachWebDavFile!!,
                            errorMsg,
                            webDavActivity.deleteProgressDialog,
                            userCancelled,
                        )
                        // The remaining items are abandoned only when a false result comes with
                        // error text. A false result with an empty message moves on to the next
                        // item.
                        if (!ret && errorMsg.length > 0) {
                            // 삭제 실패 시 메인 스레드에서 토스트 표시
                            webDavActivity.runOnUiThread(Runnable {
                                // The toast runs later on the main thread, so the activity is
                                // checked again there.
                                if (ActivityUtil.isAlive(parentActivity)) {
                                    ToastUtil.show(parentActivity, errorMsg.toString(), android.widget.Toast.LENGTH_LONG)
                                }
                            })
                            // After the first reported error, the rest of the list is skipped.
                            break
                        }
                        // The current-file label is updated only after the item has been
                        // processed.
                        webDavActivity.deleteProgressDialog?.setCurrentFile(eachWebDavFile.path)
                    }
                    // This runs whenever the loop ends without an exception, including after a
                    // break or a cancel.
                    webDavActivity.deleteProgressDialog?.finish()
                } catch (e: Exception) {
                    LogUtil.e(e)
                } finally {
                    // Dismissal and release run on every exit from the try: completion, error, or
                    // a cancel during the loop.
                    webDavActivity.dismissDeleteDialogSafe()
                    // 백그라운드 태스크 완료 알림
                    ActivityTaskHelper.release(parentActivity)
                }
            }
        },
    )
}

// ══════════════════════════════════════════════════════════════════════════════
//  Download Confirmation & Task
// ══════════════════════════════════════════════════════════════════════════════

/**
 * 선택된 항목 + 대상 파일 다운로드 확인 다이얼로그 표시.
 *
 * 다운로드 대상 폴더:
 * - 사용자 설정 `prefDownloadDir` 에서 읽음
 * - 폴더 미존재 시 자동 생성 (생성 실패 시 에러 토스트)
 * - 사용자가 [chooseDownloadFolder] 로 폴더 변경 시 설정 갱신 후 재시도
 *
 * @param selectedFile 추가로 포함할 항목 (null 이면 미포함)
 */
fun WebDavRemoteSiteActivity.onDownloadForSelectedfiles(selectedFile: WebDavFile?) {
    // pendingFolder holds the passed item so chooseDownloadFolder can call this method again with
    // it after the folder changes.
    if (!webDavSession.isConnected()) return
    pendingFolder = selectedFile

    // 1. 다운로드 대상 폴더 읽기 — 폴더 미존재 시 자동 생성
    val dnFolderRoot = AppPrefs.getStringPref(this, prefDownloadDir)
    // If the preference is null or empty, the folder falls back to "Temp" under the external
    // storage root.
    var tmpDnFolder = if (dnFolderRoot.isNullOrEmpty()) Environment.getExternalStorageDirectory().toString() + "/Temp" else dnFolderRoot
    val tempDir = File(tmpDnFolder)
    // A path that exists as a plain file also goes through createFolder.
    if (!tempDir.exists() || !tempDir.isDirectory) {
        // 폴더가 없거나 파일 객체인 경우 — 자동 생성 시도
        if (!FileMgr.createFolder(ImageViewerApp.instance, tempDir.parentFile, tempDir.name)) {
            ToastUtil.show(this, R.string.failed_to_create_download_folder, android.widget.Toast.LENGTH_SHORT)
            // Only the toast is shown, and pendingFolder stays set.
            return
        }
    }

    // 2. 다운로드 대상 폴더 + 항목 리스트 수집
    val selectedFileArr = ArrayList<WebDavFile>()
    val title = getString(R.string.download)
    // The destination path is formatted into the message so it can be found again for highlighting
    // below.
    val msg = String.format(getString(R.string.ftp_download_confirm_msg) + "\n", tempDir.absolutePath)
    val ssb = StringBuilder(msg)
    val len = ssb.length
    val ad = folderAdapter
    if (ad != null) {
        val size = ad.getCount()
        for (i in 0..<size) {
            val webDavFile = ad.getItem(i) as WebDavFile
            // "." / ".." 는 항상 제외
            if (webDavFile.isChecked()) {
                val name = webDavFile.name
                if (name == "." || name == "..") continue
                // 최대 maxListItems 개만 다이얼로그에 표시 (많으면 "...more...")
                if (selectedFileArr.size <= this.maxListItems) {
                    // Here the cap is checked before add, so sizes 0 through 3 pass. With
                    // maxListItems = 3, four names are listed.
                    ssb.append("· $name")
                    ssb.append("\n")
                }
                selectedFileArr.add(webDavFile)
            }
        }
    }
    if (selectedFile != null) {
        // 전달된 선택 항목 추가 (중복 방지 — 대소문자 무시 이름 비교)
        val path = selectedFile.name
        // The passed item counts as already present when any collected name matches it ignoring
        // case, e.g. "Photo.JPG" against "photo.jpg".
        var contains = false
        for (eachDnFile in selectedFileArr) {
            if (path.equals(eachDnFile.name, ignoreCase = true)) {
                contains = true
                break
            }
        }
        if (!contains) {
            ssb.append("· $path")
            ssb.append("\n")
            // Appended after the loop and outside the cap, so it is always listed.
            selectedFileArr.add(selectedFile)
        }
    }
    if (selectedFileArr.size == 0) {
        // 다운로드할 항목이 없는 경우 — 토스트 메시지
        ToastUtil.show(this, getString(R.string.msg_noselect_file), android.widget.Toast.LENGTH_SHORT)
        return
    }
    if (selectedFileArr.size > this.maxListItems) {
        ssb.append("...more...\n")
    }
    // 다운로드 대상 폴더 경로 강조 — SpannableStringBuilder 로 색상 + 크기 적용
    val startIdx = ssb.indexOf(tempDir.absolutePath)
    // A match at index 0 is handled like no match: endIdx stays 0 and no color span is set.
    val endIdx = if (startIdx <= 0) 0 else startIdx + tempDir.absolutePath.length
    // ssb is a plain StringBuilder, so its text is copied into a SpannableStringBuilder before
    // spans can be set.
    val ssbTmp = SpannableStringBuilder(ssb.toString())
    if (startIdx > 0 && endIdx > startIdx) {
        val col = ColorUtil.getAccentColor(this)
        ssbTmp.setSpan(ForegroundColorSpan(col), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // len was measured on the same text, so the offsets carry over unchanged.
    if (ssbTmp.length > len) {
        val resId = ScreenUtil.convertDpToPixel(17f).toInt()
        ssbTmp.setSpan(AbsoluteSizeSpan(resId), len, ssbTmp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // 3. 중립 다이얼로그 (OK / Cancel / Change 폴더 선택)
    DialogHelper2.showNeutralDialog(
        this,
        title,
        ssbTmp,
        getString(R.string.ok),
        Runnable { startDownloadTask(this@onDownloadForSelectedfiles, tempDir, selectedFileArr) },
        getString(R.string.cancel),
        Runnable { pendingFolder = null },
        getString(R.string.change),
        Runnable { chooseDownloadFolder(tempDir, this@onDownloadForSelectedfiles) },
    )
}

/**
 * 다운로드 대상 폴더 변경 다이얼로그. [CmdBrowserDialog] (로컬 파일 시스템 브라우저) 를
 * 사용하여 사용자가 디바이스 상의 폴더를 선택.
 */
private fun chooseDownloadFolder(
    tempDir: File,
    activity: WebDavRemoteSiteActivity,
) {
    // 시작 경로: 원래 선택한 폴더가 존재하면 그 폴더, 없으면 부모 또는 외부 저장소 루트
    var startPath = tempDir.absolutePath
    // The start path falls back first to the parent and then to the storage root, so the browser
    // opens at a folder that exists.
    val targetFolder = File(startPath)
    if (!targetFolder.exists() || !targetFolder.isDirectory) {
        val msg = String.format(activity.getString(R.string.msg_noexist_folder), targetFolder)
        ToastUtil.show(activity, msg, android.widget.Toast.LENGTH_SHORT)
        val parent = targetFolder.getParentFile()
        if (parent.exists() && parent.isDirectory) {
            startPath = parent.absolutePath
        } else {
            startPath = Environment.getExternalStorageDirectory().absolutePath
        }
    }
    CmdBrowserDialog.createDialogWithRoot(
        activity,
        activity.getString(R.string.fav_select_folder),
        startPath,
        4,
        "",
        File("/"),
        false,
        object : ResultCallback2<Array<String>>() {
            /** [CmdBrowserDialog] 콜백에서 선택된 폴더 목록을 처리. null/empty 면 취소. */
            override fun run(result: Array<String>?) {
                // A null or empty result counts as a cancel. pendingFolder is cleared so no retry
                // follows.
                if (result.isNullOrEmpty()) {
                    activity.pendingFolder = null
                    return
                }
                // 선택 폴더 유효성 검증
                val selected = File(result[0])
                // Only an existing directory is saved. Otherwise the pending request is dropped
                // without a message.
                if (selected.isDirectory && selected.exists()) {
                    // 새 다운로드 폴더 설정 저장
                    AppPrefs.setStringPref(ImageViewerApp.instance, activity.prefDownloadDir, selected.absolutePath)
                    // 변경 후 재시도
                    val pf = activity.pendingFolder
                    // Calling the method again rereads the saved preference, so the new folder
                    // appears in a fresh confirmation dialog.
                    if (pf != null) {
                        activity.onDownloadForSelectedfiles(pf)
                    }
                } else {
                    activity.pendingFolder = null
                }
            }
        },
    )
}

/**
 * 선택된 WebDAV 파일들의 로컬 폴더 다운로드를 시작.
 *
 * 동작 흐름:
 * 1. activity/adapter 유효성 확인 (이미 destroyed 면 조기 종료)
 * 2. tempDir 존재/생성 보장 (미존재 + 생성 실패 시 토스트)
 * 3. 진행 중 다이얼로그 표시 (WebDavCmdProgressDialog.show())
 * 4. taskExecutor 로 백그라운드에서 downloadFiles() 호출
 *
 * @param tempDir 로컬 대상 폴더 File 인스턴스
 * @param selectedFileArr 다운로드 대상 WebDavFile 리스트
 */
private fun startDownloadTask(
    activity: WebDavRemoteSiteActivity,
    tempDir: File,
    selectedFileArr: ArrayList<WebDavFile>,
) {
    if (ActivityUtil.isActivityDestroyed(activity)) return
    try {
        // A return inside the try still runs the finally, so pendingFolder is cleared on every
        // exit past the destroyed check.
        if (activity.folderAdapter == null) return
        // 1. 대상 폴더 최종 검증 — 미존재 시 생성 시도
        if (!tempDir.exists() || !tempDir.isDirectory) {
            // The folder is checked again because it can disappear between showing the dialog and
            // pressing OK.
            if (!FileMgr.createFolder(ImageViewerApp.instance, tempDir.parentFile, tempDir.name)) {
                ToastUtil.show(activity, R.string.failed_to_create_download_folder, android.widget.Toast.LENGTH_SHORT)
                return
            }
        }

        // 2. 진행 중 다이얼로그 표시 (1: 다운로드 모드)
        activity.dismissCmdDialogSafe()
        // A fresh flag is made for each run, so an earlier cancel does not carry over.
        val userCancelled = AtomicBoolean(false)
        activity.cmdProgressDialog = WebDavCmdProgressDialog.show(
            activity,
            1,
            activity.getString(R.string.ftp_downloading),
            tempDir.absolutePath,
            object : ResultCallback2<Boolean>() {
                override fun run(result: Boolean?) {
                    userCancelled.set(true)
                }
            },
        )
        // 3. taskExecutor 로 백그라운드 다운로드 태스크 예약 — UI thread blocking 방지
        if (userCancelled.get()) return
        activity.taskExecutor.enqueue(Runnable { runDownloadTask(userCancelled, activity, selectedFileArr, tempDir) })
    } finally {
        // 어떤 경로로 끝나든 pendingFolder 해제
        activity.pendingFolder = null
    }
}

/** 백그라운드 실제 다운로드 작업. 완료 후 메인 스레드에서 UI 갱신. */
private fun runDownloadTask(
    userCancelled: AtomicBoolean,
    activity: WebDavRemoteSiteActivity,
    selectedFileArr: ArrayList<WebDavFile>,
    tempDir: File,
) {
    if (userCancelled.get()) return
    if (ActivityUtil.isActivityDestroyed(activity)) return
    // toTypedArray copies the list into a new array, so later changes to the list do not reach the
    // transfer.
    val arrFiles = selectedFileArr.toTypedArray()
    try {
        activity.webDavSession.downloadFiles(
            arrFiles,
            tempDir,
            intArrayOf(-1),
            intArrayOf(arrFiles.size),
            userCancelled,
            object : WebDavClient.DownloadProgressListener {
                override fun onFileStart(index: Int, total: Long, name: String?) {
                    LogUtil.d(activity.logTag, "$index: $name")
                    activity.cmdProgressDialog?.beginTask(name, total)
                }

                override fun onProgress(fileName: String?, totalDone: Long, fileSize: Long, index: Int, total: Int) {
                    val fs = Formatter.formatFileSize(ImageViewerApp.instance, totalDone)
                    LogUtil.d(activity.logTag, "$fileName: $fs")
                    activity.cmdProgressDialog?.updateProgress(fileName, fileSize, totalDone, index.toLong(), total.toLong())
                }
            },
        )
    } catch (e: Exception) {
        LogUtil.e(e)
    } finally {
        // 다운로드 종료 후 UI 갱신 (메인 스레드)
        activity.runOnUiThread(Runnable { refreshAfterTransfer(activity) })
        // This runs on every exit, including exceptions and cancels, and the list refresh is
        // posted in every one of those cases.
        activity.dismissCmdDialogSafe()
    }
}

/**
 * 다운로드 완료 후 UI 갱신 (Activity 가 alive 인 경우에만).
 * multi-select 모드면 종료하고, 아니면 어댑터의 선택 상태만 초기화.
 */
private fun refreshAfterTransfer(activity: WebDavRemoteSiteActivity) {
    // This runs on the main thread after a transfer. An activity that is no longer alive is left
    // untouched.
    if (!ActivityUtil.isAlive(activity)) return
    // multi-select 모드 종료
    if (activity.multiSelectMode) {
        // Leaving multi-select takes the place of the adapter reset below.
        activity.exitMultiSelect(true)
        return
    }
    // multi-select 모드가 아니면 어댑터 선택 상태 초기화
    val ad = activity.folderAdapter
    if (ad != null) {
        // The selection is cleared before notifying, so the redraw shows no selected rows.
        ad.deselectAll()
        ad.notifyDataSetChanged()
    }
}

// ══════════════════════════════════════════════════════════════════════════════
//  Upload
// ══════════════════════════════════════════════════════════════════════════════

/**
 * 현재 폴더에 로컬 파일들을 업로드. 로컬 파일 선택 다이얼로그 표시.
 *
 * 동작 흐름:
 * 1. 마지막으로 탐색한 로컬 폴더 경로 읽기 (없으면 외부 저장소 루트)
 * 2. [SelectFileBrowserDialog] (로컬 파일 선택기) 표시
 * 3. 선택된 항목 목록 + 업로드 대상 폴더 확인 팝업 (yes/no)
 * 4. 'yes' 선택 시 [WebDavCmdProgressDialog] 표시 + 백그라운드 태스크에서 uploadFiles 호출
 */
fun WebDavRemoteSiteActivity.onUploadForSelectedfiles() {
    if (!webDavSession.isConnected()) return

    // 1. 마지막 로컬 폴더 경로 읽기 — 없거나 존재하지 않으면 외부 저장소 루트
    val lastOpenFolder = AppPrefs.getStringPref(this, prefUploadDir)
    var initFolder = if (lastOpenFolder.isNullOrEmpty()) Environment.getExternalStorageDirectory().absolutePath else lastOpenFolder
    val f = File(initFolder)
    // A saved path that no longer exists, or is not a directory, is replaced by the storage root.
    if (!f.exists() || !f.isDirectory) {
        initFolder = Environment.getExternalStorageDirectory().absolutePath
    }
    // 2. 로컬 파일 선택 다이얼로그 표시
    SelectFileBrowserDialog.showDialog(
        this,
        getString(R.string.ftp_select_files_foruploaidg),
        initFolder,
        14,
        File("/"),
        object : BiCallback<Array<RemoteFile>, String>() {
            override fun onResult(`val`: Array<RemoteFile>?, str: String?) {
                // The browser result arrives asynchronously, so the activity may already be gone.
                if (ActivityUtil.isActivityDestroyed(this@onUploadForSelectedfiles)) return
                // 3. 선택 취소
                if (`val` == null) return
                // 4. 선택 항목 개수 0 — 토스트 메시지
                if (`val`.size == 0) {
                    ToastUtil.show(this@onUploadForSelectedfiles, getString(R.string.msg_noselect_file), android.widget.Toast.LENGTH_SHORT)
                    return
                }
                // 5. 마지막으로 탐색한 로컬 폴더 경로 저장 (다음 번 초기 폴더로 사용)
                if (str != null && str.length > 0) {
                    // An empty folder string keeps the previously saved start folder.
                    AppPrefs.setStringPref(this@onUploadForSelectedfiles, prefUploadDir, str)
                }

                // 6. 업로드 확인 다이얼로그 (대상 폴더 경로 표시)
                val destPath = currentFolder.path
                val title = getString(R.string.ftp_upload_confirm)
                // destPath is formatted into the message so it can be found for highlighting.
                val msg = String.format(getString(R.string.ftp_upload_confirm_msg) + "\n", destPath)
                val ssb = SpannableStringBuilder(msg)
                val len = ssb.length
                val selectedFileArr = ArrayList<File>()
                for (i in `val`.indices) {
                    // Each File is built from the entry's name alone and carries no parent folder.
                    val tmpFile = File(`val`[i].getName())
                    if (!`val`[i].isLink && !`val`[i].isDirectory) continue
                    // 최대 maxListItems 개만 다이얼로그에 표시
                    if (selectedFileArr.size <= this@onUploadForSelectedfiles.maxListItems) {
                        // As in the download list, the cap is checked before add, so maxListItems
                        // = 3 lists up to four names.
                        ssb.append("· " + tmpFile.name)
                        if (`val`[i].isDirectory) {
                            ssb.append("(" + getString(R.string.file_info_folder) + ")")
                        }
                        ssb.append("\n")
                    }
                    selectedFileArr.add(tmpFile)
                }
                if (selectedFileArr.size > this@onUploadForSelectedfiles.maxListItems) {
                    ssb.append("...more...\n")
                }
                // 업로드 대상 폴더 경로 강조 — 색상 + 크기 적용
                val sTmp = ssb.toString()
                // Unlike the download dialog, a match at index 0 is also highlighted here.
                val s = sTmp.indexOf(destPath)
                if (s >= 0) {
                    val col = ColorUtil.getAccentColor(this@onUploadForSelectedfiles)
                    ssb.setSpan(ForegroundColorSpan(col), s, s + destPath.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                if (ssb.length > len) {
                    val resId = ScreenUtil.convertDpToPixel(17f).toInt()
                    ssb.setSpan(AbsoluteSizeSpan(resId), len, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                DialogHelper2.showYesNoDialog(
                    this@onUploadForSelectedfiles,
                    title,
                    ssb,
                    object : ResultCallback2<Boolean>() {
                        override fun run(result: Boolean?) {
                            // No: 다이얼로그 닫기만
                            if (result != true) return
                            // The user may confirm after the activity has finished, so it is
                            // checked again before any dialog is shown.
                            if (ActivityUtil.isAlive(this@onUploadForSelectedfiles)) {
                                dismissCmdDialogSafe()

                                // 8. WebDavCmdProgressDialog 표시 (2: 업로드 모드)
                                val userCancelled = AtomicBoolean(false)
                                // A fresh flag is made per confirmation; the cancel button of this
                                // dialog sets it.
                                cmdProgressDialog = WebDavCmdProgressDialog.show(
                                    this@onUploadForSelectedfiles,
                                    2,
                                    getString(R.string.ftp_uploading),
                                    currentFolder.path,
                                    object : ResultCallback2<Boolean>() {
                                        override fun run(result: Boolean?) {
                                            userCancelled.set(true)
                                        }
                                    },
                                )
                                // 9. taskExecutor 로 백그라운드 업로드 태스크 예약 — UI thread blocking 방지
                                if (userCancelled.get()) return
                                this@onUploadForSelectedfiles.taskExecutor.enqueue(Runnable {
                                    uploadFilesInBackground(
                                        userCancelled,
                                        this@onUploadForSelectedfiles,
                                        selectedFileArr,
                                        this@onUploadForSelectedfiles,
                                    )
                                })
                            }
                        }

                        /**
                         * 백그라운드 업로드 작업.
                         *
                         * @param userCancelled    취소 AtomicBoolean — 취소 시 uploadFiles 가 중단
                         * @param parentActivity   Activity 유효성 체크와 태스크 해제용
                         * @param selectedFileArr  업로드 대상 로컬 File 리스트
                         * @param webDavActivity   업로드가 일어나는 activity — 다이얼로그 접근과 uploadFiles 호출
                         */
                        private fun uploadFilesInBackground(
                            userCancelled: AtomicBoolean,
                            parentActivity: WebDavRemoteSiteActivity,
                            selectedFileArr: ArrayList<File>,
                            webDavActivity: WebDavRemoteSiteActivity,
                        ) {
                            if (userCancelled.get()) return
                            if (!ActivityUtil.isAlive(parentActivity)) return
                            val arrFiles = selectedFileArr.toTypedArray()
                            try {
                                // The destination is read again at run time from currentFolder
                                // rather than taken from the path shown in the dialog, so the two
                                // differ if the folder changed in between.
                                val destPathFinal = webDavActivity.currentFolder.path
                                // 10. WebDavClient.uploadFiles 호출
                                webDavActivity.webDavSession.uploadFiles(
                                    arrFiles,
                                    0,
                                    destPathFinal,
                                    userCancelled,
                                    object : WebDavClient.UploadProgressListener {
                                        override fun onFileStart(index: Int, total: Int, size: Long, name: String?) {
                                            LogUtil.d(webDavActivity.logTag, "$index/$total: $name")
                                            webDavActivity.cmdProgressDialog.beginSubTask(name, size)
                                        }

                                        override fun onProgress(fileName: String, fileSize: Long, totalDone: Long, index: Int, total: Int) {
                                            // The argument order differs from updateProgress:
                                            // totalDone comes before fileSize, and total before
                                            // index.
                                            webDavActivity.cmdProgressDialog.updateProgressThrottled(fileName, totalDone, fileSize, total.toLong(), index.toLong())
                                        }
                                    },
                                )
                            } catch (e: Exception) {
                                LogUtil.e(e)
                            } finally {
                                // 11. 업로드 성공/실패 여부 무관하게 progress 다이얼로그 dismiss
                                webDavActivity.dismissCmdDialogSafe()
                                // 백그라운드 태스크 완료 알림
                                ActivityTaskHelper.release(parentActivity)
                            }
                        }
                    },
                )
            }
        },
    )
}

// ══════════════════════════════════════════════════════════════════════════════
//  Utilities
// ══════════════════════════════════════════════════════════════════════════════

/** [delayMillis] 후 목록 새로고침 예약 (Activity 가 이미 destroyed 면 무시). */
fun WebDavRemoteSiteActivity.scheduleRefresh(delayMillis: Long) {
    if (ActivityUtil.isActivityDestroyed(this)) return
    // Destruction is checked only at post time; the posted lambda holds the activity until it
    // fires.
    handler.postDelayed({ refreshActivity(this) }, delayMillis)
}

private fun refreshActivity(activity: WebDavRemoteSiteActivity) {
    activity.onRefresh()
}

fun WebDavRemoteSiteActivity.postDelayedRunnable(
    runnable: Runnable,
    delayMillis: Long,
) {
    if (ActivityUtil.isActivityDestroyed(this)) return
    // Same rule as scheduleRefresh: the runnable is dropped only if the activity is already
    // destroyed when posting.
    handler.postDelayed(runnable, delayMillis)
}

/** 스트리밍 중단 확인 다이얼로그 — 결과 콜백에서 [stopDownload] 호출. */
fun WebDavRemoteSiteActivity.confirmStopStreaming() {
    DialogHelper2.showNotCancelableDialog(
        this,
        getString(R.string.streaming),
        getString(R.string.msg_do_you_stop_streaming),
        object : ResultCallback2<Boolean>() {
            override fun run(result: Boolean?) {
                // The result is ignored, so any answer reported by the dialog stops the download.
                stopDownload()
            }
        },
    )
}
