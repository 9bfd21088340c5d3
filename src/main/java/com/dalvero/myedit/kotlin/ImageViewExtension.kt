package com.dalvero.myedit.kotlin

import android.graphics.Bitmap
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.widget.ImageView

/**
 * Applies a blur effect to the ImageView.
 * Uses RenderEffect for Android 12+ and falls back to the deprecated RenderScript
 * for older versions, where the ImageView must contain a BitmapDrawable.
 * @param percent A value from 0 to 100.
 */
fun ImageView.applyBlur(percent: Int) {
    // Maps 0..100 to a radius of 0..25; for example, 50 gives 12.5. Out-of-range input is clamped
    // first.
    val radius = percent.coerceIn(0, 100) / 100f * 25f
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Modern way for Android 12+
        val blurEffect = if (radius > 0) {
            RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
        } else {
            // Passing null to setRenderEffect removes any blur set by an earlier call.
            null // Clear the effect if radius is 0
        }
        setRenderEffect(blurEffect)
    } else {
        // Legacy way for older Android versions
        @Suppress("DEPRECATION")
        applyBlurLegacy(radius)
    }
}

/**
 * Legacy blur implementation using RenderScript for older Android versions.
 * This will be called on devices running Android 11 and below.
 */
@Suppress("DEPRECATION")
private fun ImageView.applyBlurLegacy(radius: Float) {
    val drawable = this.drawable ?: return
    val shown = (drawable as? BitmapDrawable)?.bitmap ?: return
    // The tag keeps the unblurred bitmap with the blur last shown from it, so each call blurs the
    // original; any other bitmap shown is a new image and becomes the original.
    val bitmap = (tag as? Pair<*, *>)?.takeIf { it.second === shown }?.first as? Bitmap ?: shown

    // A zero radius skips the RenderScript blur, which accepts only radii above 0 and up to 25.
    if (radius == 0f) {
        this.setImageBitmap(bitmap)
        return
    }

    // Copies into a mutable ARGB_8888 bitmap so its pixels match the U8_4 element, leaving the
    // source bitmap unchanged.
    val mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val rs = RenderScript.create(context)
    val allocation = Allocation.createFromBitmap(rs, mutableBitmap)
    val blurredAllocation = Allocation.createTyped(rs, allocation.type)
    val blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

    blurScript.setRadius(radius)
    blurScript.setInput(allocation)
    blurScript.forEach(blurredAllocation)
    blurredAllocation.copyTo(mutableBitmap)
    // Destroyed only after copyTo has written the result back into mutableBitmap.
    rs.destroy()

    this.setImageBitmap(mutableBitmap)
    tag = bitmap to mutableBitmap
}
