/*
 * Hosts a tabbed editor: a ViewPager2 of editor pages served by EditorPagerAdapter, a TabLayout
 * with custom tab views, and the list tabTitles, whose order matches the adapter's pages position
 * for position. New tabs go through createNewTab and createTab, which assign a stableId, store the
 * FileSession in FileSessionBuffer under that id, append a TabTitleInfo and add a page. Closing
 * goes through closeTab to a confirm dialog or to closeTabDirectly, which removes the entry, the
 * page and the buffer slot together, then picks the page to show or adds a blank tab. The toolbar
 * title, tab labels, background image, snow effect and per-editor settings are refreshed from
 * tabTitles and Pref.
 */
package com.dalvero.myedit.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.dalvero.myedit.kotlin.setOnSafeClickListener
import com.google.android.material.tabs.TabLayoutMediator
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.FragmentEditorContainerBinding
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.kotlin.isAttachedState
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.isBackgroundImageSet
import com.dalvero.myedit.util.LogUtil
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditorContainerFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws outside that window, so
     * code that may run after the view is gone reads _binding instead.
     */
    private var _binding: FragmentEditorContainerBinding? = null

    /** 生存期間がonCreateViewとonDestroyViewに縛られるプロパティ */
    val binding get() = _binding!!

    /**
     * Only ever incremented, so ids are never reused within this instance, even after tabs close:
     * tabs opened in order get 0, 1, 2, and closing 1 does not free that id.
     */
    private var nextStableId = 0

    /** ViewPager2 アダプター */
    lateinit var pagerAdapter: EditorPagerAdapter

    /** onCreateView後のonStartで背景画像を反映するためのフラグ */
    private var viewCreated = false

    /** タブ表示名・変更状態（削除対応のためリスト管理） */
    val tabTitles = mutableListOf<TabTitleInfo>()

    /** ファイルセッションマネージャー */
    val sessionManager by lazy {
        // requireContext runs on first access, so the first use must happen while the fragment is
        // attached.
        FileSessionManager.getInstance(requireContext())
    }

    /** 門番フラグ（タブクローズ競合防止） */
    private val isClosingTab = AtomicBoolean(false)

    /** ページ選択時に最終オープン時刻を更新するかどうか（ページ選択後は常にtrueに戻る） */
    var shouldUpdateLastOpenTime = true

    /**
     * 指定IDのFileSessionを差し替え
     *
     * @param stableId 対象タブのStableId
     * @param newSession 新しい内容のセッション
     */
    fun updateSession(stableId: Int, newSession: FileSession) {
        // The buffer entry is replaced even when no tab has this id; the flag makes the next
        // updateTabModifiedState redraw the label even when isModified itself has not changed.
        FileSessionBuffer.put(stableId, newSession)

        tabTitles.firstOrNull { it.stableId == stableId }?.let {
            it.hasExternalChange = true
        }
    }

    private fun closeTab(position: Int) {
        // Dropped while another close is running or when no tabs exist.
        if (isClosingTab.get() || tabTitles.isEmpty()) {
            return
        }

        // The position comes from a posted click and may no longer exist; getOrNull turns that
        // into a no-op.
        val tabInfo = tabTitles.getOrNull(position) ?: return
        if (tabInfo.isModified) {
            showCloseTabConfirmDialog(tabInfo)
        } else {
            closeTabDirectly(tabInfo.stableId)
        }
    }

    /**
     * 実際のタブを生成し、内部リストと管理用ブッファを登録
     *
     * @param fileSession 初期化された FileSession
     * @param filePath ファイルパス
     * @param title タブ上に表示するタイトル名
     *
     * @return 採番された安定タブID（stableId）
     */
    private fun createTab(
        fileSession: FileSession,
        filePath: String,
        title: String,
    ): Int {
        // The id is read before incrementing, so the first tab gets 0; the same id keys the
        // buffer, the TabTitleInfo and the adapter page, and the new tab is always last in
        // tabTitles.
        val stableId = nextStableId
        nextStableId++

        FileSessionBuffer.put(stableId, fileSession)
        tabTitles.add(TabTitleInfo(stableId, title, filePath))
        pagerAdapter.addFragment(stableId)

        return stableId
    }

    /**
     * タイトル表示を生成（變更がある場合は*を先頭に）
     *
     * @param tabTitleInfo 対象 TabTitleInfo
     * @return 表示に使用するタイトル文字列
     */
    private fun getDisplayTitle(tabTitleInfo: TabTitleInfo?): String {
        // A null info gives the untitled string; a modified tab named a.txt is shown as *a.txt.
        val originName = tabTitleInfo?.fileName ?: getString(R.string.untitled)
        return if (tabTitleInfo?.isModified == true) "*$originName" else originName
    }
    
    /**
     * ViewPager2のページ変更リスナーを設定
     */
    private fun setupPageChangeListener() {
        // Each selection first refreshes the toolbar and insets through onPageChanged, then may
        // record the open time of the tab's session.
        binding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                onPageChanged(position)

                if (shouldUpdateLastOpenTime) {
                    // Tabs with a null or blank sessionId are skipped; the update runs on the IO
                    // dispatcher in the view's lifecycle scope, so it is cancelled if the view is
                    // destroyed.
                    val tabInfo = tabTitles.getOrNull(position) ?: return
                    tabInfo.sessionId?.takeIf { it.isNotBlank() }?.let { id ->
                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                            sessionManager.updateLastOpenTime(id)
                        }
                    }
                }

                // When the flag was false the block above is skipped, so this line always runs and
                // the skip lasts for one selection only.
                shouldUpdateLastOpenTime = true
            }
        })
    }

    /** 初回起動ポストイット設定 */
    private fun setupPostIt() {
        binding.postItView.run {
            setText(R.string.postit_message)
            // Shows the post-it message when the view is created.
            showAndAutoHide()
        }
    }

    /**
     * ViewPager2の初期設定（アダプター・TabLayoutの接続など）
     *
     * ・ViewPagerを FragmentAdapter と接続
     * ・TabLayoutと接続してページ切り替えに対応
     * ・タブにカスタムビューを設定
     */
    private fun setupViewPager() {
        // Must run before any tab is created, since pagerAdapter is lateinit and createTab uses
        // it.
        pagerAdapter = EditorPagerAdapter(this)
        binding.viewPager.let {
            // Swiping is off, so pages change only through tab taps or code; ViewPager2 keeps up
            // to 9 pages on each side of the current one alive.
            it.adapter = pagerAdapter
            // スワイプによるページ切り替えを無効化
            it.isUserInputEnabled = false

            // 保持するページ数
            it.offscreenPageLimit = 9

            // ページ切り替えアニメーションなし
            it.setPageTransformer(null)
        }

        // The flags are autoRefresh true and smoothScroll false: tabs are rebuilt whenever the
        // adapter's data changes, so this lambda reruns and reads labels from tabTitles by
        // position.
        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager,
            true,
            false
        ) { newTab, position ->
            val view = LayoutInflater.from(context).inflate(
                R.layout.tab_item_custom,
                null
            )
            val tabTitle: TextView = view.findViewById(R.id.tab_title)!!
            val tabSubTitle: TextView = view.findViewById(R.id.tab_subtitle)!!
            val closeButton: ImageButton = view.findViewById(R.id.tab_close)!!

            tabTitle.let {
                val tabInfo = tabTitles.getOrNull(position)
                it.text = getDisplayTitle(tabInfo)
            }

            // The tapped tab is selected first, and closeTab is posted to the view queue so that
            // the selection is handled before the close logic reads currentItem.
            closeButton.setOnSafeClickListener {
                // 閉じるタブを選択状態にしてからクローズ処理
                if (binding.viewPager.currentItem != position) {
                    binding.viewPager.currentItem = position
                }
                binding.viewPager.post {
                    closeTab(position)
                }
            }

            newTab.customView = view
        }.attach()
    }

    /**
     * タブを閉じる際の確認ダイアログ（保存／破棄／キャンセル）
     *
     * @param tabInfo 対象のタブ情報
     */
    private fun showCloseTabConfirmDialog(tabInfo: TabTitleInfo) {
        // アタッチ確認
        if (isDetached) {
            // Returns without a dialog when the fragment is detached.
            return
        }
        val context = requireContext()
        val message = context.getBoldString(
            R.string.dialog_close_tab_message,
            tabInfo.fileName
        )
        // Save saves and then closes, No closes without saving, and Cancel only dismisses.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_unsaved_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_save) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val fragment =
                            pagerAdapter.getFragmentById(tabInfo.stableId)
                        // The tab closes when doSave does not return false, and also when no
                        // fragment exists for the id, since a null result also passes this check.
                        if (fragment?.doSave() != false) {
                            closeTabDirectly(tabInfo.stableId)
                        }
                    } catch (e: Throwable) {
                        this@EditorContainerFragment.context?.let {
                            // A SaveCancelledException shows no toast but is still logged below;
                            // any other error shows its message in a toast, and the tab stays
                            // open.
                            val applycontext = if (e is SaveCancelledException) {
                                null
                            } else {
                                it
                            }
                            applycontext?.let { actionVapplycontext ->
                                Toast.makeText(
                                    actionVapplycontext,
                                    getString(R.string.error_file_save_failed, e.message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        e.printStackTrace()
                        LogUtil.e(e)
                    }
                }
            }
            .setNegativeButton(R.string.dialog_no) { _, _ ->
                closeTabDirectly(tabInfo.stableId)
            }
            .setNeutralButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * １つ空白のタブを追加し、アクティブ
     */
    suspend fun addBlankTab() {
        // Returns with no tab when the tab limit is reached or the fragment is no longer attached.
        if (isTabLimitExceeded()) {
            return
        }
        if (!isAttachedState()) {
            return
        }

        // Uses the resolved default encoding from Pref; this suspends while the session manager
        // creates the document.
        val fileSession = sessionManager.createUntitledDocument(Pref.getResolvedDefaultEncoding())

        // The session's originalPath is passed as the path; createNewTab silently adds nothing if
        // that path is empty.
        createNewTab(
            fileSession,
            fileSession.originalPath,
            getString(R.string.untitled),
            true,
        )
    }

    /**
     * 指定ファイルをタブで開く処理（マルチファイル対応用）
     *
     * @param filePath 対象ファイルのパス
     * @param fileName タブに表示するファイル名
     * @param encoding ファイル文字コード
     */
    suspend fun addExistFileTab(filePath: String, fileName: String, encoding: String) {
        // The checks run before any file I/O, in order: already open with this path and encoding,
        // tab limit, attachment.
        if (isFileOpenedInViewPager(filePath, encoding)) {
            return
        }

        if (isTabLimitExceeded()) {
            return
        }

        if (!isAttachedState()) {
            return
        }

        try {
            val fileSession = sessionManager.openFile(filePath, encoding)

            createNewTab(
                fileSession,
                filePath,
                fileName,
                true,
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being reported
            // as a load error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e(e)
            // context may be null if the fragment detached during openFile; then only the log is
            // written.
            context?.let {
                Toast.makeText(
                    it,
                    getString(
                        R.string.error_file_load_detail,
                        e.message ?: "",
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
            
            // エラー表示後、空ファイル作成せず空タブを作成
            // タブがまだ存在しない場合のみ空タブを追加
            if (tabTitles.isEmpty() && isAttachedState()) {
                // A blank tab is added only when no tab exists yet, so a failed open at startup
                // still leaves an editor; a failure here is only logged.
                try {
                    addBlankTab()
                } catch (e: CancellationException) {
                    throw e
                } catch (blankTabException: Exception) {
                    blankTabException.printStackTrace()
                    LogUtil.e(blankTabException)
                }
            }
        }
    }

    /**
     * 各EditorFragmentにUI関連のプリファレンス設定を反映させ、
     * 背景画像と雪エフェクトを再設定する
     */
    fun applyPreferencesToUI() {
        // 各ページのフラグメントに設定を適用
        for (i in 0 until pagerAdapter.itemCount) {
            // Pages with no fragment are skipped.
            pagerAdapter.getFragmentAt(i)?.applyPreferencesToUI()
        }

        // 背景画像の再適用
        if (isBackgroundImageSet()) {
            // The background image, alpha and blur come from Pref, or the image is removed when
            // none is set.
            setBackgroundImage(
                Pref.backgroundImagePath,
                Pref.backgroundImageAlpha,
                Pref.backgroundImageBlur
            )
        } else {
            removeBackgroundImage()
        }

        // 雪エフェクト変更対応
        setupSnowEffect()
    }

    /**
     * 全エディタタブに読み取り専用モードを一括設定する
     *
     * @param readOnly true の場合は読み取り専用、false で解除
     */
    fun applyReadOnlyModeToAll(readOnly: Boolean) {
        // Applies the mode to every page that has a fragment; pages with no fragment are skipped.
        for (i in 0 until pagerAdapter.itemCount) {
            pagerAdapter.getFragmentAt(i)?.setReadOnlyMode(readOnly)
        }
    }

    fun applyToolbarVisibilityToAll(show: Boolean) {
        // Same loop as above, for the editor toolbar visibility.
        for (i in 0 until pagerAdapter.itemCount) {
            pagerAdapter.getFragmentAt(i)?.setToolbarVisibility(show)
        }
    }


    fun applyWordWrapToAll(isWordWrap: Boolean) {
        // Same loop as above, for word wrap.
        for (i in 0 until pagerAdapter.itemCount) {
            pagerAdapter.getFragmentAt(i)?.setWordWrap(isWordWrap)
        }
    }

    /**
     * タブクローズの実際の処理（確認済みの状態で呼ばれる）
     *
     * @param stableId 対象タブのStableId
     */
    fun closeTabDirectly(stableId: Int) {
        // The flag is set before the coroutine launches and cleared in its finally block, so it
        // stays set through removal, reselection and any addBlankTab.
        if (isClosingTab.get()) {
            // 既にクローズ処理中のため、これ以上のタブクローズを行わない
            return
        }
        isClosingTab.set(true)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The index is looked up by id inside the coroutine, so tabs closed or added since
                // the request are accounted for; an unknown id does nothing.
                val index = tabTitles.indexOfFirst { it.stableId == stableId }

                if (index < 0) {
                    return@launch
                }
                // Read before removal, so it still refers to the old positions.
                var currentPosition =
                    binding.viewPager.currentItem
                // The same index is removed from tabTitles and from the adapter, which keeps
                // positions aligned; the session is cleaned up first, then its buffer slot is
                // dropped.
                tabTitles.removeAt(index)

                pagerAdapter.getFragmentById(stableId)?.let {
                    it.cleanupSession()
                }

                pagerAdapter.removeFragment(index)
                FileSessionBuffer.remove(stableId)

                // フラグメントがアタッチ状態か確認
                if (isAttachedState()) {
                    // Example with tabs A, B, C: closing C while on C gives size 2 and position 1
                    // (B); closing A while on C moves the position from 2 to 1, still C; closing C
                    // while on A keeps 0.
                    if (pagerAdapter.itemCount == 0) {
                        addBlankTab()
                    } else {
                        // 閉じたタブと現在ページの位置関係から表示するページを決める
                        if (index == currentPosition) {
                            // 表示中のタブを閉じた場合は末尾を超えないよう調整
                            currentPosition =
                                if (index >= tabTitles.size) tabTitles.size - 1 else index
                        } else if (index < currentPosition) {
                            // 表示中のタブより前のタブを閉じた場合は1つ前にずれる
                            currentPosition--
                        }
                        setViewPagerCurrentPage(
                            currentPosition,
                            false,
                            false,
                        )

                        // Called directly so the toolbar title and insets follow the tab now at
                        // currentPosition.
                        onPageChanged(currentPosition)
                    }
                }
            } finally {
                // Runs on early return and on exception too, so closing never stays blocked.
                isClosingTab.set(false)
            }
        }
    }

    /**
     * 指定セッションのタブを追加し、autoScroll が true の場合は新しいタブを選択状態にする
     */
    fun createNewTab(
        fileSession: FileSession,
        filePath: String,
        fileName: String,
        autoScroll: Boolean
    ) {
        // An empty path or name adds no tab and gives no error.
        if (filePath.isEmpty()) {
            return
        }
        if (fileName.isEmpty()) {
            return
        }

        val stableId = createTab(
            fileSession,
            filePath,
            fileName,
        )

        // 初期化完了後に最後のページ（新しいタブ）を表示
        if (autoScroll) {
            // The new tab is last, so with three tabs this is 2; selection is posted so it runs
            // after the adapter change has been handled.
            val newPosition = tabTitles.size - 1
            binding.viewPager.post {
                setViewPagerCurrentPage(newPosition, false)
            }
        }

        // ツールバーのタイトルを更新
        updateToolbarTitle(stableId)
    }

    fun getCurrentFragment(): EditorFragment? {
        // Returns null when the current page has no fragment.
        val index = binding.viewPager.currentItem
        return pagerAdapter.getFragmentAt(index)
    }

    fun getDisplayTitleAndSubTitle(stableId: Int): Pair<String, String> {
        // An unknown id gives two empty strings; otherwise the subtitle is the full file path, or
        // empty for an untitled document.
        val index = tabTitles.indexOfFirst { it.stableId == stableId }
        if (index < 0) {
            return Pair("","")
        }
        val tabInfo = tabTitles.getOrNull(index)

        val fileName =
            if (tabInfo?.isUntitledDocument == true) {
                ""
            } else {
                tabInfo?.filePath ?: ""
            }
        return getDisplayTitle(tabInfo) to fileName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Makes the next onStart apply the background once.
        viewCreated = true   // onStartでの背景画像反映用
        _binding = FragmentEditorContainerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 背景画像解放
        (activity as? EditorHostActivity)?.backgroundImageView?.clearBackgroundImage()
            ?: _binding?.backgroundView?.clearBackgroundImage()

        _binding = null
    }

    /**
     * ViewPagerのページが変更された際の処理
     * 
     * ツールバーのタイトルを更新し、表示中のEditorFragmentにWindowInsetsを適用する。
     *
     * @param position 変更先ページのインデックス
     */
    fun onPageChanged(position: Int) {
        // Positions with no tab are ignored.
        val tabInfo = tabTitles.getOrNull(position) ?: return
        val stableId = tabInfo.stableId

        updateToolbarTitle(stableId)

        // 表示中のEditorFragmentにWindowInsetsを適用
        pagerAdapter.getFragmentById(stableId)?.let { fragment ->
            if (fragment._binding != null) {
                // 現在のRootWindowInsetsを取得して適用
                val rootInsets = activity?.window?.decorView?.let {
                    // Insets are taken from the activity's decor view and applied only when the
                    // page's view exists and insets are available.
                    ViewCompat.getRootWindowInsets(it)
                }
                if (rootInsets != null) {
                    fragment.applyWindowInsets(rootInsets)
                }
            }
        }
    }

    /**
     * 指定タブの TabTitleInfo 変更状態を更新
     */
    fun updateTabModifiedState(stableId: Int, isModified: Boolean) {
        // Redraws only when the modified state changes or an external change is pending, then
        // clears that pending flag; only the title text is set, and the toolbar is updated only if
        // this tab is on screen.
        val index = tabTitles.indexOfFirst { it.stableId == stableId }

        if (index >= 0) {
            val tabTitleInfo = tabTitles[index]

            if (tabTitleInfo.isModified != isModified || tabTitleInfo.hasExternalChange) {
                tabTitleInfo.isModified = isModified
                tabTitleInfo.hasExternalChange = false

                // カスタムView更新
                val customView = binding.tabLayout.getTabAt(index)?.customView
                customView?.let {
                    val tabTitle = it.findViewById<TextView>(R.id.tab_title)!!
                    val tabSubTitle = it.findViewById<TextView>(R.id.tab_subtitle)!!
                    tabTitle.text = getDisplayTitle(tabTitleInfo)

                    binding.tabLayout.requestLayout()
                }

                // 現在選択中のタブの状態が更新されたらツールバーにも状態を反映
                if (binding.viewPager.currentItem == index) {
                    updateToolbarTitle(stableId)
                }
            }
        }
    }

    /**
     * ユーザのタブ適用をツールバーに反映する（変更アスタリスク含む）
     */
    fun updateToolbarTitle(stableId: Int) {
        // An EditorHostActivity gets both strings through its custom toolbar; any other
        // AppCompatActivity uses the action bar, where an empty subtitle becomes null so that no
        // subtitle is shown.
        val (displayTitle, displaySubTitle) = getDisplayTitleAndSubTitle(stableId)

        (activity as? EditorHostActivity)?.apply {
            setCustomToolbarTitle(displayTitle, displaySubTitle)
        } ?: run {
            val appCompatActivity = activity as? AppCompatActivity
            appCompatActivity?.supportActionBar?.run {
                title = displayTitle
                subtitle = if (displaySubTitle.isEmpty()) null else displaySubTitle
            }
        }
    }

    override fun onPause() {
        super.onPause()
        
        // 雪エフェクトの一時停止
        if (Pref.isSnowEffectEnabled) {
            // Checks _binding rather than binding, so this is safe if the view is already gone.
            _binding?.snowfallView?.stopFalling()
        }
    }

    override fun onResume() {
        super.onResume()

        // 雪エフェクトの再開
        if (Pref.isSnowEffectEnabled) {
            // Restarts the snowfall only when the effect is enabled in Pref.
            _binding?.snowfallView?.restartFalling()
        }
    }

    override fun onStart() {
        super.onStart()

        // onCreateView後の初回のみ背景画像を反映
        if (viewCreated) {
            // Cleared so that later onStart calls, such as returning from the background, do not
            // reapply the image; applyPreferencesToUI covers later changes.
            viewCreated = false

            if (isBackgroundImageSet()) {
                setBackgroundImage(
                    Pref.backgroundImagePath,
                    Pref.backgroundImageAlpha,
                    Pref.backgroundImageBlur
                )
            } else {
                removeBackgroundImage()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // メニュー作成処理必要であると設定
        setMenuVisibility(true)

        // The view pager is set up before any tab is opened or restored, because those paths use
        // pagerAdapter.
        setupBackPressHandler()
        setupViewPager()

        // 起動引数の取得
        val initialFilePath = arguments?.getString(ARG_INITIAL_FILE_PATH)
        // A missing encoding falls back to Pref.defaultFileEncoding, while blank tabs use
        // Pref.getResolvedDefaultEncoding.
        val initialEncoding = arguments?.getString(ARG_INITIAL_ENCODING) ?: Pref.defaultFileEncoding

        val initialReadOnly = arguments?.getBoolean(ARG_INITIAL_READ_ONLY, false) ?: false

        if (!initialFilePath.isNullOrEmpty()) {
            // 渡された場合
            viewLifecycleOwner.lifecycleScope.launch {
                // Sets the shared Pref flag rather than a per-tab one.
                if (initialReadOnly) {
                    // 読み取り専用で開く指定がある場合はモードを有効化
                    Pref.isReadOnlyMode = true
                }

                // The tab title is the last segment of the path.
                val file = File(initialFilePath)
                addExistFileTab(initialFilePath, file.name, initialEncoding)
            }
        } else {
            // タブ（セッション）復元
            restoreSessionTabs()
        }

        // The listener is registered after the initial tabs are requested.
        setupPageChangeListener()
        setupPostIt()

        // 雪エフェクト設定
        setupSnowEffect()

        setupFileSessionBuffer()
    }

    companion object {
        const val ARG_INITIAL_FILE_PATH = "initial_file_path"
        const val ARG_INITIAL_ENCODING = "initial_encoding"
        const val ARG_INITIAL_READ_ONLY = "initial_read_only"

        private var hasShownLongTermNoUpdateAlert = false

        /** EditorContainerFragmentの新しいインスタンスを生成
         * @param initialFilePath 初期表示するファイルパス
         * @param initialEncoding 初回表示のエンコード。Nullの場合デフォルトのエンコード。
         * @param initialReadOnly 読み取り専用で開くかどうか
         * @return 新しいインスタンス
         */
        fun newInstance(
            initialFilePath: String? = null,
            initialEncoding: String? = null,
            initialReadOnly: Boolean = false,
        ): EditorContainerFragment {
            // A null path or encoding is left out of the Bundle, so onViewCreated falls back to
            // restoring sessions or to the default encoding; the read-only flag is always stored.
            return EditorContainerFragment().apply {
                arguments = Bundle().apply {
                    initialFilePath?.let { putString(ARG_INITIAL_FILE_PATH, it) }
                    initialEncoding?.let { putString(ARG_INITIAL_ENCODING, it) }
                    putBoolean(ARG_INITIAL_READ_ONLY, initialReadOnly)
                }
            }
        }
    }
}
