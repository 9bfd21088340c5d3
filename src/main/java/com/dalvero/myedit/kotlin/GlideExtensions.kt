package com.dalvero.myedit.kotlin

import com.dalvero.myedit.preference.PreferenceUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 检查文件是否存在的挂起函数
 * 在 IO 线程中安全检查文件存在性，避免阻塞主线程
 * @receiver 文件路径
 * @return 文件是否存在
 */
suspend fun String?.fileExists(): Boolean {
    val path = this
    // Null or empty returns false without switching to IO.
    if (path.isNullOrEmpty()) return false
    
    return withContext(Dispatchers.IO) {
        when {
            // 处理 assets:// 前缀
            path.startsWith("assets://") -> {
                val assetPath = path.removePrefix("assets://")
                try {
                    val assetManager = PreferenceUtil.appContext.assets
                    assetManager.open(assetPath).use { 
                        true 
                    }
                } catch (_: Exception) {
                    false
                }
            }
            // 处理 file:///android_asset/ 前缀
            path.startsWith("file:///android_asset/") -> {
                val assetPath = path.removePrefix("file:///android_asset/")
                try {
                    val assetManager = PreferenceUtil.appContext.assets
                    assetManager.open(assetPath).use { 
                        true 
                    }
                } catch (_: Exception) {
                    false
                }
            }
            // 处理普通文件路径
            else -> {
                // A relative path resolves against the process working directory.
                File(path).exists()
            }
        }
    }
}

/**
 * Extension to load a bitmap into a BackgroundImageView with alpha and blur support.
 * The view's background image is cleared when the load is cleared.
 */
fun com.bumptech.glide.RequestBuilder<android.graphics.Bitmap>.intoWithAlpha(
    imageView: com.dalvero.myedit.custom.BackgroundImageView,
    alphaPercent: Int,
    blurPercent: Int
) {
    // alphaPercent and blurPercent are passed to setImageBitmap unchanged.
    into(object : com.bumptech.glide.request.target.CustomTarget<android.graphics.Bitmap>() {
        override fun onResourceReady(
            resource: android.graphics.Bitmap,
            transition: com.bumptech.glide.request.transition.Transition<in android.graphics.Bitmap>?
        ) {
            imageView.setImageBitmap(resource, alphaPercent, blurPercent)
        }

        // Runs when Glide releases the load, so the view stops showing a bitmap Glide may recycle.
        override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
            imageView.clearBackgroundImage()
        }
    })
}

/**
 * Helper to load a background image source string into a RequestBuilder.
 * Handles "assets://" prefix and plain file paths.
 */
fun android.content.Context.loadBackgroundImage(source: String): com.bumptech.glide.RequestBuilder<android.graphics.Bitmap> {
    // Glide.with(this) ties the request to this context's lifecycle.
    return com.bumptech.glide.Glide.with(this)
        .asBitmap()
        .load(source.toGlideImageSource())
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
}

/**
 * Converts a file path string to a valid Glide source object.
 * Maps "assets://" to "file:///android_asset/", keeps "file:///android_asset/" paths as they are,
 * and treats others as File paths.
 */
fun String.toGlideImageSource(): Any {
    return when {
        startsWith("assets://") -> "file:///android_asset/" + removePrefix("assets://")
        startsWith("file:///android_asset/") -> this
        else -> File(this)
    }
}

fun com.dalvero.myedit.custom.BackgroundImageView.loadBackgroundImage(
    source: String,
    alphaPercent: Int,
    blurPercent: Int
) {
    // centerCrop is applied before the bitmap reaches the view, so alpha and blur act on the
    // cropped image.
    context.loadBackgroundImage(source)
        .centerCrop()
        .intoWithAlpha(this, alphaPercent, blurPercent)
}
