package com.dalvero.myedit.editor

import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer
import com.dalvero.myedit.util.CharsetDetectorUtil
import com.dalvero.myedit.util.GlobalLock
import com.dalvero.myedit.util.LogUtil
import java.io.File
import java.nio.charset.CharacterCodingException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 외부 수정 여부 확인
suspend fun isModifiedFromExternal(session: FileSession): Boolean {
    return session.isOriginalFileModifiedExternally()
}

// 원본 파일 내용 다시 로드
suspend fun reloadOriginalContent(fragment: EditorFragment, session: FileSession, openSession: Ref.ObjectRef<FileSession>, encoding: String) {
    // Close and stop auto-save before reopening so nothing writes to the closed session.
    fragment.sessionManager.closeSession(session)
    stopAutoSaveToWorkingCopy(fragment)
    openSession.element = fragment.sessionManager.openFile(session.originalPath, encoding)
}

private fun isSessionStillCurrent(fragment: EditorFragment, stableId: Int, session: FileSession): Boolean {
    return !fragment.isClosedSession() && FileSessionBuffer.get(stableId) == session
}

// 작업 파일에 저장
suspend fun writeWorkingCopy(session: FileSession, text: String, fragment: EditorFragment, savingStableId: Int) {
    val workFile = File(session.workingCopyPath)
    val encoding = CharsetDetectorUtil.resolveCharset(workFile, session.encoding)

    // Strict encoding throws on characters the charset cannot map, so the save is skipped rather
    // than writing lossy bytes.
    val textByte = try {
        CharsetDetectorUtil.encodeStrict(text, encoding)
    } catch (e: CharacterCodingException) {
        LogUtil.d("EditorFragment", "Skip saving to working copy: unmappable characters for ${encoding.name()}")
        return
    }

    LogUtil.d("EditorFragment", "Saving to working copy: ${session.originalPath}, encoding: ${encoding.name()}")

    // The currency check and the write share one lock, so the session cannot be replaced between
    // them.
    val saved = synchronized(GlobalLock.workFileSaveLock) {
        if (isSessionStillCurrent(fragment, savingStableId, session)) {
            workFile.writeBytes(textByte)
            true
        } else {
            false
        }
    }
    if (!saved) {
        LogUtil.d("EditorFragment", "Skip saving to working copy: session is no longer current (${session.id})")
        return
    }

    // Checked again after the write because the session may have been replaced once the lock was
    // released.
    val stillCurrent = isSessionStillCurrent(fragment, savingStableId, session)
    if (!stillCurrent) {
        LogUtil.d("EditorFragment", "Session replaced while saving to working copy (${session.id})")
        synchronized(GlobalLock.workFileSaveLock) {
            val current = FileSessionBuffer.get(savingStableId)
            // Delete only if the current session uses a different working copy and the manager no
            // longer knows this session, so a file still in use is kept.
            if (current?.workingCopyPath != session.workingCopyPath
                && fragment.sessionManager.getSessionById(session.id) == null
            ) {
                workFile.delete()
            }
        }
        return
    }

    val updatedSession = session.copy(
        lastModified = System.currentTimeMillis(),
        workingCopySaved = true,
    )
    fragment.sessionManager.updateSession(updatedSession)
    updateSession(fragment, savingStableId, session)
}

// 원본 파일이 외부에서 변경된 경우 처리
suspend fun handleOriginalFileModified(originalExists: Boolean, session: FileSession, fragment: EditorFragment) {
    // A vanished original becomes an untitled document whose path is a random UUID.
    if (!originalExists) {
        LogUtil.d("EditorFragment", "분기: 파일 없음 - 제목없음 처리")
        session.untitledDocument = true
        val uuid = UUID.randomUUID().toString()
        session.originalPath = uuid

        withContext(Dispatchers.IO) {
            fragment.sessionManager.updateSession(session)
            updateSession(fragment, fragment.stableId, session)
        }
    }

    fragment.saveToWorkingCopy()
}
