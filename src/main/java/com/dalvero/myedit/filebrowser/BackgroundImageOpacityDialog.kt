/*
 * Shows one background image and lets the user tune its opacity and blur before confirming. Both
 * controls start from the values passed in. Each change writes into selectedOpacity or
 * selectedBlur and then reloads the preview with the current pair. The path and the chosen values
 * reach onOpacitySelected only when OK is pressed; Cancel closes without calling back.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.dalvero.myedit.databinding.DialogBackgroundImageOpacityBinding
import com.dalvero.myedit.kotlin.intoWithAlpha
import com.dalvero.myedit.kotlin.toGlideImageSource

/**
 * Dialog for selecting background image opacity
 */
class BackgroundImageOpacityDialog(
    context: Context,
    private val imageAssetPath: String,
    private val currentOpacity: Int,
    private val currentBlur: Int,
    private val onOpacitySelected: (String, Int, Int) -> Unit // imagePath, opacity, blur
) : Dialog(context) {
    
    private val binding = DialogBackgroundImageOpacityBinding.inflate(LayoutInflater.from(context))
    /**
     * Working copies that the controls change, so the constructor values keep the starting point
     * and Cancel reports nothing.
     */
    private var selectedOpacity = currentOpacity
    private var selectedBlur = currentBlur
    
    init {
        setContentView(binding.root)
        setupPreviewImage()
        setupOpacityControl()
        setupBlurControl()
        setupButtons()
        
        // Runs after setContentView so the dialog spans the full screen width and takes its height
        // from the content.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
    
    private fun setupPreviewImage() {
        Glide.with(context).asBitmap().load(imageAssetPath.toGlideImageSource()).centerCrop()
            .intoWithAlpha(binding.previewImage, selectedOpacity, selectedBlur)
    }
    
    private fun setupOpacityControl() {
        binding.opacityControl.setOpacity(currentOpacity)
        // The listener only updates the working value and redraws; nothing reaches the caller
        // until OK.
        binding.opacityControl.setOnOpacityChangeListener { opacity ->
            selectedOpacity = opacity
            updatePreviewImage()
        }
    }
    
    /**
     * Set up blur adjustment control
     */
    private fun setupBlurControl() {
        binding.blurControl.setBlur(currentBlur) // Set current blur value
        binding.blurControl.setOnBlurChangeListener { blur ->
            selectedBlur = blur
            updatePreviewImage() // Update the preview when blur changes
        }
    }
    
    private fun updatePreviewImage() {
        // Each control change starts a new Glide load into the same view. Glide drops the earlier
        // request for that target, so rapid changes settle on the latest opacity and blur.
        Glide.with(context).asBitmap().load(imageAssetPath.toGlideImageSource()).centerCrop()
            .intoWithAlpha(binding.previewImage, selectedOpacity, selectedBlur)
    }
    
    private fun setupButtons() {
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        
        binding.btnOk.setOnClickListener {
            // Reports the working values rather than the originals, then closes.
            onOpacitySelected(imageAssetPath, selectedOpacity, selectedBlur)
            dismiss()
        }
    }
}
