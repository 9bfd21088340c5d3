package com.dalvero.myedit

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.preference.Pref
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The editor settings: sizes, colours, encoding, backup interval, reset and fonts. */
class SettingsActivityTest : SettingsTestBase() {
    @Test
    fun fontSizeColoursEncodingAndBackupInterval_reachTheEditor_thenReset() {
        val editor = editor()
        val (screen, back) = openSettings(editor)
        pressRight(screen.findViewById(R.id.seekbar_font_size), 4)
        assertEquals("20sp", screen.findViewById<TextView>(R.id.tv_font_size).text.toString())
        pickColour(screen, R.id.btn_choose_font_color, intArrayOf(255, 200, 0, 0))
        pickColour(screen, R.id.btn_choose_line_number_color, intArrayOf(255, 0, 0, 200))
        val encodings = screen.resources.getStringArray(R.array.encoding_values)
        screen.findViewById<Spinner>(R.id.spinner_default_encoding).setSelection(encodings.indexOf("EUC-KR"))
        screen.findViewById<View>(R.id.switch_create_backup).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_backup_interval).visibility)
        pressRight(screen.findViewById(R.id.seekbar_backup_interval), 2)
        waitFor("encoding stored") { Pref.defaultFileEncoding == "EUC-KR" }
        assertTrue(Pref.autoBackupEnabled)
        assertEquals(7, Pref.autoBackupIntervalMinutes)
        back()

        val code = page(editor)!!.binding.editor
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, editor.resources.displayMetrics)
        assertEquals(px, code.textSizePx, 0.5f)
        assertEquals(Color.rgb(200, 0, 0), code.colorScheme.getColor(5))
        assertEquals(Color.rgb(0, 0, 200), code.colorScheme.getColor(2))

        // Reset asks first, then puts every setting and the screen back to the defaults.
        val (again, _) = openSettings(editor)
        again.findViewById<View>(R.id.btn_reset_settings).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(16f, Pref.fontSize)
        assertEquals("16sp", again.findViewById<TextView>(R.id.tv_font_size).text.toString())
        assertEquals("auto", Pref.defaultFileEncoding)
        assertFalse(Pref.autoBackupEnabled)
        assertEquals(View.GONE, again.findViewById<View>(R.id.layout_auto_backup).visibility)
    }

    @Test
    fun fontSize_changedBeforeTheScreenTurns_stillReachesTheEditor() {
        val editor = editor()
        shadowOf(editor).clickMenuItem(R.id.action_settings)
        val started = shadowOf(editor).nextStartedActivity
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, started)
        pressRight(controller.setup().get().findViewById(R.id.seekbar_font_size), 4)
        controller.recreate() // the device is turned
        val screen = controller.get()
        screen.onBackPressed()
        shadowOf(editor).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()

        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, editor.resources.displayMetrics)
        assertEquals(px, page(editor)!!.binding.editor.textSizePx, 0.5f)
    }

    @Test
    fun font_fromTheBuiltInList_aTtfFile_andATtfInsideAZip() {
        val ttf = File(dir, "Hex.ttf").also { File("src/main/assets/fonts/hexdisplay.ttf").copyTo(it) }
        val zip = File(dir, "fonts.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("Inner.ttf")); it.write(ttf.readBytes()) }
        val editor = editor()
        val (screen, back) = openSettings(editor)

        fun picker(tab: Int, pageView: Int): FontPickerDialog {
            screen.findViewById<View>(R.id.btn_choose_font).performClick()
            val dialog = ShadowDialog.getLatestDialog() as FontPickerDialog
            dialog.findViewById<ViewPager2>(R.id.view_pager)!!.setCurrentItem(tab, false)
            waitFor("font tab $tab") { layOut(dialog.window!!.decorView); dialog.findViewById<View>(pageView) != null }
            return dialog
        }
        val builtIn = picker(0, R.id.recycler_view)
        clickRow(builtIn.window!!.decorView, builtIn.findViewById(R.id.recycler_view)!!, "Monospace")
        builtIn.findViewById<View>(R.id.btn_ok)!!.performClick()
        assertEquals("Monospace" to "", Pref.fontName to Pref.fontPath)

        val inZip = File(dir, "my_teditor_temp_fonts/Inner.ttf")
        for ((file, font) in listOf(ttf to ttf, zip to inZip)) {
            val dialog = picker(2, R.id.btn_select_font_file)
            val root = dialog.window!!.decorView
            dialog.findViewById<View>(R.id.btn_select_font_file)!!.performClick()
            val files = ShadowDialog.getLatestDialog()
            clickRow(files.window!!.decorView, files.findViewById(R.id.recycler_view)!!, file.name)
            clickRow(root, dialog.findViewById(R.id.recycler_view_local_fonts)!!, font.nameWithoutExtension)
            dialog.findViewById<View>(R.id.btn_ok)!!.performClick()
            assertEquals(font.absolutePath, Pref.fontPath)
        }
        assertEquals("Inner", screen.findViewById<TextView>(R.id.tv_current_font).text.toString())
        assertEquals(listOf(zip.absolutePath, ttf.absolutePath), Pref.recentFontFiles)
        back()
        waitFor("editor font") { page(editor)!!.binding.editor.typefaceText != Typeface.DEFAULT }
    }

    @Test
    fun font_pickedAfterAnotherFileIsLoadedInTheSameList() {
        val hex = File(dir, "Hex.ttf").also { File("src/main/assets/fonts/hexdisplay.ttf").copyTo(it) }
        val other = File(dir, "Other.ttf").also { hex.copyTo(it) }
        val (screen, _) = openSettings(editor())
        screen.findViewById<View>(R.id.btn_choose_font).performClick()
        val dialog = ShadowDialog.getLatestDialog() as FontPickerDialog
        val root = dialog.window!!.decorView
        dialog.findViewById<ViewPager2>(R.id.view_pager)!!.setCurrentItem(2, false)
        waitFor("local font tab") { layOut(root); dialog.findViewById<View>(R.id.btn_select_font_file) != null }
        for (file in listOf(hex, other)) {
            dialog.findViewById<View>(R.id.btn_select_font_file)!!.performClick()
            val files = ShadowDialog.getLatestDialog()
            clickRow(files.window!!.decorView, files.findViewById(R.id.recycler_view)!!, file.name)
            // the second file's font takes the first row, where the first file's font was checked
            clickRow(root, dialog.findViewById(R.id.recycler_view_local_fonts)!!, file.nameWithoutExtension)
        }
        dialog.findViewById<View>(R.id.btn_ok)!!.performClick()
        assertEquals(other.absolutePath, Pref.fontPath)
    }
}
