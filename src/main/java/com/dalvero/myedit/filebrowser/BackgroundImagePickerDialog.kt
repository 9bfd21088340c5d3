/*
 * Lists the image files in the app's backimgs asset folder as a three-column grid and lets the
 * user pick one. The grid starts empty. loadImageFileNames fills imageFileNames on an IO thread
 * and then refreshes the adapter, which holds a reference to that same list. Tapping a cell moves
 * the check mark inside the adapter and passes the full asset URI to selectedImagePath. Apply
 * hands that value to onImageSelected, or the initial path if nothing was tapped; Cancel closes
 * without a callback.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogBackgroundImagePickerBinding
import com.dalvero.myedit.kotlin.toGlideImageSource
import com.dalvero.myedit.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Dialog for selecting background images from assets/backimgs
 */
class BackgroundImagePickerDialog(
    context: Context,
    private val currentImagePath: String?,
    private val onImageSelected: (String?) -> Unit
) : Dialog(context) {
    
    val ASSETS_BACKIMGS_PATH = "backimgs"
    private val ASSET_FILE_PREFIX = "file:///android_asset/"
    private val binding = DialogBackgroundImagePickerBinding.inflate(LayoutInflater.from(context))
    /**
     * Shared by reference with ImageAdapter, so the adapter sees the names once they are loaded.
     * It is only modified after returning to the main dispatcher.
     */
    private val imageFileNames = mutableListOf<String>()
    
    /**
     * Starts as the caller's path, so pressing Apply without tapping returns that value unchanged,
     * including null.
     */
    private var selectedImagePath: String? = currentImagePath
    
    init {
        setContentView(binding.root)
        setupRecyclerView()
        setupButtons()
        // Called after setupRecyclerView so that the adapter exists when notifyDataSetChanged
        // runs.
        loadImageFileNames()
        
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
    
    private fun loadImageFileNames() {
        // Runs on the main dispatcher so the list update and adapter refresh happen on the UI
        // thread; only the asset listing moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            val assetsImageList = mutableListOf<String>()
            withContext(Dispatchers.IO) {
                // If listing fails, assetsImageList stays empty and the grid shows no cells
                // instead of crashing the dialog.
                runCatching {
                    // Get all files in the backimgs folder
                    val files = context.assets.list(ASSETS_BACKIMGS_PATH) ?: emptyArray()
                    
                    // Filter to only include image files
                    val imageExtensions = listOf("jpg", "jpeg", "png", "webp")
                    // Keeps names whose text after the last dot, lowercased, is a known extension.
                    // For example, Sky.JPG passes as jpg, while a name with no dot gives an empty
                    // extension and is dropped.
                    assetsImageList.addAll(files.filter { fileName ->
                        val extension = fileName.substringAfterLast('.', "").lowercase()
                        imageExtensions.contains(extension)
                    }.toList())
                }.onFailure { e ->
                    LogUtil.e("BackgroundImagePicker", "Failed to load images from assets", e)
                    e.printStackTrace()
                }
            }
            
            // Clearing first leaves the shared list holding exactly the names just loaded.
            imageFileNames.clear()
            imageFileNames.addAll(assetsImageList)
            LogUtil.d("BackgroundImagePicker", "Loaded ${imageFileNames.size} images from assets")
            
            // Update the UI
            binding.imageGrid.adapter?.notifyDataSetChanged()
        }
    }
    
    private fun setupButtons() {
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        
        binding.btnApply.setOnClickListener {
            onImageSelected(selectedImagePath)
            dismiss()
        }
    }
    
    private fun setupRecyclerView() {
        binding.imageGrid.layoutManager = GridLayoutManager(binding.imageGrid.context, 3)
        // Receives the shared list and the initial path. Here a tap only updates the dialog's
        // selectedImagePath, because the check mark is tracked inside the adapter.
        binding.imageGrid.adapter = ImageAdapter(imageFileNames, currentImagePath) { imagePath ->
            selectedImagePath = imagePath
        }
    }
    
    private inner class ImageAdapter(
        private val imageNames: List<String>,
        private var selectedImagePath: String?,
        private val onImageClick: (String) -> Unit
    ) : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {
        
        // Extract just the filename from the selectedImagePath for comparison
        var selectedImageName: String = selectedImagePath?.takeIf { it.length > 0 }?.substringAfterLast("/") ?: ""
        
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both views must exist in item_background_image; a missing id makes the non-null
             * assertion throw when the holder is created.
             */
            private val imagePreview: ImageView = view.findViewById(R.id.image_preview)!!
            private val checkIcon: ImageView = view.findViewById(R.id.check_icon)!!
            
            fun bind(imageName: String, isSelected: Boolean) {
                // Load image using Glide with error handling
                try {
                    // Construct the full asset path for Glide
                    val fullImagePath = ASSET_FILE_PREFIX + ASSETS_BACKIMGS_PATH + "/" + imageName
                    
                    // Glide loads in the background. The catch covers only errors thrown while
                    // building the request, and a failed load shows the transparent error drawable
                    // instead.
                    Glide.with(context)
                        .load(fullImagePath.toGlideImageSource())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .placeholder(android.R.color.darker_gray)
                        .error(android.R.color.transparent)
                        .into(imagePreview)
                } catch (e: Exception) {
                    LogUtil.e("ImageAdapter", "Failed to load image: $imageName", e)
                    e.printStackTrace()
                    // Set a transparent background on error
                    imagePreview.setImageResource(android.R.color.transparent)
                }
                
                // Show/hide check mark based on selection
                checkIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
                
                // Set click listener
                itemView.setOnClickListener {
                    // Update selection
                    val oldSelectedImageName = selectedImageName
                    // The old name is saved before it is overwritten so that its cell can be
                    // redrawn without the check mark.
                    selectedImageName = imageName
                    
                    // Update UI for old selection
                    val oldPosition = imageNames.indexOf(oldSelectedImageName)
                    // Skipped when there was no prior selection or it is not in the list, since
                    // indexOf then returns -1.
                    if (oldPosition >= 0) {
                        notifyItemChanged(oldPosition)
                    }
                    
                    // Update UI for new selection
                    notifyItemChanged(adapterPosition)
                    
                    // Get the full asset path before notifying
                    val fullAssetPath = ASSET_FILE_PREFIX + ASSETS_BACKIMGS_PATH + "/" + imageName
                    // Notify listener with the full asset path
                    onImageClick(fullAssetPath)
                }
            }
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_background_image, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val imageName = imageNames[position]
            // A cell is marked when its name equals selectedImageName; only file names are
            // compared, never folders.
            holder.bind(imageName, imageName == selectedImageName)
        }
        
        override fun getItemCount() = imageNames.size
    }
}
