/*
 * A modal dialog that lets the user pick a destination folder, enter a file name and extension and
 * choose a text encoding, then reports the result through onFileSave. loadDirectory lists only
 * subdirectories of a folder on the IO dispatcher and hands them to the inner FileAdapter on the
 * main thread. Taps on a row, the home button and back presses all go through navigateToDirectory,
 * which restarts that listing. currentPath is the shared state: it drives the listing and the path
 * that saveFile builds, and it is written to Pref.lastOpenedFolderPath only when a save completes.
 * The encoding spinner keeps selectedEncoding in step with the user's choice.
 */
package com.dalvero.myedit.filebrowser

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.kotlin.setOnSafeClickListener
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogFileSaveAsBinding
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.preference.Pref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * onFileSave receives the absolute target path, or null when the user backs out, together with the
 * encoding value selected at that moment.
 */
class FileSaveAsDialog(
    context: Context,
    currentFileName: String = "",
    private val initialEncoding: String,
    private val onFileSave: (String?, String) -> Unit  // null означает отмену
) : Dialog(context) {

    /**
     * Holds the directory listing that is currently running. It is cancelled before each new load
     * and on dismiss, so a slow listing of an earlier folder cannot replace the list of a newer
     * one.
     */
    private var loadJob: Job? = null
    /**
     * setupEncodingSpinner replaces this with the first spinner value when initialEncoding is not
     * among the spinner's values.
     */
    private var selectedEncoding: String = initialEncoding
    /**
     * Work launched here resumes on the main thread, so it can update views directly after each
     * withContext(Dispatchers.IO) block.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private val binding: DialogFileSaveAsBinding
    /**
     * Opens in the folder where the last save completed, but only if that path is non-empty and
     * still an existing directory. Otherwise it opens at the external storage root.
     */
    private var currentPath: File = if (Pref.lastOpenedFolderPath.length>0 && File(Pref.lastOpenedFolderPath).run {exists() && isDirectory})
        File(Pref.lastOpenedFolderPath) else Environment.getExternalStorageDirectory()
    /**
     * Only directories are ever submitted to the adapter, so this check is a guard. A click on
     * anything else does nothing.
     */
    private val adapter = FileAdapter { file ->
        if (file.isDirectory) {
            navigateToDirectory(file)
        }
    }

    /**
     * binding must be inflated and set before setupViews, setupEncodingSpinner and loadDirectory,
     * because all three touch its views.
     */
    init {
        binding = DialogFileSaveAsBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)


        setupViews()
        setupEncodingSpinner()
        loadDirectory(currentPath)

        // Установка имени файла по умолчанию и расширения
        if (currentFileName.isNotEmpty()) {
            // The name is split at the last dot. "notes.backup.txt" gives "notes.backup" and
            // "txt". "README" gives "README" with an empty extension, so the extension field keeps
            // its layout default.
            val nameWithoutExtension = currentFileName.substringBeforeLast(".", currentFileName)
            val extension = currentFileName.substringAfterLast(".", "")
            binding.etFileName.setText(nameWithoutExtension)
            if (extension.isNotEmpty()) {
                binding.etFileExtension.setText(extension)
            }
        }

        // Устанавливаем высоту диалога — 80% экрана
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (context.resources.displayMetrics.heightPixels * 0.8).toInt()
        )
    }

    /**
     * The path label and progress bar update immediately, while the list stays hidden until the
     * listing finishes or fails.
     */
    private fun loadDirectory(directory: File) {
        loadJob?.cancel()
        binding.tvCurrentPath.text = directory.absolutePath
        binding.progressBar.visibility = View.VISIBLE
        binding.recyclerView.visibility = View.GONE

        loadJob = scope.launch {
            try {
                val files = withContext(Dispatchers.IO) {
                    // listFiles returns null when the folder cannot be listed, and that becomes an
                    // empty list. Lowercasing makes the order case-insensitive, so the result is
                    // "alpha", "Beta", "gamma".
                    val filteredFiles = directory.listFiles()
                        ?.filter { it.isDirectory }
                        ?.sortedBy { it.name.lowercase() }
                        ?: emptyList()
                    filteredFiles
                }

                // If the job was cancelled while the IO block was running, this skips the view
                // updates so the newer load owns the list.
                if (isActive) {
                    binding.progressBar.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                    adapter.submitList(files)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled job ends quietly. Any other error only
                // restores the list view, which keeps the previous folder's items in the adapter.
                if (e is CancellationException) throw e
                e.printStackTrace()
                binding.progressBar.visibility = View.GONE
                binding.recyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun navigateToDirectory(directory: File) {
        // The check runs before currentPath changes, so an unreadable folder leaves the dialog
        // where it was.
        if (!directory.canRead()) {
            Toast.makeText(context, R.string.error_cannot_read_directory, Toast.LENGTH_SHORT).show()
            return
        }

        loadJob?.cancel()
        currentPath = directory
        loadDirectory(currentPath)
    }

    private fun saveFile() {
        // The name and extension are trimmed before validation, so a name of only spaces counts as
        // empty.
        val fileName = binding.etFileName.text.toString().trim()
        val fileExtension = binding.etFileExtension.text.toString().trim()

        // Валидация имени файла
        if (fileName.isEmpty()) {
            Toast.makeText(context, R.string.error_file_name_empty, Toast.LENGTH_SHORT).show()
            return
        }

        // Проверка на недопустимые символы в имени файла
        val invalidChars = "[/\\\\:*?\"<>|]".toRegex()
        // Both parts are rejected if they contain / \ : * ? " < > |. For example, "a:b" fails. The
        // extension may be empty.
        if (invalidChars.containsMatchIn(fileName) || invalidChars.containsMatchIn(fileExtension)) {
            Toast.makeText(context, R.string.error_invalid_file_name, Toast.LENGTH_SHORT).show()
            return
        }

        // Формирование полного имени файла
        val fullFileName = if (fileExtension.isEmpty()) {
            // An empty extension gives a name with no trailing dot. With an extension, "report"
            // and "txt" become "report.txt".
            fileName
        } else {
            "$fileName.$fileExtension"
        }

        // Формирование полного пути
        val fullPath = File(currentPath, fullFileName).absolutePath

        // Выносим проверку существования файла из главного потока
        scope.launch {
            // The existence check runs on the IO dispatcher, and the dialogs below are built back
            // on the main thread.
            val fileExists = withContext(Dispatchers.IO) {
                File(fullPath).exists()
            }

            // On an existing file, Overwrite saves the folder and reports the path. Cancel, or
            // dismissing the prompt, reports null and closes this dialog too instead of returning
            // to it.
            if (fileExists) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_file_exists_title)
                    .setMessage(context.getBoldString(R.string.dialog_file_exists_message, fullFileName))
                    .setPositiveButton(R.string.dialog_overwrite) { _, _ ->
                        Pref.lastOpenedFolderPath = currentPath.absolutePath
                        onFileSave(fullPath, selectedEncoding)
                        dismiss()
                    }
                    .setNegativeButton(R.string.dialog_cancel) { _, _ ->
                        onFileSave(null, selectedEncoding)
                        dismiss()
                    }
                    .setOnCancelListener {
                        onFileSave(null, selectedEncoding)
                        dismiss()
                    }
                    .show()
            } else {
                // The folder is remembered only here and in the overwrite branch, that is, only
                // when a path is actually reported.
                Pref.lastOpenedFolderPath = currentPath.absolutePath
                onFileSave(fullPath, selectedEncoding)
                dismiss()
            }
        }
    }


    private fun setupViews() {
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@FileSaveAsDialog.adapter
        }

        binding.btnHome.setOnClickListener {
            // This goes through navigateToDirectory, so the same readability check applies to the
            // storage root.
            navigateToDirectory(Environment.getExternalStorageDirectory())
        }

        binding.btnCancel.setOnClickListener {
            onFileSave(null, selectedEncoding)
            dismiss()
        }

        binding.btnSave.setOnSafeClickListener { saveFile() }
    }

    private fun setupEncodingSpinner() {
        // One entry is dropped from both arrays so captions and values stay aligned by index.
        val captions = (context.resources.getStringArray(R.array.encoding_captions).drop(1))
        val values = (context.resources.getStringArray(R.array.encoding_values).drop(1))

        // Настраиваем адаптер для спиннера
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, captions).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.spinnerEncoding.adapter = adapter

        // Устанавливаем начальное значение
        val selectedIndex = values.indexOf(initialEncoding).coerceAtLeast(0)
        binding.spinnerEncoding.setSelection(selectedIndex)
        selectedEncoding = values[selectedIndex]

        // Обработчик выбора элемента
        binding.spinnerEncoding.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes values directly, which relies on captions and values having
                // been trimmed the same way.
                selectedEncoding = values[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Ничего не делаем, оставляем текущую кодировку
            }
        }
    }

    override fun dismiss() {
        // Stops a pending listing so it does not touch views after the dialog closes.
        loadJob?.cancel()
        super.dismiss()
    }

    /**
     * Returns true after moving to the parent folder. It returns false at the filesystem root or
     * when the parent cannot be read. For example, /storage/emulated/0/Docs moves to
     * /storage/emulated/0.
     */
    fun goBack(): Boolean =
        currentPath.parentFile?.takeIf { it.canRead() }?.let { navigateToDirectory(it); true } ?: false

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back climbs one folder at a time. Only when climbing is impossible does it report null
        // and close the dialog.
        if (!goBack()){
            onFileSave(null, selectedEncoding)
            super.onBackPressed()
        }
    }

    /**
     * A plain list adapter. submitList replaces the whole list and redraws every row.
     */
    private class FileAdapter(
        private val onItemClick: (File) -> Unit
    ) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

        private var items: List<File> = emptyList()

        @SuppressLint("NotifyDataSetChanged")
        fun submitList(files: List<File>) {
            items = files
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_file_explorer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        /**
         * bind sets a new click listener each time, so a recycled row always reports the file it
         * currently shows.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val icon: ImageView = view.findViewById(R.id.icon)!!
            private val name: TextView = view.findViewById(R.id.name)!!

            fun bind(file: File) {
                name.text = file.name

                // Every row gets the folder icon because loadDirectory lists only directories.
                val iconRes = R.drawable.ic_folder
                icon.setImageResource(iconRes)

                itemView.setOnClickListener {
                    onItemClick(file)
                }
            }
        }
    }

}
