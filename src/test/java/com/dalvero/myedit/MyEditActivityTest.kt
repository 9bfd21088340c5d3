package com.dalvero.myedit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalvero.myedit.custom.PostItView
import com.dalvero.myedit.editor.EditorContainerFragment
import com.dalvero.myedit.editor.EditorFragment
import com.dalvero.myedit.filebrowser.FileSaveAsDialog
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import com.dalvero.myedit.util.dpToPx
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The bundled editor's jobs, reached the way a user reaches them: MyEditActivity started with the
 * intent the app's launcher (AbcEditTextUtil.launchMyEditActivity) builds, then its menu, toolbar
 * and dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class MyEditActivityTest {
    private lateinit var dir: File

    @Before
    fun setUp() {
        // The editor's databases are process-wide singletons: drop the previous test's instances.
        for (cls in listOf(
            com.dalvero.myedit.db.FileSessionManager::class.java, com.dalvero.myedit.db.FileSessionDao::class.java,
            com.dalvero.myedit.db.FileSessionDbHelper::class.java,
            com.dalvero.myedit.db.history.FileOpenHistoryManager::class.java,
            com.dalvero.myedit.db.history.FileOpenHistoryDao::class.java,
            com.dalvero.myedit.db.history.FileOpenHistoryDbHelper::class.java,
        )) {
            cls.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == cls }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        com.dalvero.myedit.db.FileSessionBuffer.clear()
        dir = Files.createTempDirectory("myedit").toFile()
        PreferenceUtil.init(RuntimeEnvironment.getApplication())
        Pref.hasShownFileOpenTutorial = true
    }

    /** The intent AbcEditTextUtil.launchMyEditActivity builds for an existing file. */
    private fun launch(file: File?): ActivityController<MyEditActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = if (file != null) {
            MyEditActivity.createIntent(app, file.absolutePath, "AUTO_DETECT", false)
        } else {
            Intent(app, MyEditActivity::class.java)
        }
        val controller = Robolectric.buildActivity(MyEditActivity::class.java, intent)
        controller.get().setTheme(R.style.MyEdit_Theme)
        return controller.setup()
    }

    private fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    private fun container(a: MyEditActivity) =
        a.supportFragmentManager.findFragmentById(R.id.fragment_container) as EditorContainerFragment

    private fun editor(a: MyEditActivity): EditorFragment? =
        runCatching { container(a).getCurrentFragment() }.getOrNull()

    private fun text(a: MyEditActivity): String? =
        editor(a)?.takeIf { it.loadCompleted }?.binding?.editor?.text?.toString()

    /** Replaces the whole text the way typing does (an undoable edit). */
    private fun type(page: EditorFragment, newText: String) {
        // the editor builds its line layout on a worker thread: until it is there, an edit fails
        repeat(50) {
            try {
                val t = page.binding.editor.text
                t.replace(0, 0, t.lineCount - 1, t.getColumnCount(t.lineCount - 1), newText)
                return
            } catch (e: IndexOutOfBoundsException) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun tabs_openNewCloseAndRestoreLastSession() {
        val file = File(dir, "notes.txt").apply { writeText("hello tabs") }
        val controller = launch(file)
        val activity = controller.get()
        waitFor("file loaded") { text(activity) == "hello tabs" }

        shadowOf(activity).clickMenuItem(R.id.action_new_blank)
        waitFor("blank tab") { container(activity).tabTitles.size == 2 && text(activity) == "" }

        val blank = container(activity).tabTitles[1].stableId
        container(activity).closeTabDirectly(blank)
        waitFor("tab closed") { container(activity).tabTitles.size == 1 }
        controller.pause().stop().destroy()

        // Started again without a file, the editor restores the tabs of the last session.
        val restored = launch(null).get()
        waitFor("session restored") { text(restored) == "hello tabs" }
        assertEquals(listOf("notes.txt"), container(restored).tabTitles.map { it.fileName })
    }

    @Test
    fun open_fileOpenDialogOpensTabAndRecordsHistory() {
        val file = File(dir, "picked.txt").apply { writeText("picked text") }
        Pref.lastOpenedFolderPath = dir.absolutePath
        val activity = launch(null).get()
        waitFor("blank tab") { text(activity) == "" }

        shadowOf(activity).clickMenuItem(R.id.action_new_open)
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)!!
        waitFor("file listed") { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        waitFor("picked file open") { text(activity) == "picked text" }
        assertEquals(2, container(activity).tabTitles.size)
        val history = kotlinx.coroutines.runBlocking {
            com.dalvero.myedit.db.history.FileOpenHistoryManager.getInstance(activity)
                .getHistoryByFilePath(file.absolutePath)
        }
        assertTrue(history != null)
    }

    @Test
    fun save_saveAsWithEncodingAndReloadInAnotherEncoding() {
        val file = File(dir, "doc.txt").apply { writeText("first") }
        Pref.lastOpenedFolderPath = dir.absolutePath
        val activity = launch(file).get()
        waitFor("file loaded") { text(activity) == "first" }
        val page = editor(activity)!!

        type(page, "second 한글")
        page.binding.toolbar.btnSave.performClick()
        waitFor("saved") { file.readText() == "second 한글" }

        page.binding.toolbar.btnSaveAs.performClick()
        waitFor("save-as dialog") { ShadowDialog.getLatestDialog() is FileSaveAsDialog }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.et_file_name)!!.text = "copy"
        val spinner = dialog.findViewById<android.widget.Spinner>(R.id.spinner_encoding)!!
        val values = activity.resources.getStringArray(R.array.encoding_values).drop(1)
        spinner.setSelection(values.indexOf("EUC-KR"))
        dialog.findViewById<android.view.View>(R.id.btn_save)!!.performClick()
        val copy = File(dir, "copy.txt")
        waitFor("saved as EUC-KR") { copy.exists() && copy.readText(charset("EUC-KR")) == "second 한글" }

        // Reload the same file read as ISO-8859-1: the Korean bytes turn into Latin-1 letters.
        shadowOf(activity).clickMenuItem(R.id.action_reload)
        val reload = latestAlert()
        val all = activity.resources.getStringArray(R.array.encoding_values)
        reload.findViewById<android.widget.Spinner>(R.id.spinner_encoding)!!.setSelection(all.indexOf("ISO-8859-1"))
        reload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val latin = String(copy.readBytes(), Charsets.ISO_8859_1)
        waitFor("reloaded") { text(activity) == latin }
    }

    @Test
    fun externalChange_isNoticedOnResume() {
        val file = File(dir, "ext.txt").apply { writeText("mine") }
        val controller = launch(file)
        val activity = controller.get()
        waitFor("file loaded") { text(activity) == "mine" }
        controller.pause()
        file.writeText("theirs")
        file.setLastModified(System.currentTimeMillis() + 60_000)
        controller.resume()
        waitFor("change dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("reloaded from disk") { text(activity) == "theirs" }
    }

    @Test
    fun find_replaceOneAndAll_gotoLine_wordCount_andToggles() {
        val file = File(dir, "find.txt").apply { writeText("one two\none three\nfour one") }
        val activity = launch(file).get()
        waitFor("file loaded") { text(activity)?.startsWith("one") == true }
        val page = editor(activity)!!

        shadowOf(activity).clickMenuItem(R.id.action_find)
        assertEquals(android.view.View.VISIBLE, page.binding.searchBar.visibility)
        page.binding.searchInput.setText("one")
        waitFor("matches") { page.searchResults.size == 3 }
        page.binding.cbFindReplace.performClick()
        page.binding.replaceInput.setText("1")
        page.binding.btnReplaceCurrent.performClick()
        waitFor("first replaced") { text(activity) == "1 two\none three\nfour one" && page.searchResults.size == 2 }
        page.binding.btnReplaceAll.performClick()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("replaced") { text(activity) == "1 two\n1 three\nfour 1" }

        shadowOf(activity).clickMenuItem(R.id.action_goto_line)
        waitFor("go-to dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val goTo = latestAlert()
        findEditText(goTo.window!!.decorView)!!.setText("3")
        goTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("cursor on line 3") { page.binding.editor.cursor.leftLine == 2 }

        shadowOf(activity).clickMenuItem(R.id.action_word_count)
        waitFor("word count") { latestAlert() !== goTo && latestAlert().isShowing }
        val message = latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("6") && message.contains("3"))

        val wasReadOnly = Pref.isReadOnlyMode
        shadowOf(activity).clickMenuItem(R.id.action_read_only)
        assertEquals(!wasReadOnly, Pref.isReadOnlyMode)
        assertEquals(wasReadOnly, page.binding.editor.isEditable)
        shadowOf(activity).clickMenuItem(R.id.action_read_only)
        val wrap = Pref.isWordWrapEnabled
        shadowOf(activity).clickMenuItem(R.id.action_word_wrap)
        assertEquals(!wrap, Pref.isWordWrapEnabled)
        shadowOf(activity).clickMenuItem(R.id.action_show_toolbar)
        assertEquals(0, page.binding.toolbar.layoutParams.height)
    }

    private fun findEditText(v: android.view.View): android.widget.EditText? {
        if (v is android.widget.EditText) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findEditText(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun autoBackup_writesBakFileAndWorkingCopy() {
        Pref.createBackupFile = true
        Pref.autoBackupEnabled = true
        Pref.autoBackupIntervalMinutes = 1
        val file = File(dir, "bak.txt").apply { writeText("v1") }
        val activity = launch(file).get()
        waitFor("file loaded") { text(activity) == "v1" }
        val page = editor(activity)!!
        type(page, "v2")

        val session = page.currentSession!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3).plusSeconds(1))
        waitFor(".bak written") { File(file.absolutePath + ".bak").let { it.exists() && it.readText() == "v2" } }
        waitFor("working copy written") { File(session.workingCopyPath).readText() == "v2" }
        assertEquals("v1", file.readText())
        waitFor("session marked modified") { page.sessionManager.getSessionById(session.id)!!.isModified }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the note's letters in the real font
    fun postIt_narrowerThanOneLetter_wrapsOneLetterPerLine() {
        val activity = launch(null).get()
        waitFor("blank tab") { text(activity) == "" }
        val postIt = activity.findViewById<PostItView>(R.id.postItView)!!
        assertEquals(android.view.View.VISIBLE, postIt.visibility)

        // The window narrows until the note, inside its padding and border, has 2 px for text.
        val inset = ((12f + 2f) * 2).dpToPx().toInt()
        postIt.measure(android.view.View.MeasureSpec.makeMeasureSpec(inset + 2, android.view.View.MeasureSpec.EXACTLY), 0)
        postIt.layout(0, 0, inset + 2, postIt.measuredHeight)

        val message = activity.getString(R.string.postit_message)
        val lines = PostItView::class.java.getDeclaredField("lines").apply { isAccessible = true }.get(postIt) as List<*>
        assertEquals(message.map { it.toString() }, lines)
    }

    @Test
    fun settings_openFromMenu() {
        val activity = launch(null).get()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started)
        settings.get().setTheme(R.style.MyEdit_Theme)
        val screen = settings.setup().get()
        val wrap = Pref.isWordWrapEnabled
        screen.findViewById<android.view.View>(R.id.switch_word_wrap)!!.performClick()
        assertEquals(!wrap, Pref.isWordWrapEnabled)
        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
