package com.dalvero.myedit.custom

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Full-size image behind the editor: shows a bitmap centre-cropped, with an opacity (0..100 %)
 * and a blur (0..100 %, made by scaling the bitmap down and back up).
 */
class BackgroundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    fun setImageBitmap(bitmap: Bitmap, alphaPercent: Int, blurPercent: Int) {
        imageAlpha = alphaPercent.coerceIn(0, 100) * 255 / 100
        setImageBitmap(blur(bitmap, blurPercent.coerceIn(0, 100)))
    }

    fun clearBackgroundImage() {
        setImageDrawable(null)
    }

    private fun blur(bitmap: Bitmap, blurPercent: Int): Bitmap {
        if (blurPercent == 0 || bitmap.width < 2 || bitmap.height < 2) return bitmap
        // 100 % shrinks the image to 1/25 of its size before it is scaled back up.
        val factor = 1f + blurPercent * 24f / 100f
        val small = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width / factor).toInt().coerceAtLeast(1),
            (bitmap.height / factor).toInt().coerceAtLeast(1),
            true
        )
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }
}
