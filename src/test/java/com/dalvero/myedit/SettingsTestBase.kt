package com.dalvero.myedit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.editor.EditorContainerFragment
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the editor settings tests: the settings are opened from the editor's menu. */
@RunWith(RobolectricTestRunner::class)
abstract class SettingsTestBase {
    protected lateinit var dir: File

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("myedit-settings").toFile()
        PreferenceUtil.init(RuntimeEnvironment.getApplication())
        Pref.hasShownFileOpenTutorial = true
        Pref.lastOpenedFolderPath = dir.absolutePath
    }

    /** The editor as AbcEditTextUtil.launchMyEditActivity starts it without a file. */
    protected fun editor(): MyEditActivity {
        val controller = Robolectric.buildActivity(MyEditActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MyEditActivity::class.java))
        controller.get().setTheme(R.style.MyEdit_Theme)
        return controller.setup().get().also { a -> waitFor("blank tab") { page(a)?.loadCompleted == true } }
    }

    protected fun container(a: MyEditActivity) =
        a.supportFragmentManager.findFragmentById(R.id.fragment_container) as EditorContainerFragment

    protected fun page(a: MyEditActivity) = runCatching { container(a).getCurrentFragment() }.getOrNull()

    /** Menu > settings; returns the settings screen and a function that goes back to the editor. */
    protected fun openSettings(editor: MyEditActivity): Pair<SettingsActivity, () -> Unit> {
        shadowOf(editor).clickMenuItem(R.id.action_settings)
        val started = shadowOf(editor).nextStartedActivity
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, started)
        controller.get().setTheme(R.style.MyEdit_Theme)
        val screen = controller.setup().get()
        return screen to {
            screen.onBackPressed()
            shadowOf(editor).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            idle()
        }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    protected fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            idle(); if (condition()) return; Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun <T : View> views(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    protected fun layOut(root: View) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1000, 2000)
    }

    /** Clicks the row of a list that shows [label]. */
    protected fun clickRow(root: View, list: RecyclerView, label: String) {
        waitFor("row $label") {
            layOut(root)
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { row -> views(row, TextView::class.java).any { it.text.toString() == label } }
                ?.performClick() != null
        }
    }

    protected fun pickColour(screen: Activity, button: Int, argb: IntArray) {
        screen.findViewById<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView, SeekBar::class.java).forEachIndexed { i, bar -> bar.progress = argb[i] }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    protected fun pressRight(bar: SeekBar, times: Int) = repeat(times) {
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    }
}
