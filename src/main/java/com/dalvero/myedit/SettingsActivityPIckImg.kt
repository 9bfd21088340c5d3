/*
 * Extension functions on SettingsActivity that let the user pick, crop, store, remove and tune a
 * background image, all kept in Pref fields and shown in a preview on the settings screen. A
 * source dialog leads either to the gallery launcher or to the bundled-graphics picker.
 * startCropActivity sends an image to UCrop, and saveBackgroundImage copies a cropped result into
 * app storage. Every path that changes the image writes backgroundImagePath, useBackgroundImage,
 * alpha or blur to Pref first, sets hasChanges, and then calls updateBackgroundImagePreview, which
 * redraws only from Pref.
 */
package com.dalvero.myedit

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.dalvero.myedit.kotlin.setOnSafeClickListener

import com.bumptech.glide.Glide
import com.dalvero.myedit.filebrowser.BackgroundImageOpacityDialog
import com.dalvero.myedit.filebrowser.BackgroundImagePickerDialog
import com.dalvero.myedit.kotlin.fileExists
import com.dalvero.myedit.kotlin.intoWithAlpha
import com.dalvero.myedit.kotlin.isAlive
import com.dalvero.myedit.kotlin.isDestroyedCompat
import com.dalvero.myedit.kotlin.self
import com.dalvero.myedit.kotlin.toGlideImageSource
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileNotFoundException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 배경 이미지 제거
 */
fun SettingsActivity.removeBackgroundImage() {
    AlertDialog.Builder(this)
        .setTitle(R.string.remove_background_image_title)
        .setMessage(R.string.remove_background_image_message)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            lifecycleScope.launch {
                // The stored path is read and its file deleted before the path is cleared below;
                // clearing it first would lose the file's location.
                withContext(Dispatchers.IO) {
                    // 기존 배경 이미지 파일 삭제
                    if (Pref.backgroundImagePath.isNotEmpty()) {
                        val bgFile = File(Pref.backgroundImagePath)
                        if (bgFile.exists()) {
                            bgFile.delete()
                        }
                    }
                }
                
                // 설정 초기화
                Pref.backgroundImagePath = ""
                
                // Pref is reset whether or not the activity is still alive; only the switch,
                // preview and toast need a live activity.
                if (isAlive()) {
                    // Unchecked while Pref still holds true, so the switch's listener also hides
                    // the image controls and turns the snow effect off.
                    binding.switchUseBackgroundImage.isChecked = false
                    hasChanges = true
                    updateBackgroundImagePreview()
                    Toast.makeText(self(), R.string.background_image_removed, Toast.LENGTH_SHORT).show()
                }
                // Written after the switch update, so it ends up false even when the isAlive
                // branch was skipped.
                Pref.useBackgroundImage = false
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * 배경 이미지 저장
 */
fun SettingsActivity.saveBackgroundImage(croppedUri: Uri) {
    // The copy runs on the IO dispatcher, and the UI steps run back on the coroutine's own
    // context. The new file is named from the clock, for example bg_<millis>.jpg under
    // filesDir/backgrounds.
    lifecycleScope.launch {
        // Doubles as the success flag: it is non-null after the IO block only when the copy
        // finished without throwing.
        var outputFile: File? = null
        withContext(Dispatchers.IO) {
            try {
                // 내부 저장소에 배경 이미지 저장
                val bgDir = File(filesDir, "backgrounds")
                if (!bgDir.exists()) {
                    bgDir.mkdirs()
                }
                
                outputFile = File(bgDir, "bg_${System.currentTimeMillis()}.jpg")
                
                // A null stream is treated as a failure, so nothing is saved under the name.
                contentResolver.openInputStream(croppedUri)?.use { input ->
                    outputFile?.outputStream()?.use { output ->
                        input.copyTo(output)
                    }
                } ?: throw FileNotFoundException(croppedUri.toString())

                // Clean up cropped file
                File(croppedUri.path!!).takeIf { it.exists() }?.delete()
            } catch (t: Throwable) {
                LogUtil.e("SettingsActivity", "Failed to save background image", t)
                // Any throw in the try block, including the cleanup of the cropped file, deletes
                // the partly or fully written copy and nulls the flag, so the Pref update below is
                // skipped.
                outputFile?.delete()
                outputFile = null
                if (isAlive()) {
                    // Toast must be shown on the main thread, so the code switches here from
                    // inside the IO block.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            self(),
                            "${getString(R.string.image_save_failed)}: ${t.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        
        // If the activity was destroyed during the copy, neither Pref nor the UI is updated.
        if (isDestroyedCompat()) return@launch
        
        if (outputFile != null) {
            try {
                // Pref is set before the switch and the preview, because
                // updateBackgroundImagePreview reads the path and settings from Pref.
                Pref.backgroundImagePath = outputFile!!.absolutePath
                Pref.useBackgroundImage = true
                binding.switchUseBackgroundImage.isChecked = true
                hasChanges = true
                updateBackgroundImagePreview()
                
                Toast.makeText(self(), R.string.background_image_saved, Toast.LENGTH_SHORT).show()
                
                // 이미지 저장 후 Alpha 조정 다이얼로그 표시
                showBackgroundImageOpacityDialog()
            } catch (t: Throwable) {
                // Covers failures in the Pref and UI steps after a successful copy.
                LogUtil.e("SettingsActivity", "Failed to save background image", t)
                Toast.makeText(self(), "이미지 저장 실패: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Setup background image picker with "from gallery" and "from graphics" options
 */
fun SettingsActivity.setupBackgroundImagePicker() {
    binding.btnChooseBackgroundImage.setOnSafeClickListener {
        showImageSourceDialog()
    }
    
    binding.btnRemoveBackgroundImage.setOnSafeClickListener {
        removeBackgroundImage()
    }
    
    // 이미지 클릭 시 Alpha 값 조정 다이얼로그 표시
    binding.imageBackgroundPreview.setOnSafeClickListener {
        lifecycleScope.launch {
            // With no file at the stored path, tapping the preview only shows a toast, and the
            // opacity dialog opens only for an existing image.
            val hasImage = Pref.backgroundImagePath.fileExists()
            if (hasImage) {
                showBackgroundImageOpacityDialog()
            } else {
                Toast.makeText(self(), R.string.no_background_image_set, Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // Draws the preview from the stored Pref values when the screen is set up.
    updateBackgroundImagePreview()
}

/**
 * Show asset background image picker
 */
fun SettingsActivity.showAssetBackgroundImagePicker(currentAssetImage: String? = null) {
    // A null or empty result changes nothing. The chosen path is stored as given, not copied into
    // app storage like gallery images.
    BackgroundImagePickerDialog(this, currentAssetImage) { selectedImagePath ->
        selectedImagePath?.takeIf { it.isNotEmpty() }?.let { path ->
            // Update preference
            Pref.backgroundImagePath = path
            Pref.useBackgroundImage = true
            binding.switchUseBackgroundImage.isChecked = true
            hasChanges = true
            updateBackgroundImagePreview()
            
            Toast.makeText(this, R.string.background_image_saved, Toast.LENGTH_SHORT).show()
            
            // Show opacity dialog for asset images too
            showBackgroundImageOpacityDialog()
        }
    }.show()
}

/**
 * Show background image opacity/blur dialog
 */
fun SettingsActivity.showBackgroundImageOpacityDialog() {
    // The dialog opens with the saved alpha and blur as its starting values.
    val imagePath = Pref.backgroundImagePath
    
    val dialog = BackgroundImageOpacityDialog(
        this,
        imagePath,
        Pref.backgroundImageAlpha,
        Pref.backgroundImageBlur
    ) { _, alpha, blur ->
        Pref.backgroundImageAlpha = alpha
        Pref.backgroundImageBlur = blur
        // Each confirmed change is saved to Pref, so the redraw shows the new alpha and blur.
        updateBackgroundImagePreview()
        hasChanges = true
    }
    dialog.show()
}

/**
 * Show image source selection dialog
 */
fun SettingsActivity.showImageSourceDialog() {
    // The array order fixes the indices handled in the click listener below: 0 is the gallery and
    // 1 is the graphics. Reordering the items means updating the when branches too.
    val items = arrayOf(
        ImageSourceItem(R.drawable.ic_gallery, R.string.from_gallery),
        ImageSourceItem(R.drawable.ic_graphics, R.string.from_graphics)
    )
    
    val adapter = object : ArrayAdapter<ImageSourceItem>(
        this,
        R.layout.item_image_source,
        items
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given, and otherwise inflates item_image_source.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_image_source, parent, false)
            val item = getItem(position)
            
            item?.let {
                // The !! requires item_image_source to contain views with the ids icon and text.
                view.findViewById<ImageView>(R.id.icon)!!.setImageResource(it.iconResId)
                view.findViewById<TextView>(R.id.text)!!.setText(it.titleResId)
            }
            
            return view
        }
    }
    
    AlertDialog.Builder(this)
        .setTitle(R.string.choose_image_source)
        .setAdapter(adapter) { _, which ->
            when (which) {
                0 -> {
                    // From Gallery
                    pickImageLauncher.launch("image/*")
                }
                1 -> {
                    // From Graphics (Assets)
                    val currentAssetImage = Pref.backgroundImagePath
                        .takeIf { it.startsWith("assets://") }
                        ?.removePrefix("assets://")
                    showAssetBackgroundImagePicker(currentAssetImage)
                }
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Start crop activity
 */
fun SettingsActivity.startCropActivity(sourceUri: Uri) {
    // The crop output goes to cache/temp as cropped_<millis>.jpg. Because destUri is a file Uri,
    // saveBackgroundImage can later delete it through its path.
    val tempFile = File(cacheDir, "temp")
    if (!tempFile.exists()) {
        tempFile.mkdirs()
    }
    val destUri = Uri.fromFile(File(tempFile, "cropped_${System.currentTimeMillis()}.jpg"))
    
    val options = UCrop.Options().apply {
        // UCrop writes the cropped JPEG at quality 90.
        setCompressionQuality(90)
        setHideBottomControls(false)
        setFreeStyleCropEnabled(true)
        setToolbarColor(resources.getColor(R.color.purple_500))
        setStatusBarColor(resources.getColor(R.color.purple_700))
        setToolbarWidgetColor(resources.getColor(android.R.color.white))
        setActiveControlsWidgetColor(resources.getColor(R.color.purple_500))
        setAllowedGestures(3, 3, 3)
        setShowCropGrid(true)
        setShowCropFrame(true)
    }
    
    val uCrop = UCrop.of(sourceUri, destUri)
        .withOptions(options)
    
    cropImageLauncher.launch(uCrop.getIntent(this))
}

/**
 * Update background image preview
 */
fun SettingsActivity.updateBackgroundImagePreview() {
    // The visibility of the preview and the remove button follows whether a file exists at the
    // stored path.
    lifecycleScope.launch {
        val hasImage = Pref.backgroundImagePath.fileExists()
        if (hasImage) {
            binding.layoutBackgroundImagePreview.visibility = View.VISIBLE
            binding.btnRemoveBackgroundImage.visibility = View.VISIBLE
            
            // Loads from Pref again and applies the saved alpha and blur to the preview through
            // intoWithAlpha.
            Glide.with(self())
                .asBitmap()
                .load(Pref.backgroundImagePath.toGlideImageSource())
                .centerCrop()
                .intoWithAlpha(binding.imageBackgroundPreview, Pref.backgroundImageAlpha, Pref.backgroundImageBlur)
        } else {
            binding.layoutBackgroundImagePreview.visibility = View.GONE
            binding.btnRemoveBackgroundImage.visibility = View.GONE
            // Clears the last bitmap so a removed image does not stay in the hidden view.
            binding.imageBackgroundPreview.setImageDrawable(null)
        }
    }
}
