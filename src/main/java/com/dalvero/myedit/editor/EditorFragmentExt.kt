/*
 * Extension functions that run one editor tab: they apply preferences to the editor widget, carry
 * out clipboard and cursor commands, and manage the save and reload lifecycle of a FileSession.
 * Edits raise contentVersion through the ContentChangeEvent subscription, a save or load records
 * savedContentVersion, and shouldEnableSaveButton compares the two to drive the toolbar and the
 * tab's modified mark. Text reaches disk in two stages: autosave encodes the text into the
 * session's working copy under GlobalLock.workFileSaveLock, and doSave writes the working copy the
 * same way, then has FileSessionManager copy it to the original path. Session changes go to both
 * the parent EditorContainerFragment and currentSession through updateSession. External-change
 * checks run on the IO dispatcher and end in a dialog offering reload, keep or close.
 */
package com.dalvero.myedit.editor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.R
import com.dalvero.myedit.custom.MyCodeEditor
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.filebrowser.FileSaveAsDialog
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.kotlin.isAttachedState
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.isBackgroundImageSet
import com.dalvero.myedit.util.CharsetDetectorUtil
import com.dalvero.myedit.util.GlobalLock
import com.dalvero.myedit.util.LogUtil
import com.dalvero.myedit.util.spToPx
import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.ScrollEvent
import io.github.rosemoe.sora.event.SelectionChangeEvent
import io.github.rosemoe.sora.widget.schemes.EditorColorScheme
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds ".txt" only when the name has no dot or nothing follows its first dot; otherwise the input
 * comes back unchanged. Examples: "memo" gives "memo.txt", "memo." gives "memo.txt", and "a.b.c"
 * and ".bashrc" stay as they are.
 */
fun EditorFragment.addTextExtension(org: String): String {
    var result = org
    val dotIndex = result.indexOf(".")
    var extension = ""
    if (dotIndex != -1) {
        result = result.substring(0, dotIndex)
        // When the dot is the last character, extension stays empty, so "memo." is cut to "memo"
        // before ".txt" is added.
        if (dotIndex < (org.length - 1)) {
            extension = org.substring(dotIndex + 1)
        }
    }
    if (extension.isEmpty()) {
        result += ".txt"
    } else {
        result = org
    }
    return result
}

/**
 * Re-applies Pref values to an editor that already exists, and does nothing once the view binding
 * has been released. Unlike initEditText, it leaves cursor and selection colors and event
 * subscriptions alone.
 */
fun EditorFragment.applyPreferencesToUI() {
    _binding?.editor?.let { editor ->
        // 텍스트 편집기 설정 적용
        editor.setWordwrap(Pref.isWordWrapEnabled)
        editor.setLineNumberEnabled(Pref.isLineNumberEnabled)
        editor.setScalable(Pref.isPinchZoomEnabled)

        // ✅ 핀치줌되던 폰트 크기 복원
        if (Pref.isPinchZoomEnabled) {
            // Pinch-zoom limits are 6sp and 50sp, converted to pixels for the current display.
            val minTextSizePx = spToPx(6f)
            val maxTextSizePx = spToPx(50f)
            editor.setScaleTextSizes(minTextSizePx, maxTextSizePx)

            // postDelayed로 편집기 안정화 후 폰트 크기 적용
            if (Pref.pinchZoomTextSizePx >= minTextSizePx) {
                editor.postDelayed({
                    editor.setTextSizePx(Pref.pinchZoomTextSizePx)
                }, 100)
            }
        } else {
            // ✅ 핀치줌 OFF면 즉시 저장값 초기화
            Pref.pinchZoomTextSizePx = 0f
        }

        editor.setEditable(!Pref.isReadOnlyMode)
        // This runs at once, so a restored pinch size posted above overrides Pref.fontSize about
        // 100 ms later.
        editor.setTextSize(Pref.fontSize)

        // 색상 설정 적용
        editor.colorScheme.apply {
            setColor(EditorColorScheme.WHOLE_BACKGROUND, Pref.wholeBackground)
            setColor(EditorColorScheme.TEXT_NORMAL, Pref.textNormal)
            setColor(EditorColorScheme.LINE_NUMBER_CURRENT, Pref.lineNumberCurrent)
            setColor(EditorColorScheme.LINE_NUMBER, Pref.lineNumber)
            setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, Pref.lineNumberBackground)
            setColor(EditorColorScheme.LINE_DIVIDER, Pref.lineDivider)
        }

        // 폰트 설정 적용
        applyFontFromPref()

        // 배경 이미지 설정 적용
        if (isBackgroundImageSet()) {
            setBackgroundImage()
        } else {
            removeBackgroundImage()
        }

        // 백그라운드 자동저장 설정 적용
        startAutoBackup()
    }
}

/**
 * Moves the toolbar above the keyboard by giving it a bottom margin of the IME inset minus the
 * system-bar inset. For example, an IME bottom of 900px and a navigation bar of 48px give a margin
 * of 852px. With no keyboard, the margin is 0.
 */
fun EditorFragment.applyWindowInsets(insets: WindowInsetsCompat) {
    val imeInset = insets.getInsets(WindowInsetsCompat.Type.ime())
    val systemBarsInset = insets.getInsets(WindowInsetsCompat.Type.systemBars())

    val isKeyboardVisible = imeInset.bottom > 0
    val params = binding.toolbar.layoutParams as ViewGroup.MarginLayoutParams

    params.bottomMargin = if (isKeyboardVisible) {
        imeInset.bottom - systemBarsInset.bottom
    } else {
        0
    }
    binding.toolbar.layoutParams = params
}

fun EditorFragment.checkOriginalFileModifiedExternally(session: FileSession) {
    // 신규 문서인 경우 외부 수정 확인 불필요
    if (session.isUntitledDocument) return

    // Cancels any earlier check, so only the newest check can open the dialog.
    checkOriginalFileModifiedJob?.cancel()
    checkOriginalFileModifiedJob = viewLifecycleOwner.lifecycleScope.launch {
        val isModified = withContext(Dispatchers.IO) {
            isModifiedFromExternal(session)
        }

        // isActive stops the dialog if this job was cancelled after the IO check returned.
        if (isActive && isModified) {
            showOriginalFileModifiedDialog()
        }
    }
}

/**
 * Sets isClosedSession first, so autosave, scroll saving and doSave see the tab as closed while
 * the session is being torn down. The session is closed and autosave stopped on IO, and stableId
 * is reset to -1. When there is no session, only the flag changes.
 */
suspend fun EditorFragment.cleanupSession() {
    isClosedSession = true
    currentSession?.let { session ->
        withContext(Dispatchers.IO) {
            sessionManager.closeSession(session)
            stopAutoSaveToWorkingCopy()
        }
        currentSession = null
        stableId = -1
    }
}

/**
 * Copies the selection as plain text and does nothing for an empty selection. OutOfMemoryError is
 * caught separately because it is an Error, not an Exception, and copying a very large selection
 * can raise it.
 */
fun EditorFragment.doCopy() {
    try {
        context?.let {
            binding.editor.let { editor ->
                val selectedText = editor.getSelectedText()
                if (selectedText.isNotEmpty()) {
                    val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", selectedText)
                    clipboard.setPrimaryClip(clip)
                }
            }
        }
    } catch (e: OutOfMemoryError) {
        e.printStackTrace()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Copies the selection to the clipboard, then deletes it from the editor and refreshes the
 * toolbar. Any Throwable is only printed.
 */
fun EditorFragment.doCut() {
    try {
        context?.let {
            binding.editor.let { editor ->
                val selectedText = editor.getSelectedText()
                if (selectedText.isNotEmpty()) {
                    val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", selectedText)
                    clipboard.setPrimaryClip(clip)
                    editor.deleteSelectedText()
                    updateToolbarState()
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

/**
 * Opens the file explorer only when the hosting activity is an EditorHostActivity.
 */
fun EditorFragment.doOpen() {
    val activity = activity
    if (activity is EditorHostActivity) activity.showFileExplorer()
}

/**
 * Pastes the first clip item's text at the cursor. The return inside the inline lambdas leaves
 * doPaste entirely when the editor is read-only, and an empty or missing clip changes nothing.
 */
fun EditorFragment.doPaste() {
    try {
        context?.let {
            binding.editor.let { editor ->
                if (!editor.isEditable) return
                val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                if (clipboard.hasPrimaryClip()) {
                    val clip = clipboard.primaryClip
                    if (clip != null && clip.itemCount > 0) {
                        val text = clip.getItemAt(0).text
                        if (!text.isNullOrEmpty()) {
                            editor.pasteText(text)
                            updateToolbarState()
                        }
                    }
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

/**
 * Returns false when the fragment is detached or closed, or has no container or session. It
 * returns true without writing when this is not a save-as and nothing has changed. Untitled
 * documents and save-as first ask for a path. A blank path throws SaveCancelledException, and
 * conflicts or unmappable characters throw a plain Exception with a localized message. Only an
 * IOException is caught here and turned into a toast and false, so callers must handle the other
 * exceptions.
 */
suspend fun EditorFragment.doSave(saveAs: Boolean = false): Boolean {
    if (isDetached || isClosedSession) return false

    val container = parentFragment as? EditorContainerFragment ?: return false
    // Works on a copy, so path and encoding changes reach currentSession only through
    // updateSession after the write succeeds.
    var session = currentSession?.copy() ?: return false

    if (!saveAs && !shouldEnableSaveButton()) return true

    var tempSession: FileSession? = null

    if (session.isUntitledDocument || saveAs) {
        // Resolve auto encoding for document encodings on Save As dialog
        // If session has auto encoding, pre-resolve with global default
        var userSelectedEncoding = session.encoding
        // An auto-detect encoding is replaced by the resolved default, so the dialog offers a
        // concrete charset.
        if (CharsetDetectorUtil.isAutoDetect(userSelectedEncoding)) {
            userSelectedEncoding = Pref.getResolvedDefaultEncoding()
        }

        // Suspends doSave until the dialog invokes onFileSave. The callback stores the chosen
        // encoding before resuming with the path.
        val selectedPath = suspendCoroutine<String?> { continuation ->
            showSaveAsDialog(userSelectedEncoding) { path, encoding ->
                Log.d("EditorFragment", path ?: "")
                userSelectedEncoding = encoding
                continuation.resume(path)
            }
        }

        if (selectedPath.isNullOrBlank()) {
            throw SaveCancelledException()
        }

        // True when saving as onto the file's own original path. That case is allowed only if the
        // encoding is unchanged, and it skips the already-open checks, because the matching tab
        // and session are this one.
        val isChangingEnconding = saveAs && selectedPath == session.originalPath
        val isSameEncoding = isSameEncoding(session.encoding, userSelectedEncoding)
        if (isChangingEnconding && !isSameEncoding) {
            throw Exception(getString(R.string.myedit_error_change_encoding_same_file))
        }

        // findOpenedFilePosition returns -1 when no tab holds the path, so any other value means
        // another tab has it open.
        if (!isChangingEnconding && container.findOpenedFilePosition(selectedPath) != -1) {
            throw Exception(getString(R.string.dialog_file_already_opened_title))
        }

        // Also rejects a path that already has a stored session, even if no tab shows it.
        val existingSession = withContext(Dispatchers.IO) {
            sessionManager.getSessionByOriginalPath(selectedPath)
        }
        if (!isChangingEnconding && existingSession != null) {
            throw Exception(getString(R.string.dialog_file_already_opened_title))
        }

        // 3. 상태 업데이트
        if (!isChangingEnconding) {
            // Saving as from a named file keeps the old session in tempSession and builds a new
            // session for the new path. An untitled document instead has its own session renamed
            // in place below and loses its untitled flag.
            if (saveAs && !session.isUntitledDocument) {
                // 새 경로용 세션을 만들고, 기존 세션은 저장 후 닫습니다.
                tempSession = session

                session = FileSession.create(requireContext(), selectedPath, userSelectedEncoding)

                val exists = withContext(Dispatchers.IO) {
                    sessionManager.getSessionById(session.id) != null
                }
                if (exists) {
                    throw Exception(getString(R.string.dialog_file_already_opened_title))
                }
            } else {
                session.encoding = userSelectedEncoding
                session.originalPath = selectedPath
                session.isUntitledDocument = false
            }
        }
    }

    // Text and contentVersion are captured on the main thread before the IO work. Edits made
    // during the save raise contentVersion past the captured value, so the save button stays
    // enabled afterwards.
    val text = binding.editor.text.toString()
    val currentContentVersion = contentVersion // 저장 시작 시점의 수정 버전 캡처

    return try {
        val file = File(session.workingCopyPath)
        val charset = CharsetDetectorUtil.resolveCharset(file, session.encoding)
        val errorMessage = getString(R.string.myedit_error_unmappable_chars, charset.name())
        withContext(Dispatchers.IO) {
            LogUtil.d(
                "EditorFragment",
                "session.encoding = ${session.encoding} on doSave(), using charset: ${charset.name()}"
            )

            // 1) 인코딩을 먼저 수행 (이 부분이 길어도 Writer 락과 무관)
            val bytes = try {
                // encodeStrict fails on characters the charset cannot represent. The message is
                // wrapped in an Exception, which is not an IOException, so it leaves doSave
                // instead of producing the failure toast.
                CharsetDetectorUtil.encodeStrict(text, charset)
            } catch (e: CharacterCodingException) {
                throw Exception(errorMessage, e)
            }

            // 2) 저장(I/O)만 Writer 락으로 보호 (짧게 유지)
            synchronized(GlobalLock.workFileSaveLock) {
                // Uses the same lock as saveWorkingCopy, so an autosave and a manual save never
                // write the working file at the same moment.
                file.writeBytes(bytes)
            }

            // 3) 기본 저장한 워킹파일을 원본 위치에 복사/생성
            val replacedSession = tempSession
            // A plain save copies the working file to the original path. For save-as, the new
            // session is registered first. If copying it fails, it is closed and the error
            // rethrown, leaving the old session open. The old session is closed only after
            // success.
            if (replacedSession == null) {
                sessionManager.saveToOriginal(session)
            } else {
                // 새 세션을 먼저 등록
                sessionManager.insertSession(session)
                // working 파일을 원본에 저장 시도
                try {
                    sessionManager.saveToOriginal(session)
                } catch (e: Exception) {
                    // 실패 시 새 세션을 닫고 예외를 다시 던집니다.
                    sessionManager.closeSession(session)
                    throw e
                }
                // 기존 세션을 닫습니다.
                sessionManager.closeSession(replacedSession)
            }
            // Makes the saved session current before the tab info below reads currentSession. If
            // the fragment is no longer attached, currentSession keeps the previous session.
            updateSession(stableId, session)

            // Tab 정보 갱신 (인코딩이나 파일명이 변경된 경우)
            val tabInfo = container.getTabTitleInfo(stableId)
            currentSession?.let { newSession ->
                if (tabInfo != null) {
                    tabInfo.filePath = newSession.originalPath
                    val name = File(newSession.originalPath).name
                    tabInfo.fileName = name
                }
            }
        }

        // 2. 성공 시 상태 업데이트
        savedContentVersion = currentContentVersion // 현재 버전을 저장됨으로 기록
        hasSavedSinceLoad = true // 이후 버전 변화를 저장 상태로 판단
        // cleanupSession clears currentSession, so a tab closed during the save still counts as
        // saved but shows no toast.
        if (currentSession == null) return true

        context?.let {
            Toast.makeText(it, R.string.msg_save_complete, Toast.LENGTH_SHORT).show()
        }

        updateToolbarState()
        true
    } catch (e: IOException) {
        context?.let {
            Toast.makeText(it, getString(R.string.error_file_save_failed, e.message), Toast.LENGTH_LONG).show()
        }
        false
    }
}

fun EditorFragment.goToEnd() {
    binding.editor.apply {
        if (text.isNotEmpty()) {
            val lastLine = lineCount - 1
            val lastColumn = text.getColumnCount(lastLine)
            post {
                ensurePositionVisible(lastLine, lastColumn)
                setSelection(lastLine, lastColumn)
            }
        }
    }
}

/**
 * Uses the line of the selection's left end, so with a multi-line selection the cursor goes to the
 * end of the first selected line.
 */
fun EditorFragment.goToLineEnd() {
    binding.editor.apply {
        if (text.isNotEmpty()) {
            val lineIndex = cursor.leftLine
            val lineEndIndex = text.getColumnCount(lineIndex)
            post {
                setSelection(lineIndex, lineEndIndex)
            }
        }
    }
}

/**
 * Moves to column 0 of the left cursor line at once, without posting and without
 * ensurePositionVisible.
 */
fun EditorFragment.goToLineStart() {
    binding.editor.apply {
        if (text.isNotEmpty()) {
            val lineIndex = cursor.leftLine
            val lineStartIndex = 0
            setSelection(lineIndex, lineStartIndex)
        }
    }
}

fun EditorFragment.goToStart() {
    binding.editor.apply {
        if (text.isNotEmpty()) {
            val lineIndex = 0
            val lineStartIndex = 0
            post {
                ensurePositionVisible(lineIndex, lineStartIndex)
                setSelection(lineIndex, lineStartIndex)
            }
        }
    }
}

/**
 * Sets up a new editor. It applies the same wrap, zoom and color preferences as
 * applyPreferencesToUI, plus cursor, handle, selection and scroll-bar colors. It also subscribes
 * to selection changes and to content changes, where each change increments contentVersion and
 * refreshes the toolbar. Readonly state and font are applied again after posted delays.
 */
fun EditorFragment.initEditText() {
    binding.editor.apply {
        setWordwrap(Pref.isWordWrapEnabled)
        setLineNumberEnabled(Pref.isLineNumberEnabled)

        // 핀치줌 설정 먼저
        setScalable(Pref.isPinchZoomEnabled)
        if (Pref.isPinchZoomEnabled) {
            val minTextSizePx = spToPx(6f)
            val maxTextSizePx = spToPx(50f)
            setScaleTextSizes(minTextSizePx, maxTextSizePx)

            // postDelayed로 편집기 안정화 후 폰트 크기 적용
            if (Pref.pinchZoomTextSizePx >= minTextSizePx) {
                postDelayed({
                    setTextSizePx(Pref.pinchZoomTextSizePx)
                }, 100)
            }
        } else {
            // ✅ 핀치줌 OFF면 즉시 저장값 초기화
            Pref.pinchZoomTextSizePx = 0f
        }

        setCursorAnimationEnabled(false)
        setEditable(!Pref.isReadOnlyMode)
        setTextSize(Pref.fontSize)
        colorScheme.apply {
            setColor(EditorColorScheme.SELECTION_INSERT, Pref.cursorColor) // 텍스트 커서 색상
            setColor(EditorColorScheme.SELECTION_HANDLE, Pref.handleColor) // 커서 손잡이 테마 색상
            setColor(EditorColorScheme.TEXT_SELECTED, Pref.textSelectedColor)
            setColor(66, Pref.actionWindowIconColor)
            // 스크롤 바 색상 (thumb)
            setColor(EditorColorScheme.SCROLL_BAR_THUMB, Pref.scrollBarThumb)

            // 스크롤 바 색상 (pressed상태)
            setColor(EditorColorScheme.SCROLL_BAR_THUMB_PRESSED, Pref.scrollBarThumbPressed)

            // 배경
            setColor(EditorColorScheme.WHOLE_BACKGROUND, Pref.wholeBackground) // 전체 배경

            // 라인 테마
            setColor(EditorColorScheme.LINE_NUMBER_CURRENT, Pref.lineNumberCurrent) // 커서가 위치한 곳에 LINE 넘버 색상
            setColor(EditorColorScheme.LINE_NUMBER, Pref.lineNumber) // LINE 넘버 색상
            setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, Pref.lineNumberBackground) // LINE 넘버 백그라운드 색상
            setColor(EditorColorScheme.LINE_DIVIDER, Pref.lineDivider) // LINE separet 색상
            setColor(EditorColorScheme.CURRENT_LINE, Pref.currentLine) // 현재 라인 highlighter 반투명 처리해서 할때 색상

            // 문서 텍스트 테마
            setColor(EditorColorScheme.TEXT_NORMAL, Pref.textNormal)
        }
        subscribeEvent(SelectionChangeEvent::class.java) { event, _ ->
            if (event.left.column == event.right.column) {
                val firstLine = event.left.line
                val lastLine = event.right.line
            }
            // Every selection change refreshes the toolbar, since copy and cut availability depend
            // on whether a selection exists.
            updateToolbarState()
        }
        // 콘텐츠 수정 이벤트 구독
        subscribeEvent(ContentChangeEvent::class.java) { _, _ ->
            contentVersion++
            updateToolbarState()
        }
        // setText() 후 readOnly 상태가 유지되도록 별도 설정
        post {
            setEditable(!Pref.isReadOnlyMode)
        }

        // 폰트 설정 적용
        postDelayed({
            // Loads the font 100 ms later and asynchronously, so it lands after the size and zoom
            // settings above.
            applyFontFromPref()
        }, 100)

        // 배경 이미지 설정 적용
        if (isBackgroundImageSet()) {
            setBackgroundImage()
        } else {
            removeBackgroundImage()
        }

        // 툴바 가시성 설정 적용
        setToolbarVisibility(Pref.isToolbarVisible)
    }
}

/**
 * contentVersion과 savedContentVersion을 비교하여 콘텐츠 수정 여부 확인
 */
fun EditorFragment.isContentChangedSinceLastSave(): Boolean {
    // Equal versions mean unchanged. Otherwise the text counts as changed only if an undo is
    // possible or a save has happened since loading. Example: loaded at version 5, one edit gives
    // 6, and undoing it gives 7. With canUndo false and no save, the result is false, because the
    // text matches the file again.
    if (contentVersion == savedContentVersion) return false

    return binding.editor.canUndo() || hasSavedSinceLoad // 로드 후 undo 가능하거나 이미 저장된 경우 true
}

/**
 * Compares names case-insensitively first, then compares the resolved Charset objects so that
 * aliases of one charset match. An unknown or illegal name makes the result false.
 */
private fun isSameEncoding(first: String, second: String): Boolean {
    if (first.equals(second, ignoreCase = true))
        return true
    return try {
        Charset.forName(first) == Charset.forName(second)
    } catch (_: Exception) {
        false
    }
}

/**
 * 로드 완료 후 호출하여 원본 버전을 기록
 */
fun EditorFragment.markContentLoaded() {
    // Sets the loaded text as the baseline and clears hasSavedSinceLoad, so only undo history
    // decides dirtiness from here.
    savedContentVersion = contentVersion
    hasSavedSinceLoad = false
    updateToolbarState()
}


/**
 * Clears loadCompleted, then closes the session and reopens the original with the given encoding
 * on IO. The new session is pushed as current and its text is loaded. Cancellation is rethrown so
 * the coroutine stops normally. Other failures restore loadCompleted, restart autosave
 * (reloadSession stopped it), hide the spinner and show a toast.
 */
fun EditorFragment.reloadFromOriginal(encoding: String) {
    val session = currentSession ?: return

    loadCompleted = false

    viewLifecycleOwner.lifecycleScope.launch {
        try {
            showLoading(true)

            val updatedSession = withContext(Dispatchers.IO) {
                reloadSession(session, encoding)
            }

            // 새로운 버전으로 세션 업데이트
            updateSession(stableId, updatedSession)

            // If the tab was closed while the file was reopening, the text is not loaded.
            if (isClosedSession) return@launch

            // 공용 로딩 함수 호출
            loadTextFileAsync(updatedSession, true)

        } catch (e: Exception) {
            if (e is CancellationException)
                throw e
            loadCompleted = true
            startAutoSaveToWorkingCopy()
            showLoading(false)
            context?.let {
                Toast.makeText(it, getString(R.string.error_file_reload_failed, e.message), Toast.LENGTH_LONG).show()
            }
        }
    }
}


/**
 * Stores the editor's vertical scroll offset in pixels as leftLine, with column fixed at 0.
 * scrollToLastPos reads that value back as a pixel offset. Nothing is stored before loading
 * finishes or after the tab closes.
 */
fun EditorFragment.saveLastScrollPos() {
    if (isClosedSession || !loadCompleted)
        return
    val session = currentSession ?: return
    val fileId = session.id ?: return
    val leftLine = _binding?.editor?.offsetY ?: return
    val leftColumn = 0
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        LogUtil.d("devlog", "leftLine = $leftLine, leftColumn = $leftColumn")
        sessionManager.updateCursorPosition(fileId, leftLine, leftColumn)
    }
}

/**
 * A null session is ignored.
 */
suspend fun EditorFragment.Companion.saveToOriginal(session: FileSession?, manager: FileSessionManager) {
    session?.let {
        manager.saveToOriginal(it)
    }
}

/**
 * Captures text and stableId on the main thread, then cancels the previous autosave job so the
 * newest text wins. The new job runs in the container's view lifecycle scope. NonCancellable lets
 * a write that has begun finish even if a later call cancels the job. Only IOException is caught.
 * The cast requires the parent to be an EditorContainerFragment.
 */
fun EditorFragment.saveToWorkingCopy() {
    val session = currentSession ?: return
    val editor = _binding?.editor ?: return
    val text = editor.text?.toString() ?: return
    val container = parentFragment as EditorContainerFragment
    val savingId = stableId

    saveToWorkingCopyJob?.cancel()

    // 자동 저장은 working copy에 저장
    saveToWorkingCopyJob = container.viewLifecycleOwner.lifecycleScope.launch {
        try {
            withContext(Dispatchers.IO + NonCancellable) {
                session.saveWorkingCopy(text, this@saveToWorkingCopy, savingId)
            }
        } catch (e: IOException) {
            LogUtil.e(e)
            e.printStackTrace()
        }
    }
}

/**
 * Jumps the view to the stored offset, clamped to the range 0 to scrollMaxY. For example, 5000
 * with a maximum of 3200 becomes 3200, and a negative value becomes 0. A zero-length startScroll
 * followed by abortAnimation puts the scroller at its final position at once. The ScrollEvent
 * tells listeners about the jump, and invalidate redraws.
 */
fun EditorFragment.scrollToLastPos(edit: MyCodeEditor, leftLine: Int) {
    try {
        val scroller = edit.scroller
        val offsetY = 0.coerceAtLeast(minOf(edit.scrollMaxY.toDouble(), leftLine.toDouble()).toInt())
        val lastOffsetX = edit.offsetX
        val lastOffsetY = edit.offsetY
        scroller.startScroll(lastOffsetX, lastOffsetY, lastOffsetX - lastOffsetX, offsetY - lastOffsetY, 0)
        scroller.abortAnimation()
        edit.dispatchEvent(ScrollEvent(edit, lastOffsetX, lastOffsetY, lastOffsetX, offsetY, 3))
        edit.invalidate()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

/**
 * 툴바 가시성 설정
 * @param isVisible true면 표시, false면 숨김
 */
fun EditorFragment.setToolbarVisibility(isVisible: Boolean) {
    // Collapses the toolbar to height 0 instead of changing its visibility, so the editor's
    // bottomToTop constraint on the toolbar still resolves.
    val toolbar = _binding?.toolbar ?: return

    // 툴바 높이를 0으로 만들어 숨김
    val params = toolbar.layoutParams
    params.height = if (isVisible) {
        ViewGroup.LayoutParams.WRAP_CONTENT
    } else {
        0
    }
    toolbar.layoutParams = params
}

/**
 * Returning CONSUMED means child views of the root get no further insets from this pass.
 */
fun EditorFragment.setupWindowInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
        applyWindowInsets(insets)
        WindowInsetsCompat.CONSUMED
    }
}


/*
 * 아래 조건 중 하나라도 참이면 true, 아니면 false 를 리턴합니다.
 *  - current session 이 null 이 아닌상태에서 modified 가 true 인 경우
 *  - 마지막 저장 이후 콘텐츠가 변경된 경우 (isContentChangedSinceLastSave)
 */
fun EditorFragment.shouldEnableSaveButton(): Boolean {
    return (currentSession?.isModified == true)  || isContentChangedSinceLastSave()
}

/**
 * Does nothing without a session, a container or tab title info. If the original still exists, the
 * dialog offers a reload. If it is gone, the positive button closes the tab. In both cases "keep
 * my edits" keeps the text: an existing original marks the session as externally modified and
 * resumes autosave, and a deleted one re-sends the session unchanged. The dialog cannot be
 * cancelled, so one of the buttons must be pressed.
 */
fun EditorFragment.showOriginalFileModifiedDialog() {
    val session = currentSession
    if (session == null) {
        LogUtil.d("EditorFragment", "분기: session이 null")
        return
    }

    val container = parentFragment as? EditorContainerFragment ?: return
    val tabTitleInfo = container.getDisplayTitleAndSubTitle(stableId) ?: return
    val (_, tabSubTitle) = tabTitleInfo

    // 파일 존재 여부 확인
    val originalFile = File(session.originalPath)
    val originalExists = originalFile.exists()

    LogUtil.d("EditorFragment", "분기: originalExists = $originalExists")

    val message = if (originalExists) {
        // 케이스 1: 원본 파일이 수정된 경우
        getBoldString("(${tabSubTitle}) ", getString(R.string.dialog_original_file_modified_message))
    } else {
        // 케이스 2: 원본 파일이 삭제된 경우
        getBoldString("(${tabSubTitle}) ", getString(R.string.dialog_original_file_deleted_message))
    }

    val dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.dialog_original_file_modified_title)
        .setMessage(message)

    if (originalExists) {
        // 케이스 1: 원본에서 다시 로드
        dialog.setPositiveButton(R.string.dialog_reload_from_original) { _, _ ->
            LogUtil.d("EditorFragment", "분기: 원본에서 다시 로드")
            reloadFromOriginal(session.encoding)
        }
    } else {
        // 케이스 2: 탭 닫기
        dialog.setPositiveButton(R.string.dialog_no) { _, _ ->
            LogUtil.d("EditorFragment", "분기: 탭 닫기")
            (parentFragment as? EditorContainerFragment)?.closeTabDirectly(stableId)
        }
    }

    dialog.setNegativeButton(R.string.dialog_keep_my_edits) { _, _ ->
        LogUtil.d("EditorFragment", "분기: 내 편집 유지")
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (originalExists) {
                    container.updateSession(stableId, session.markAsExternallyModified())
                    // working file로 자동 저장 재개
                    startAutoSaveToWorkingCopy()
                } else {
                    container.updateSession(stableId, session)
                }
            } catch (e: Exception) {
                if (e is CancellationException)
                    throw e
                context?.let {
                    e.printStackTrace()
                }
            }
        }
    }
        .setCancelable(false) // 사용자가 반드시 선택하도록
        .show()
}

/**
 * Builds the default name from the tab's file name: empty becomes the "untitled" string, a leading
 * "*" modified mark is removed, and addTextExtension runs last. Example: "*memo" gives "memo.txt".
 * Without tab info, no dialog is shown.
 */
fun EditorFragment.showSaveAsDialog(encoding: String, onFileSave: (path: String?, encoding: String) -> Unit) {
    val container = parentFragment as EditorContainerFragment
    val tabTitleInfo = container.getTabTitleInfo(stableId) ?: return
    var defaultFileName = tabTitleInfo.fileName

    if (defaultFileName.isEmpty())
        defaultFileName = getString(R.string.untitled)
    if (defaultFileName.startsWith("*"))
        defaultFileName = defaultFileName.substring(1)
    defaultFileName = addTextExtension(defaultFileName)
    val dialog = FileSaveAsDialog(requireContext(), defaultFileName, encoding, onFileSave)
    dialog.show()
}

/**
 * Always hides the replace area and clears its input first, and acts only when the search bar's
 * visibility actually changes. Showing it anchors the editor's bottom to the search bar and
 * focuses the input after layout. Hiding it hides the keyboard while the window token is still
 * valid, anchors the editor back to the toolbar and clears the query. Both paths clear highlights.
 */
fun EditorFragment.showSearchBar(visibility: Boolean) {
    val searchBar = binding.searchBar
    val editor = binding.editor
    val searchInput = binding.searchInput
    binding.replaceArea.visibility = View.GONE
    binding.replaceInput.setText("")

    if (visibility) {
        if (searchBar.visibility != View.VISIBLE) {
            searchBar.visibility = View.VISIBLE
            val layoutParams = editor.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.bottomToTop = R.id.search_bar
            editor.layoutParams = layoutParams

            // ✅ post를 사용하여 레이아웃이 그려진 후 포커스 및 키보드 표시 요청
            searchInput.post {
                searchInput.requestFocus()
                val imm = searchInput.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
            }
            editor.setHighlightTexts(null)
        }
    } else {
        if (searchBar.visibility != View.GONE) {
            // ✅ 키보드 먼저 숨기기
            val imm = searchInput.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchInput.windowToken, 0)

            // 바로 숨김
            searchBar.visibility = View.GONE
            val layoutParams = editor.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.bottomToTop = R.id.toolbar
            editor.layoutParams = layoutParams

            // 입력 내용 초기화
            searchInput.setText("")
            editor.setHighlightTexts(null)
        }
    }
}

/**
 * The container is updated first, and currentSession changes only while the fragment is attached
 * to an EditorContainerFragment.
 */
fun EditorFragment.updateSession(stableId: Int, newSession: FileSession) {
    if (isAttachedState()) {
        val container = parentFragment as? EditorContainerFragment
        container?.let {
            it.updateSession(stableId, newSession)
            currentSession = newSession
        }
    }
}

/**
 * 탭 제목 수정 상태 업데이트
 */
fun EditorFragment.updateTabModifiedState() {
    // Nothing happens when the parent is not an EditorContainerFragment.
    val container = parentFragment as? EditorContainerFragment ?: return
    // shouldEnableSaveButton()이 true면 = 아직 저장 안 됨 = 탭에 * 표시
    container.updateTabModifiedState(stableId, shouldEnableSaveButton())
}

fun EditorFragment.updateToolbarState() {
    val toolbarView = binding.toolbar
    val mEditor = binding.editor

    // Undo/Redo 상태 업데이트
    toolbarView.setUndoEnabled(mEditor.canUndo())
    toolbarView.setRedoEnabled(mEditor.canRedo())

    // 저장 버튼 활성화 상태 업데이트
    toolbarView.setSavingEnabled(shouldEnableSaveButton())

    // 복사/잘라내기 상태
    val hasSelection = mEditor.cursor.left() != mEditor.cursor.right()
    toolbarView.setCopyEnabled(hasSelection)
    toolbarView.setCutEnabled(hasSelection && mEditor.isEditable())

    // 탭 제목 업데이트
    updateTabModifiedState()
}

// 외부 수정 여부 확인
suspend fun isModifiedFromExternal(session: FileSession): Boolean {
    return session.isOriginalFileModifiedExternally()
}

// 원본 파일 내용 다시 로드
suspend fun EditorFragment.reloadSession(session: FileSession, encoding: String): FileSession {
    // Closes the old session and stops autosave before reopening, so the old working copy is not
    // written after this. The session returned is a new one for the same original path.
    sessionManager.closeSession(session)
    stopAutoSaveToWorkingCopy()
    return sessionManager.openFile(session.originalPath, encoding)
}

private fun isSessionStillCurrent(fragment: EditorFragment, stableId: Int, session: FileSession): Boolean {
    // True only while the fragment is open and the buffer's entry for stableId is == to this
    // session.
    return !fragment.isClosedSession && FileSessionBuffer.get(stableId) == session
}

// 작업 파일에 저장
suspend fun FileSession.saveWorkingCopy(text: String, fragment: EditorFragment, savingStableId: Int) {
    val session = this
    val workFile = File(session.workingCopyPath)
    val encoding = CharsetDetectorUtil.resolveCharset(workFile, session.encoding)

    val textByte = try {
        CharsetDetectorUtil.encodeStrict(text, encoding)
    } catch (e: CharacterCodingException) {
        LogUtil.d("EditorFragment", "Skip saving to working copy: unmappable characters for ${encoding.name()}")
        return
    }

    LogUtil.d("EditorFragment", "Saving to working copy: ${session.originalPath}, encoding: ${encoding.name()}")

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

    // Checked outside the lock, since another coroutine can replace the session between the locked
    // write and this line.
    val stillCurrent = isSessionStillCurrent(fragment, savingStableId, session)
    if (!stillCurrent) {
        LogUtil.d("EditorFragment", "Session replaced while saving to working copy (${session.id})")
        synchronized(GlobalLock.workFileSaveLock) {
            val current = FileSessionBuffer.get(savingStableId)
            if (current?.workingCopyPath != session.workingCopyPath
                && fragment.sessionManager.getSessionById(session.id) == null
            ) {
                workFile.delete()
            }
        }
        return
    }

    val updatedSession = session.copy(
        lastEditTime = System.currentTimeMillis(),
        isModified = true,
    )
    fragment.sessionManager.updateSession(updatedSession)
    fragment.updateSession(savingStableId, updatedSession)
}

// 원본 파일이 외부에서 변경된 경우 처리
suspend fun EditorFragment.handleOriginalFileModified(originalExists: Boolean, session: FileSession) {
    // If the original is gone, the session becomes untitled, gets a random UUID as its path and is
    // stored again. In every case the current text is then autosaved to the working copy.
    val fragment = this
    if (!originalExists) {
        LogUtil.d("EditorFragment", "분기: 파일 없음 - 제목없음 처리")
        session.isUntitledDocument = true
        val uuid = UUID.randomUUID().toString()
        session.originalPath = uuid

        withContext(Dispatchers.IO) {
            fragment.sessionManager.updateSession(session)
            fragment.updateSession(fragment.stableId, session)
        }
    }

    fragment.saveToWorkingCopy()
}
