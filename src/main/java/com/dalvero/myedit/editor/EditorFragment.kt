/*
 * Shows one editor tab. It takes a stable id from its arguments, asks the parent container for
 * that tab's session, reads the session's working-copy file on the IO dispatcher with a detected
 * or stored charset, and puts the text into the editor. Lifecycle hooks drive saving and
 * background work: pause writes to the working copy if content changed and stops backup, and
 * resume checks the original file and restarts backup. Toolbar callbacks route to editor actions
 * or save coroutines. The currentSession, loadCompleted and isClosedSession fields together decide
 * whether loading, saving and hints may run.
 */
package com.dalvero.myedit.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.FragmentEditorBinding
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import kotlin.math.abs
import com.dalvero.myedit.util.CharsetDetectorUtil

class EditorFragment : Fragment(), EditorToolbarListener {
    /**
     * Non-null only between onCreateView and onDestroyView. Code that can run outside that window
     * reads _binding, because binding would throw there.
     */
    var _binding: FragmentEditorBinding? = null
    val binding: FragmentEditorBinding get() = _binding!!

    /**
     * Keys this fragment's tab in the parent container, and is passed back when the session is
     * updated.
     */
    var stableId: Int = -1

    // 会话管理
    val sessionManager by lazy { FileSessionManager.getInstance(requireContext()) }
    /**
     * Replaced at the start of every load and cleared in onDestroyView.
     */
    var currentSession: FileSession? = null
    var hasSavedSinceLoad = false          // 本次加载后是否已保存过
    var isClosedSession = false             // 本次会话已关闭（close permanently），不再自动保存
    /**
     * Each new load cancels the previous job, so an older read cannot overwrite newer text.
     */
    var loadTextFileJob: Job? = null
    var autoBackupJob: Job? = null
    var autoSaveToWorkingCopyJob: Job? = null
    var saveToWorkingCopyJob: Job? = null   // 保存到副本任务引用
    var toastJob: Job? = null
    var pendingEncodingHint: String? = null  // 待显示的编码提示
    var encodingHintSnackbar: Snackbar? = null  // 当前显示的编码提示 Snackbar
    /**
     * In this load path, only the success branch sets it true. After an IO error it stays false,
     * so pause skips saving and resume skips the external-change check.
     */
    var loadCompleted = false               // 加载是否已完成（成功或失败）
    var contentVersion = 0L                 // 内容修改版本号
    var savedContentVersion = 0L            // 最后一次successful保存时的contentVersion
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    val AUTO_BACKUP_INTERVAL = 5 * 60 * 1000L // 5分钟

    // 搜索相关
    val searchResults = mutableListOf<SearchResult>()
    var currentSearchIndex = -1
    var searchJob: Job? = null
    /**
     * Search results count as current only while this equals contentVersion.
     */
    var searchContentVersion = -1L  // contentVersion at the time of last search execution, -1 = never searched

    /**
     * Location and length of one match, stored in searchResults.
     */
    data class SearchResult(val line: Int, val column: Int, val length: Int)

    companion object {
        private const val ARG_STABLE_ID = "stableId"
        /**
         * Snackbar accepts a custom duration in milliseconds as well as its LENGTH constants.
         */
        private const val ENCODING_HINT_DURATION_MS = 8000  // 低置信度提示的显示时长（毫秒）

        fun newInstance(stableId: Int): EditorFragment = EditorFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_STABLE_ID, stableId)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentEditorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 设置 Window Insets
        setupWindowInsets()

        initEditText()
        binding.toolbar.setToolbarListener(this)
        updateToolbarState()
        setupSearchBar()

        // Bundle.getInt returns 0 when the key is absent, so -1 appears only when arguments is
        // null.
        stableId = arguments?.getInt(ARG_STABLE_ID) ?: -1
        // Throws ClassCastException unless the parent is an EditorContainerFragment.
        val container = parentFragment as EditorContainerFragment
        val tab = container.getTabTitleInfo(stableId)
        val session = tab?.session
        // With no session nothing is loaded and loadCompleted stays false.
        if (session != null) {
            loadTextFileAsync(session)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Jobs are cancelled before _binding is cleared, so their isActive checks stop them from
        // touching the released view.
        loadTextFileJob?.cancel()
        checkOriginalFileModifiedJob?.cancel()
        stopAutoBackup()
        stopAutoSaveToWorkingCopy()
        currentSession = null
        pendingEncodingHint = null  // 清理待显示的编码提示，避免 Fragment 销毁后执行
        encodingHintSnackbar?.dismiss()
        encodingHintSnackbar = null
        // The editor must be released while binding is still non-null, because the next line
        // clears it.
        binding.editor.release()  // 释放 CodeEditor 资源
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        encodingHintSnackbar?.dismiss()
        encodingHintSnackbar = null
        // 内容有改动时保存到工作副本
        if (!isClosedSession && loadCompleted && isContentChangedSinceLastSave()) {
            saveToWorkingCopy()
        }
        saveLastScrollPos()
        stopAutoBackup()
    }

    override fun onResume() {
        super.onResume()
        // The external-change check needs a loaded session that is still open.
        if (!isClosedSession && loadCompleted) {
            currentSession?.let { checkOriginalFileModifiedExternally(it) }
        }
        startAutoBackup()
        // Shows a hint that was deferred because the fragment was not resumed when loading
        // finished.
        showPendingEncodingHint()
    }

    var checkOriginalFileModifiedJob: Job? = null

    fun loadTextFileAsync(fileSession: FileSession, isReload: Boolean = false) {
        // A closed session is never reloaded.
        if (isClosedSession) return  // 已关闭的会话，不再加载
        loadCompleted = false  // 标记加载中
        currentSession = fileSession
        pendingEncodingHint = null  // 重置编码提示状态
        try {
            // An empty or null id jumps to the outer catch, which writes the error into the editor
            // and shows a toast.
            if (fileSession.id.isNullOrEmpty()) throw IOException(context?.getString(R.string.error_file_load_failed) ?: "")

            LogUtil.d("EditorFragment", "Opening editor session. sessionId=${currentSession?.id}")
            showLoading(true)
            loadTextFileJob?.cancel()
            loadTextFileJob = viewLifecycleOwner.lifecycleScope.launch {
                try {
                    currentSession?.let { s ->
                        var lowConfidenceEncodingName: String? = null
                        val fileData = withContext(Dispatchers.IO) {
                            val file = File(s.workingCopyPath)
                            // 解析文件字符集
                            // isReload=true 时跳过自动检测，使用会话中指定的字符集
                            val detectResult = if (!isReload && CharsetDetectorUtil.isAutoDetect(s.encoding)) {
                                CharsetDetectorUtil.detectCharsetWithConfidence(file)
                            } else null
                            val charset = detectResult?.charset ?: CharsetDetectorUtil.resolveCharset(file, s.encoding)
                            val encodingName = CharsetDetectorUtil.encodingName(charset)
                            // 标记低置信度检测结果，加载完成后展示提示
                            if (detectResult?.isLowConfidence == true) {
                                // Only the name is kept here. The hint is shown later on the main
                                // thread, once the text is in the editor.
                                lowConfidenceEncodingName = encodingName
                            }
                            // 若检测到的编码与存储的不同，或原编码为 auto（需替换为实际名称），则更新并持久化
                            if (CharsetDetectorUtil.isAutoDetect(s.encoding)
                                || s.encoding != encodingName
                            ) {
                                // Stores the concrete charset name in place of auto, so later
                                // opens skip detection.
                                s.encoding = encodingName
                                sessionManager.updateSession(s)
                                updateSession(stableId, s)
                            }
                            LogUtil.d("EditorFragment", "Loading file: ${s.originalPath}, encoding: $encodingName")
                            file.readText(charset)
                        }
                        // The job may have been cancelled during the read. In that case the view
                        // may be gone, so nothing is touched.
                        if (isActive) {
                            binding.editor.setText(fileData)
                            loadCompleted = true
                            // Done after setText so the loaded text counts as the saved baseline.
                            markContentLoaded()

                            // 加载完成后展示低置信度编码提示（已在主线程）
                            val hintEncoding = lowConfidenceEncodingName
                            if (hintEncoding != null) {
                                pendingEncodingHint = hintEncoding
                                showPendingEncodingHint()
                            }

                            // Started only after a successful load, so auto-save never writes
                            // before content is present.
                            startAutoSaveToWorkingCopy()

                            // 恢复上次滚动位置
                            val cursorLine = s.cursorLine
                            if (cursorLine > 0) {
                                val editor = binding.editor
                                // post defers the restore until the editor has been queued for
                                // layout.
                                editor.post {
                                    lifecycleScope.launch {
                                        try {
                                            delay(200)
                                            // Tries up to 10 times, 200 ms apart, after a 200 ms
                                            // start: at most about 2.2 s. It stops early once
                                            // offsetY is within 10 of cursorLine.
                                            for (step in 0 until 10) {
                                                scrollToLastPos(editor, cursorLine)
                                                delay(200)
                                                if (abs(editor.offsetY - cursorLine) < 10) break
                                            }
                                        } catch (e: Throwable) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // 检查协程是否已被取消（如 Fragment 销毁），避免操作已被清理的资源
                    if (!isActive) return@launch
                    // 读取文件失败时显示错误
                    binding.editor.setText(getString(R.string.error_file_load_detail, e.message ?: ""))
                    // Marks the error text as the baseline. loadCompleted stays false, so it is
                    // not auto-saved.
                    markContentLoaded()
                } finally {
                    // The loading indicator is hidden only while the job is still active. After
                    // cancellation the view may already be released.
                    if (isActive) {  // 避免在协程取消后操作已清理的资源
                        showLoading(false)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()

            binding.editor.setText(getString(R.string.error_file_load_detail, e.message ?: ""))
            markContentLoaded()
            context?.let { Toast.makeText(it, e.message, Toast.LENGTH_LONG).show() }
        }
    }

    override fun onSave() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Disabled for the whole save, so a second tap cannot start an overlapping doSave.
            binding.toolbar.btnSave.isEnabled = false
            try {
                doSave()
            } catch (e: Throwable) {
                // Rethrowing keeps coroutine cancellation working. The button is then not
                // re-enabled, but the view is being torn down anyway.
                if (e is CancellationException) throw e
                // 用户取消保存时不提示
                if (e !is SaveCancelledException) {
                    context?.let {
                        Toast.makeText(it, getString(R.string.error_file_save_failed, e.message), Toast.LENGTH_SHORT).show()
                    }
                }
                e.printStackTrace()
                LogUtil.e(e)
            }
            binding.toolbar.btnSave.isEnabled = true
        }
    }

    override fun onSaveAs() {
        viewLifecycleOwner.lifecycleScope.launch {
            binding.toolbar.btnSave.isEnabled = false
            try {
                // 强制显示选择器让用户选位置
                doSave(saveAs = true)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                e.printStackTrace()
                if (e !is SaveCancelledException) {
                    context?.let {
                        Toast.makeText(it, getString(R.string.error_file_save_failed, e.message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            binding.toolbar.btnSave.isEnabled = true
        }
    }

    override fun onUndo() {
        binding.editor.undo()
        updateToolbarState()
    }

    override fun onRedo() {
        binding.editor.redo()
        updateToolbarState()
    }

    override fun onSearch() {
        // Toggles the bar: if it is visible it is hidden, otherwise it is shown.
        val isVisible = binding.searchBar.visibility == View.VISIBLE
        showSearchBar(!isVisible)
    }

    override fun onCut() = doCut()
    override fun onCopy() = doCopy()
    override fun onPaste() = doPaste()

    override fun onInsertTab() {
        binding.editor.insertText("\t",1)
    }

    override fun onMoveCursorLeft() = binding.editor.moveCursorLeft()
    override fun onMoveCursorRight() = binding.editor.moveCursorRight()
    override fun onGoToStart() = goToStart()
    override fun onGoToEnd() = goToEnd()
    override fun onGoToLineStart() = goToLineStart()
    override fun onGoToLineEnd() = goToLineEnd()

    override fun onOpen() = doOpen()

    fun setReadOnlyMode(readOnly: Boolean) {
        // Safe calls make these setters no-ops when no view exists.
        _binding?.editor?.setEditable(!readOnly)
    }

    fun setWordWrap(enabled: Boolean) {
        _binding?.editor?.setWordwrap(enabled)
    }

    fun showLoading(show: Boolean) {
        if (show) _binding?.progressBar?.visibility = View.VISIBLE
        else      _binding?.progressBar?.visibility = View.GONE
    }

    /**
     * 展示待显示的编码提示 Snackbar（低置信度编码检测时使用）。
     * 在主线程调用，确保 UI 可见且处于 RESUMED 状态。
     */
    fun showPendingEncodingHint() {
        // The hint waits until a view exists and the fragment is resumed. Otherwise it stays
        // pending for onResume.
        val encoding = pendingEncodingHint ?: return
        val b = _binding ?: return
        if (!isResumed || isClosedSession) return
        // Cleared before showing, so each pending hint appears at most once.
        pendingEncodingHint = null
        try {
            val snackbar = Snackbar.make(
                b.root,
                getString(R.string.myedit_hint_encoding_low_confidence, encoding),
                ENCODING_HINT_DURATION_MS
            ).setAction(R.string.myedit_action_choose_encoding) {
                // The snackbar can outlive the view or the session, so both are checked again when
                // the action is tapped.
                if (_binding != null && !isClosedSession) {
                    showReloadDialog()
                }
            }
            // 当 toolbar 可见时锚定在 toolbar 上
            if (b.toolbar.isVisible) {
                // Anchoring keeps the snackbar from covering the toolbar.
                snackbar.anchorView = b.toolbar
            }
            encodingHintSnackbar = snackbar
            snackbar.show()
        } catch (e: Throwable) {
            // Snackbar or resource failures are logged only. The hint is already cleared and will
            // not retry.
            LogUtil.e(e)
        }
    }
}
