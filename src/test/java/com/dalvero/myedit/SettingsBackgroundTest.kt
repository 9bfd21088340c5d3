package com.dalvero.myedit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dalvero.myedit.filebrowser.BackgroundImageOpacityDialog
import com.dalvero.myedit.preference.Pref
import com.yalantis.ucrop.UCropActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The editor settings: the background image with crop, opacity, blur and snow. */
class SettingsBackgroundTest : SettingsTestBase() {
    @Test
    fun backgroundImage_fromGallery_croppedWithOpacityBlurAndSnow_thenRemoved() {
        val png = File(dir, "sky.png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val editor = editor()
        val (screen, back) = openSettings(editor)
        val snow = screen.findViewById<View>(R.id.switch_snow_effect)
        assertFalse(snow.isEnabled)
        screen.findViewById<View>(R.id.switch_use_background_image).performClick()
        assertTrue(snow.isEnabled)

        screen.findViewById<View>(R.id.btn_choose_background_image).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val pick = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val cropIntent = shadowOf(screen).nextStartedActivity
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropIntent).setup().get()
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        waitFor("opacity dialog") { ShadowDialog.getLatestDialog() is BackgroundImageOpacityDialog }
        val opacity = ShadowDialog.getLatestDialog()
        opacity.findViewById<EditText>(R.id.et_opacity)!!.setText("70")
        opacity.findViewById<EditText>(R.id.et_blur)!!.setText("40")
        opacity.findViewById<View>(R.id.btn_ok)!!.performClick()
        assertEquals(70 to 40, Pref.backgroundImageAlpha to Pref.backgroundImageBlur)
        val saved = File(Pref.backgroundImagePath)
        assertEquals(File(screen.filesDir, "backgrounds"), saved.parentFile)
        assertTrue(saved.length() > 0)
        snow.performClick()
        assertTrue(Pref.isSnowEffectEnabled)
        back()

        waitFor("background shown") { editor.binding.backgroundView.drawable != null }
        assertEquals(70 * 255 / 100, editor.binding.backgroundView.imageAlpha)
        assertEquals(View.VISIBLE, container(editor).binding.snowfallView.visibility)

        // Removing the image deletes its file and turns the background image and the snow off.
        val (again, _) = openSettings(editor)
        again.findViewById<View>(R.id.btn_remove_background_image).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("image removed") { !saved.exists() && Pref.backgroundImagePath.isEmpty() }
        assertFalse(Pref.useBackgroundImage)
        assertFalse(Pref.isSnowEffectEnabled)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.layout_background_color).visibility)
    }
}
