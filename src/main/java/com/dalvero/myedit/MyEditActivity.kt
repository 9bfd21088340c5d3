/*
 * Hosts a tabbed text editor screen. It reads a file path, encoding and read-only flag from its
 * launch Intent, shows them in a custom toolbar title, and passes them to a container fragment
 * that is created only on first launch. Menu actions either flip a global Pref flag and push the
 * new value to every tab through the container, or act on the current tab's editor fragment. A
 * file chosen in the file dialog goes through showFileExplorer, openFileExplorerDialog and
 * openFileInEditor, which records history and then adds a tab. A toolbar title containing an
 * asterisk marks the session as modified, and finish reports that flag to the caller.
 */
package com.dalvero.myedit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.custom.BackgroundImageView
import com.dalvero.myedit.databinding.ActivityMyeditBinding
import com.dalvero.myedit.db.history.FileOpenHistoryManager
import com.dalvero.myedit.editor.EditorHostActivity
import com.dalvero.myedit.editor.showReloadDialog
import com.dalvero.myedit.editor.showSearchBar
import com.dalvero.myedit.filebrowser.FileOpenDialog
import com.dalvero.myedit.kotlin.setupWindowInsets
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import com.dalvero.myedit.util.LogUtil
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements EditorHostActivity so editor fragments can reach the background view, the toolbar
 * title and the file explorer through the overrides below.
 */
class MyEditActivity : AppCompatActivity(), EditorHostActivity {

    lateinit var binding: ActivityMyeditBinding
    /**
     * Blocks a second menu action while a launched coroutine is still running. Only the
     * new-blank-tab action sets it, and its finally block clears it even if the call throws.
     */
    private val isMenuProcessing = AtomicBoolean(false)

    /**
     * Created on first use, which happens inside openFileInEditor's coroutine.
     */
    private val historyManager by lazy { FileOpenHistoryManager.getInstance(this) }
    /**
     * Becomes true once any title containing an asterisk is shown and is never reset. finish
     * therefore reports whether a modification marker appeared at any point during this run.
     */
    private var isModifiedDuringSession = false

    /**
     * Registered as a field initializer so the launcher exists before the Activity starts, as the
     * Activity Result API requires. Only a RESULT_OK result from SettingsActivity reapplies
     * preferences.
     */
    private val settingsLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            updateUIFromPreferences()
        }
    }

    /**
     * Sets the result just before finishing, so every path that calls finish returns RESULT_OK
     * with EXTRA_IS_MODIFIED attached.
     */
    override fun finish() {
        val resultIntent = Intent().apply {
            putExtra(EXTRA_IS_MODIFIED, isModifiedDuringSession)
        }
        setResult(RESULT_OK, resultIntent)
        super.finish()
    }

    /**
     * Returns null when the container slot holds no EditorContainerFragment. Callers then skip
     * their action through the safe call.
     */
    private fun getEditorContainerFragment(): com.dalvero.myedit.editor.EditorContainerFragment? {
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
                as? com.dalvero.myedit.editor.EditorContainerFragment
    }

    /**
     * Null when there is no container or it reports no current tab. Menu handlers and dialogs
     * treat null as a no-op.
     */
    private fun getActiveEditorFragment(): com.dalvero.myedit.editor.EditorFragment? {
        return getEditorContainerFragment()?.getCurrentFragment()
    }

    override fun getBackgroundImageView(): BackgroundImageView = binding.backgroundView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize PreferenceUtil
        PreferenceUtil.init(this)

        enableEdgeToEdge()

        binding = ActivityMyeditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // EdgeToEdge 레이아웃 대상이 coodinatorLayout 인 경우에
        val coordinatorLayout = binding.coordinatorLayout
        // Applies system-bar insets to the coordinator layout, because edge-to-edge lets content
        // draw behind the bars.
        setupWindowInsets(coordinatorLayout)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)  // 기본 타이틀 숨김
            setDisplayShowCustomEnabled(true)   // 커스텀 뷰 표시
        }

        // Intent에서 초기 파일 정보 가져오기
        val initialFilePath = intent.getStringExtra(EXTRA_FILE_PATH)
        // A missing encoding falls back to "auto", the same default that createIntent uses.
        val initialEncoding = intent.getStringExtra(EXTRA_ENCODING) ?: "auto"
        val readOnlyMode = intent.getBooleanExtra(EXTRA_READ_ONLY, false)

        // Apply read-only mode setting
        if (readOnlyMode) {
            // This only ever sets the global flag to true. A false extra leaves whatever value
            // Pref already holds, which is the value the menu checkbox later shows.
            Pref.isReadOnlyMode = true
        }

        // 초기 제목 설정
        val initialTitle = if (initialFilePath.isNullOrEmpty()) {
            // For example, a path of /docs/a.txt gives the title a.txt and a subtitle showing the
            // full path. A null or empty path gives the untitled string and hides the subtitle.
            getString(R.string.untitled)
        } else {
            File(initialFilePath).name
        }

        // Set custom toolbar title
        setCustomToolbarTitle(initialTitle, initialFilePath ?: "")

        // EditorContainerFragment 생성 (초기 파일 정보와 함께)
        if (savedInstanceState == null) {
            // Skipped on recreation because the fragment manager restores the existing container
            // itself. Replacing it again would discard the restored tabs.
            val containerFragment = com.dalvero.myedit.editor.EditorContainerFragment.newInstance(initialFilePath, initialEncoding, readOnlyMode)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, containerFragment)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        // Sets the initial checkbox states. onPrepareOptionsMenu repeats this each time the menu
        // is shown, so changes made elsewhere, such as in settings, are reflected.
        menu.findItem(R.id.action_read_only)?.isChecked = Pref.isReadOnlyMode
        menu.findItem(R.id.action_word_wrap)?.isChecked = Pref.isWordWrapEnabled
        menu.findItem(R.id.action_show_toolbar)?.isChecked = Pref.isToolbarVisible

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Prevent multiple menu actions while processing
        if (isMenuProcessing.get()) return true

        return when (item.itemId) {
            android.R.id.home -> {
                // Routes the toolbar Up button through the back dispatcher, so it behaves the same
                // as a back press.
                onBackPressedDispatcher.onBackPressed()
                true
            }

            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                settingsLauncher.launch(intent)
                true
            }

            R.id.action_new_blank -> {
                // Set before launching, so a second tap that arrives before the coroutine runs is
                // already rejected by the check above.
                isMenuProcessing.set(true)
                lifecycleScope.launch {
                    try {
                        getEditorContainerFragment()?.addBlankTab()
                    } finally {
                        isMenuProcessing.set(false)
                    }
                }
                true
            }

            R.id.action_new_open -> {
                showFileExplorer()
                true
            }

            R.id.action_word_count -> {
                showWordCount()
                true
            }

            R.id.action_goto_line -> {
                showGotoLineDialog()
                true
            }

            R.id.action_read_only -> {
                // Each toggle flips the stored flag, mirrors it on the checkbox, then pushes the
                // same value to every open tab through the container.
                Pref.isReadOnlyMode = !Pref.isReadOnlyMode
                item.isChecked = Pref.isReadOnlyMode
                // Apply to all tabs
                getEditorContainerFragment()?.applyReadOnlyModeToAll(Pref.isReadOnlyMode)
                true
            }

            R.id.action_word_wrap -> {
                Pref.isWordWrapEnabled = !Pref.isWordWrapEnabled
                item.isChecked = Pref.isWordWrapEnabled
                // Apply to all tabs
                getEditorContainerFragment()?.applyWordWrapToAll(Pref.isWordWrapEnabled)
                true
            }

            R.id.action_show_toolbar -> {
                Pref.isToolbarVisible = !Pref.isToolbarVisible
                item.isChecked = Pref.isToolbarVisible
                // Apply to all tabs
                getEditorContainerFragment()?.applyToolbarVisibilityToAll(Pref.isToolbarVisible)
                true
            }

            R.id.action_find -> {
                getActiveEditorFragment()?.let { editorFragment ->
                    editorFragment.showSearchBar(true)
                }
                true
            }

            R.id.action_reload -> {
                getActiveEditorFragment()?.let { editorFragment ->
                    editorFragment.showReloadDialog()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Update menu item states based on current settings
        menu.findItem(R.id.action_read_only)?.isChecked = Pref.isReadOnlyMode
        menu.findItem(R.id.action_word_wrap)?.isChecked = Pref.isWordWrapEnabled
        menu.findItem(R.id.action_show_toolbar)?.isChecked = Pref.isToolbarVisible

        // Updates the same three checkboxes as onCreateOptionsMenu, so the menu matches Pref even
        // after another screen has changed it.
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Open a file by adding a new tab for it
     */
    fun openFileInEditor(filePath: String, encoding: String) {
        // A blank encoding is logged and the open is abandoned. openFileExplorerDialog already
        // substitutes the default encoding for an empty one before calling here.
        if (encoding.isBlank()) {
            LogUtil.e(TAG, "Encoding is blank for file: $filePath")
            return
        }

        lifecycleScope.launch {
            try {
                // A history failure is logged and swallowed so that the file still opens.
                historyManager.recordFileOpen(filePath)
            } catch (e: Exception) {
                LogUtil.e(TAG, "Failed to record file open history", e)
            }

            // If no container is attached, the history entry is still recorded but no tab is
            // added.
            getEditorContainerFragment()?.let { containerFragment ->
                val fileName = File(filePath).name
                containerFragment.addExistFileTab(filePath, fileName, encoding)
            }
        }
    }

    override fun setCustomToolbarTitle(title: String, fullPath: String?) {

        val customView = supportActionBar?.customView
        // Reuses the installed custom view when it already holds a toolbar_title. Otherwise
        // toolbar_title_custom is inflated and installed, so later calls take this first branch.
        if (customView != null && customView.findViewById<TextView>(R.id.toolbar_title) != null) {
            // Update existing custom view
            val titleText = customView.findViewById<TextView>(R.id.toolbar_title)!!
            val filePathText = customView.findViewById<TextView>(R.id.toolbar_subtitle)!!

            titleText.text = title

            // Show/hide 'path text' based on content
            if (fullPath.isNullOrEmpty()) {
                filePathText.visibility = View.GONE
            } else {
                filePathText.visibility = View.VISIBLE
                filePathText.text = fullPath
            }
        } else {
            // Create new custom title view
            val customTitleView = layoutInflater.inflate(R.layout.toolbar_title_custom, null)

            val titleText = customTitleView.findViewById<TextView>(R.id.toolbar_title)!!
            val filePathText = customTitleView.findViewById<TextView>(R.id.toolbar_subtitle)!!

            titleText.text = title

            // Show/hide 'path text' based on content
            if (fullPath.isNullOrEmpty()) {
                filePathText.visibility = View.GONE
            } else {
                filePathText.visibility = View.VISIBLE
                filePathText.text = fullPath
            }

            supportActionBar?.customView = customTitleView
        }

        // Update modification state
        if (title.contains("*")) {
            // For example, a title "a.txt*" sets the flag, and a later title "a.txt" does not
            // clear it.
            isModifiedDuringSession = true
        }
    }

    /**
     * Show word count dialog calculates words, characters, and lines with locale number formatting
     */
    private fun showWordCount() {

        // Returns without showing a dialog when no tab is active.
        val currentEditorFragment = getActiveEditorFragment() ?: return

        lifecycleScope.launch {
            val (wordCount, charCount, lineCount) = withContext(Dispatchers.Default) {
                // The line count comes from lines(), so empty text counts as one line and a
                // trailing newline adds an empty last line. For "one two\nthree" the result is 2
                // lines, 13 characters and 3 words.
                val text = currentEditorFragment.binding.editor.text.toString()

                // Calculate line count
                val lines = text.lines().size

                // Calculate character count
                val characters = text.length

                // Calculate word count
                val words = if (text.isBlank()) {
                    // Blank text is handled separately because trimming it would leave "", and
                    // splitting "" yields one empty element that would otherwise count as a word.
                    0
                } else {
                    // Remove leading/trailing whitespace and split by any whitespace including newlines
                    text.trim().split("\\s+".toRegex()).size
                }

                Triple(words, characters, lines)
            }

            // Uses the default locale's grouping, so 12345 may appear as 12,345.
            val formatter = NumberFormat.getNumberInstance(Locale.getDefault())

            AlertDialog.Builder(this@MyEditActivity)
                .setTitle(R.string.word_count_title)
                .setMessage(
                    getString(
                        R.string.word_count_message,
                        formatter.format(wordCount),
                        formatter.format(charCount),
                        formatter.format(lineCount)
                    )
                )
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }


    private fun updateUIFromPreferences() {
        // Apply changes to all editor fragments
        getEditorContainerFragment()?.applyPreferencesToUI()
    }

    override fun showFileExplorer() {
        // Show one-time encoding guide
        if (!Pref.hasShownFileOpenTutorial) {
            // The tutorial is marked as seen on OK or on cancel. Only OK goes on to the file
            // dialog, so cancelling shows nothing further for that tap.
            AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning_error)
                .setTitle(R.string.file_encoding_tutorial_title)
                .setMessage(R.string.file_encoding_tutorial)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    Pref.hasShownFileOpenTutorial = true
                    openFileExplorerDialog()
                }
                .setOnCancelListener {
                    Pref.hasShownFileOpenTutorial = true
                }
                .show()
        } else {
            openFileExplorerDialog()
        }
    }

    private fun openFileExplorerDialog() {
        FileOpenDialog(this) { filePath, encoding ->
            val enc = if (encoding.isNotEmpty()) encoding else Pref.defaultFileEncoding
            if (filePath.isNotEmpty()) {
                openFileInEditor(filePath, enc)
            }
        }.show()
    }

    /**
     * Show Go to Line dialog
     */
    private fun showGotoLineDialog() {
        val currentEditorFragment = getActiveEditorFragment() ?: return

        lifecycleScope.launch {
            // Get total line count
            val totalLines = withContext(Dispatchers.Default) {
                // The editor's own line count sets both the hint range and the upper bound of the
                // validation below.
                currentEditorFragment.binding.editor.lineCount
            }

            val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
            val formattedTotalLines = formatter.format(totalLines)

            val editText = android.widget.EditText(this@MyEditActivity).apply {
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
                hint = "1-${formattedTotalLines}"
            }

            AlertDialog.Builder(this@MyEditActivity)
                .setTitle(R.string.goto_line_title)
                .setMessage(getString(R.string.goto_line_message, formattedTotalLines))
                .setView(editText)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val lineText = editText.text.toString()
                    // toIntOrNull returns null for empty or non-numeric text and for values
                    // outside the Int range. With 50 lines, an entry of 50 is accepted, while 0 or
                    // 51 shows the invalid toast.
                    val lineNumber = lineText.toIntOrNull()

                    if (lineNumber != null && lineNumber in 1..totalLines) {
                        // Move cursor to the specified line
                        val editor = currentEditorFragment.binding.editor
                        // Posted so that scrolling and selection run after the click handler
                        // returns. The entry is converted to a zero-based line, so entering 1
                        // targets line index 0 at column 0.
                        editor.post {
                            // Scroll to the line first
                            editor.ensurePositionVisible(lineNumber - 1, 0)

                            // Position cursor at the beginning of the line
                            editor.setSelection(lineNumber - 1, 0)
                        }
                    } else {
                        Toast.makeText(
                            this@MyEditActivity,
                            R.string.goto_line_invalid,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * These extra keys are shared by createIntent, onCreate and finish, so the caller and this
     * screen agree on names.
     */
    companion object {
        private const val TAG = "MyEditActivity"

        // Intent Extra keys
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_ENCODING = "extra_encoding"
        const val EXTRA_READ_ONLY = "extra_read_only"
        const val EXTRA_IS_MODIFIED = "extra_is_modified"

        /**
         * Create Intent with file information
         */
        fun createIntent(
            context: Context,
            filePath: String,
            encoding: String = "auto",
            readOnly: Boolean = false,
        ): Intent {
            // The encoding defaults to "auto" and readOnly to false, matching the fallbacks
            // onCreate applies when these extras are absent.
            return Intent(context, MyEditActivity::class.java).apply {
                putExtra(EXTRA_FILE_PATH, filePath)
                putExtra(EXTRA_ENCODING, encoding)
                putExtra(EXTRA_READ_ONLY, readOnly)
            }
        }
    }
}
