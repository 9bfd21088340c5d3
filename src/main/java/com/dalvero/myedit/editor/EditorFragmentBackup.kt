/*
 * Runs two timed coroutine loops on the fragment's view lifecycle scope. One writes the editor
 * text to a ".bak" file beside the original file and also to the working copy. The other saves
 * unsaved edits to the working copy, but only while the view is resumed. startAutoBackup cancels
 * the previous backup job before checking anything, so calling it again restarts the timer. Each
 * backup pass reads the preferences again, so turning them off ends the loop at its next wake-up.
 */
package com.dalvero.myedit.editor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.CharsetDetectorUtil
import com.dalvero.myedit.util.GlobalLock
import com.dalvero.myedit.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException

private const val TAG = "EditorFragment"

/**
 * Returns without writing anything when there is no session, the document is untitled, read-only
 * mode is on, nothing changed since the last save, or the editor binding is gone.
 */
private suspend fun EditorFragment.performAutoBackup() {
    val session = currentSession ?: return

    LogUtil.d(TAG, "performAutoBackup() started for session: ${session.id}")

    if (session.isUntitledDocument) {
        LogUtil.d(TAG, "Skip auto backup for untitled document")
        return
    }

    if (Pref.isReadOnlyMode) {
        LogUtil.d(TAG, "Skip auto backup: read-only mode enabled")
        return
    }

    // If nothing has been modified since last save, skip auto backup
    if (!isContentChangedSinceLastSave()) {
        LogUtil.d(TAG, "Skip auto backup: no modifications to save")
        return
    }

    // The text is read before switching to Dispatchers.IO, so the editor view is read on the
    // calling coroutine's thread, which is the main thread under lifecycleScope.
    val currentText = _binding?.editor?.text?.toString() ?: return

    try {
        withContext(Dispatchers.IO) {
            val fileToSave = File(session.workingCopyPath)
            // The encoding is resolved from the working copy file together with session.encoding,
            // and the same encoding is used for both files.
            val encoding = CharsetDetectorUtil.resolveCharset(fileToSave, session.encoding)

            // Build .bak backup info
            val backupPath = session.originalPath + ".bak"
            // For an originalPath of /x/notes.txt the backup is /x/notes.txt.bak, next to the
            // original rather than the working copy.
            val backupFile = File(backupPath)
            // If the text has characters the encoding cannot represent, return@withContext leaves
            // both files untouched and skips the completion log.
            val encodedBackupBytes = try {
                CharsetDetectorUtil.encodeStrict(currentText, encoding)
            } catch (e: CharacterCodingException) {
                LogUtil.d(TAG, "Skip auto backup: unmappable characters for ${encoding.name()}")
                return@withContext
            }

            synchronized(GlobalLock.bakFileSaveLock) {
                LogUtil.d(TAG, "Auto backup to: $backupPath, encoding: ${encoding.name()}")
                backupFile.writeBytes(encodedBackupBytes)
            }

            // 작업 사본에도 기록 (자동저장 성격)
            synchronized(GlobalLock.workFileSaveLock) {
                // These are the same bytes as the backup. If the .bak write throws, this write is
                // never reached.
                fileToSave.writeBytes(encodedBackupBytes)
            }

            LogUtil.d(TAG, "Auto backup completed: $backupPath")
        }
    } catch (e: IOException) {
        // An IO failure in either write is only logged, so the loop in startAutoBackup keeps
        // running.
        LogUtil.e(TAG, "Auto backup failed: ${e.message}", e)
        e.printStackTrace()
    }
}

/**
 * A missing session returns before stopAutoBackup, so any running loop survives. The untitled and
 * preference checks come after it, so a failing check still leaves no loop running.
 */
fun EditorFragment.startAutoBackup() {
    val session = currentSession ?: return

    stopAutoBackup()

    if (session.isUntitledDocument) return
    if (!Pref.createBackupFile) return
    if (!Pref.autoBackupEnabled) return

    autoBackupJob = viewLifecycleOwner.lifecycleScope.launch {
        LogUtil.d(TAG, "Auto backup job started (interval: ${Pref.autoBackupIntervalMinutes} minutes)")
        if (!isActive) {
            LogUtil.d(TAG, "Auto backup job finished")
            return@launch
        }
        // The first backup waits a full interval. For example, 5 minutes gives 5 * 60 * 1000 =
        // 300000 ms.
        val firstDelay = Pref.autoBackupIntervalMinutes * 60 * 1000L
        delay(firstDelay)
        while (true) {
            if (!isActive) {
                LogUtil.d(TAG, "Auto backup job stopped: coroutine is not active")
                break
            }

            // A session closed during the delay ends the loop instead of writing its files.
            if (isClosedSession) {
                LogUtil.d(TAG, "Auto backup job stopped: session is closed")
                break
            }

            if (!Pref.createBackupFile) {
                LogUtil.d(TAG, "Auto backup job stopped: createBackupFile is disabled")
                break
            }

            if (!Pref.autoBackupEnabled) {
                LogUtil.d(TAG, "Auto backup job stopped: autoBackupEnabled is disabled")
                break
            }

            LogUtil.d(TAG, "Auto backup executing...")
            performAutoBackup()
            if (!isActive) {
                break
            }
            // The interval is read again on each pass, so a changed setting takes effect after the
            // current wait.
            delay(Pref.autoBackupIntervalMinutes * 60 * 1000L)
        }
        LogUtil.d(TAG, "Auto backup job finished")
    }
}

/**
 * 3분마다 화면이 RESUMED 상태인 동안에만, 마지막 저장 이후 변경된 편집 내용을 작업 사본에 저장한다.
 */
fun EditorFragment.startAutoSaveToWorkingCopy() {
    // Cancels any earlier job so two save loops never run together.
    autoSaveToWorkingCopyJob?.cancel()
    autoSaveToWorkingCopyJob = viewLifecycleOwner.lifecycleScope.launch {
        // The block is cancelled when the view leaves RESUMED and starts over on resume, so the
        // 3-minute countdown resets after each pause.
        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (!isActive) return@repeatOnLifecycle
            val intervalMs = 3 * 60 * 1000L
            delay(intervalMs)
            while (isActive) {
                // loadCompleted stops a save before the document has finished loading.
                if (!isClosedSession && loadCompleted && isContentChangedSinceLastSave()) {
                    saveToWorkingCopy()
                }
                delay(intervalMs)
            }
        }
    }
}

fun EditorFragment.stopAutoBackup() {
    autoBackupJob?.cancel()
    autoBackupJob = null
}

fun EditorFragment.stopAutoSaveToWorkingCopy() {
    autoSaveToWorkingCopyJob?.cancel()
    autoSaveToWorkingCopyJob = null
}
