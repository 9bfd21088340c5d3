/*
 * Narrows the file-open dialog to archive and font files and hides the encoding picker. Clicking a
 * matching file stores its parent folder in Pref.lastOpenedFolderPath, reports its absolute path
 * with an empty encoding, then closes.
 */
package com.dalvero.myedit.filebrowser

import android.content.Context
import android.view.View
import com.dalvero.myedit.preference.Pref
import java.io.File

class FontFileOpenDialog(
    context: Context,
    private val onFileSelected: (filePath: String, encoding: String) -> Unit,
) : FileOpenDialog(context, onFileSelected) {

    override fun setupEncodingSpinner() {
        super.setupEncodingSpinner()
        binding.encodingSelectLayout.visibility = View.GONE
    }

    override fun isSelectableFile(file: File): Boolean {
        return file.isArchiveFile() || file.isFontFile()
    }

    override fun onFileClick(file: File) {
        // Other entries are ignored here, so clicking them does nothing.
        if (!file.isArchiveFile() && !file.isFontFile()) {
            return
        }

        // 保存最后打开的文件夹路径
        file.parentFile?.absolutePath?.let { path ->
            Pref.lastOpenedFolderPath = path
        }

        onFileSelected(file.absolutePath, "")

        dismiss()
    }
}
