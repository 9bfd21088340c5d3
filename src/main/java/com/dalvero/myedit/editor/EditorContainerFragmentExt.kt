/*
 * Extension functions give EditorContainerFragment its tab and session behaviour: restoring tabs
 * from stored sessions, refusing duplicate or excess tabs, and routing back presses to an
 * unsaved-changes prompt. They share the fragment's tabTitles list, whose indices are used
 * directly as pager positions, and the pagerAdapter, which maps a tab's stableId to its
 * EditorFragment. Restoring clears both, loads sessions on the IO dispatcher, keeps one session
 * per file path and builds the tabs in that order. Back presses close the drawer or search bar
 * first and only then reach the save prompt, and external-change events flag the matching tab
 * while the view lifecycle exists.
 */
package com.dalvero.myedit.editor

import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.R
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.kotlin.isDetachedState
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shows a one-button notice once the current time is past a fixed calendar date; returns without a
 * dialog when the fragment has no context.
 */
internal fun EditorContainerFragment.checkLongTermUpdateAlert() {
    val ctx = context ?: return
    val calendar = Calendar.getInstance()
    // アップデートが滞っている場合アラートを出す
    val alertTime = Calendar.getInstance().apply {
        set(2026, Calendar.JUNE, 1)
    }
    if (calendar.after(alertTime)) {
        AlertDialog.Builder(ctx)
            .setMessage(R.string.update_not_checked)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

/**
 * すべてのタブの未保存状態をチェック
 * 未保存のタブがある場合のみ確認ダイアログを表示
 */
internal fun EditorContainerFragment.checkUnsavedChanges(callback: OnBackPressedCallback) {
    val ctx = context ?: return

    // Only modified tabs backed by a file count, so an edited untitled document is neither listed
    // nor a reason to keep the activity open.
    val modifiedTabs = tabTitles.filter { info ->
        info.isModified
                && info.isUntitledDocument == false
    }

    if (modifiedTabs.isEmpty()) {
        finishActivity()
        return
    }

    // The message is the prompt text, a blank line, then one bullet line per file name.
    val message = buildString {
        append(getString(R.string.dialog_unsaved_message))
        append("\n\n")
        modifiedTabs.forEach { info ->
            append("· ${info.fileName}\n")
        }
    }

    AlertDialog.Builder(ctx)
        .setTitle(R.string.dialog_unsaved_title)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_save) { _, _ ->
            viewLifecycleOwner.lifecycleScope.launch {
                // Runs in the view lifecycle scope, so the saves are cancelled if the view is
                // destroyed first.
                try {
                    var allSaveSuccess = true
                    // 失敗したタブがあっても残りのタブの保存を続ける
                    modifiedTabs.forEach { info ->
                        val fragment = pagerAdapter.getFragmentById(info.stableId)
                        // A tab with no fragment held by the adapter is saved straight from its
                        // session on the IO dispatcher and counted as success; otherwise the
                        // fragment's doSave result decides.
                        val saved = fragment?.doSave() ?: run {
                            withContext(Dispatchers.IO) {
                                EditorFragment.saveToOriginal(info.session, sessionManager)
                            }
                            true
                        }
                        if (!saved) {
                            allSaveSuccess = false
                        }
                    }
                    // If any save returned false the activity stays open.
                    if (allSaveSuccess) {
                        finishActivity()
                    }
                } catch (e: Exception) {
                    // An exception ends the loop, so later tabs are not saved; the toast is
                    // skipped for SaveCancelledException, but the error is still printed and
                    // logged.
                    context
                        ?.takeIf { e !is SaveCancelledException }
                        ?.let { ctx ->
                            Toast.makeText(
                                ctx,
                                getString(R.string.error_file_save_failed, e.message),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    e.printStackTrace()
                    LogUtil.e(e)
                }
            }
        }
        .setNegativeButton(R.string.dialog_later) { _, _ ->
            finishActivity()
        }
        .setNeutralButton(R.string.dialog_cancel, null)
        .show()
}

private fun EditorContainerFragment.finishActivity() {
    requireActivity().finish()
}

/**
 * 重複セッションを除外
 */
internal fun EditorContainerFragment.filterDuplicateSessions(
    allSessions: List<FileSession>
): List<FileSession> {
    // 1. originalPathが空白のセッションを抽出
    val emptyPathSessions = allSessions.filter { it.originalPath.isBlank() }

    // 2. originalPathが空白でないセッションをグループ化し、各グループで最新のものを選択
    val nonEmptyPathSessions = allSessions
        .filter { !it.originalPath.isBlank() }
        .groupBy { it.originalPath }
        .mapValues { (_, sessions) ->
            sessions.maxByOrNull { it.lastEditTime }!!
        }
        .values
        .toList()

    // Latest sessions per path come first, in the order each path first appears, then every
    // blank-path session in its original order. Each group holds at least one session, so the
    // non-null assertion always has a value. Example: sessions for one path with lastEditTime 5
    // and 9 collapse to the one with 9.
    return nonEmptyPathSessions + emptyPathSessions
}

// 指定したパスが開いているタブの位置を返す（開いていなければ -1）
internal fun EditorContainerFragment.findOpenedFilePosition(filePath: String): Int {
    // Compares filePath, not originalPath, and returns the first match.
    tabTitles.forEachIndexed { index, tabInfo ->
        if (tabInfo.filePath == filePath) return index
    }
    return -1
}

/**
 * The stableId stays with a tab when positions shift; null when no tab has it.
 */
internal fun EditorContainerFragment.getTabTitleInfo(stableId: Int): TabTitleInfo? =
    tabTitles.firstOrNull { it.stableId == stableId }

/**
 * 開けようとしているファイルが既に開いているか確認
 */
internal suspend fun EditorContainerFragment.isFileOpenedInViewPager(
    filePath: String,
    originalPath: String
): Boolean {
    val position = findOpenedFilePosition(filePath)
    if (position == -1) return false

    val tabInfo = tabTitles.getOrNull(position) ?: return false
    // Both detached checks return true, reporting the file as already open without showing the
    // dialog or acting on its answer.
    if (isDetachedState()) return true
    val shouldReload = openedFileAlert(filePath)
    if (isDetachedState()) return true
    // Reloads only when the user chose reload; if the adapter holds no fragment for the tab
    // nothing is reloaded, but the tab is still selected.
    if (shouldReload) {
        // コンテンツを再読み込み
        pagerAdapter
            .getFragmentById(tabInfo.stableId)
            ?.reloadFromOriginal(originalPath)
    }
    // 該当タブに切り替え
    withContext(Dispatchers.Main) {
        // Uses the default updateLastOpenTime of true, unlike restoring.
        setViewPagerCurrentPage(position)
    }
    return true
}

private suspend fun EditorContainerFragment.openedFileAlert(filePath: String) = withContext(Dispatchers.Main) {
    // Suspends until the dialog is answered: Reload resumes with true, while Cancel or dismissing
    // the dialog resumes with false.
    suspendCoroutine {
        val title = getBoldString(filePath, getString(R.string.dialog_file_already_opened_title))
        AlertDialog.Builder(requireContext())
            .setIcon(R.drawable.ic_warning_error)
            .setTitle(title)
            .setMessage(R.string.dialog_file_already_opened_message)
            .setPositiveButton(R.string.dialog_reload) { _, _ -> it.resume(true) }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> it.resume(false) }
            .setOnCancelListener { _ -> it.resume(false) }
            .show()
    }
}

/**
 * タブ数が上限(10)に達していないかチェックし、達している場合はアラートを表示して処理を中断させる。
 * @return 開くことができない場合は true、それ以外は false
 */
internal fun EditorContainerFragment.isTabLimitExceeded(): Boolean {
    // The limit is checked with >=, so ten open tabs already block an eleventh; the same 10 fills
    // the message placeholder.
    if (tabTitles.size >= 10) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_tab_limit_title)
            .setMessage(getString(R.string.dialog_tab_limit_message, 10))
            .setPositiveButton(android.R.string.ok, null)
            .show()
        return true
    }
    return false
}

/**
 * 復元処理
 */
internal fun EditorContainerFragment.restoreSessionTabs() {
    viewLifecycleOwner.lifecycleScope.launch {
        // The list and the adapter are both emptied first; fragments are removed from the last
        // index down so the lower indices stay valid during removal.
        tabTitles.clear()
        for (i in (pagerAdapter.itemCount - 1) downTo 0) pagerAdapter.removeFragment(i)
        val allSessions = withContext(Dispatchers.IO) {
            filterDuplicateSessions(sessionManager.getAllSessions())
        }
        // The view may be gone after the IO load, in which case no tabs are built.
        if (isDetachedState()) return@launch
        if (allSessions.isEmpty()) {
            // With no stored sessions a new untitled document in the resolved default encoding is
            // created, so the restored editor does not start without a tab.
            val session = sessionManager.createUntitledDocument(Pref.getResolvedDefaultEncoding())
            createNewTab(session, session.originalPath, getString(R.string.untitled), true)
            return@launch
        }
        // 各セッションからTabを生成
        allSessions.forEach { session ->
            val fileName = if (session.isUntitledDocument) getString(R.string.untitled)
                else File(session.originalPath).name
            // Untitled sessions get the untitled label; others use the file name part of
            // originalPath.
            createNewTab(session, session.originalPath, fileName, false)
        }
        // 最初のタブをアクティブにする
        if (tabTitles.isNotEmpty()) {
            // Selection is posted so it runs after the pager and tab layout have taken the new
            // pages, and updateLastOpenTime false leaves the first tab's last-open time unchanged.
            binding.viewPager.post {
                setViewPagerCurrentPage(0, false, updateLastOpenTime = false)
                binding.tabLayout.post { binding.tabLayout.getTabAt(0)?.select() }
            }
            updateToolbarTitle(tabTitles[0].stableId)
        }
    }
}

internal fun EditorContainerFragment.setViewPagerCurrentPage(
    position: Int,
    smoothScroll: Boolean = false,
    updateLastOpenTime: Boolean = true
) {
    // When position is already current nothing changes and shouldUpdateLastOpenTime keeps its
    // previous value.
    if (binding.viewPager.currentItem != position) {
        shouldUpdateLastOpenTime = updateLastOpenTime
        binding.viewPager.setCurrentItem(position, smoothScroll)
    }
}

/**
 * 戻るボタン処理：未保存ダイアログ表示
 */
internal fun EditorContainerFragment.setupBackPressHandler() {
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Order matters: an open drawer is closed first, then a visible search bar is hidden,
            // and only then does the unsaved-changes check run.
            val drawer = activity?.findViewById<DrawerLayout>(R.id.drawerLayout)
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
                return
            }
            val fragment = getCurrentFragment()
            if (fragment != null && fragment.binding.searchBar.isVisible) {
                fragment.showSearchBar(false)
                return
            }
            checkUnsavedChanges(this)
        }
    }

    // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed.
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
}

/**
 * 外部変更通知
 */
internal fun EditorContainerFragment.setupFileSessionBuffer() {
    val changeListener = object : FileSessionBuffer.OnBufferChangeListener {
        override fun onChanged(position: Int, session: FileSession?) {
            // Positions outside tabTitles are ignored; a valid one only sets the flag on that tab.
            val tabInfo = tabTitles.getOrNull(position) ?: return
            tabInfo.hasExternalChange = true
        }
    }
    // An observer added after the view lifecycle is created still receives onCreate, so the
    // listener is registered for exactly the lifetime of the view.
    viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            FileSessionBuffer.addListener(changeListener)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            FileSessionBuffer.removeListener(changeListener)
        }
    })
}
