package com.dalvero.myedit.filebrowser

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogFileExplorerBinding
import com.dalvero.myedit.filebrowser.fileutil.FileExtension
import com.dalvero.myedit.preference.Pref
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog that lists one directory at a time, folders first, and passes the chosen file's absolute
 * path and the selected encoding to onFileSelected.
 */
open class FileOpenDialog(context: Context, private val onFileSelected: (String, String) -> Unit) : Dialog(context) {

    protected val binding = DialogFileExplorerBinding.inflate(LayoutInflater.from(context))
    protected var currentPath: File
    protected val adapter: FileAdapter
    /**
     * Runs on the main thread, so code after withContext(IO) may touch views. Only loadJob is ever
     * cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var loadJob: Job? = null //для контроля завершения текущей загрузки списка файлов
    protected var selectedEncoding = "auto" // Default encoding

    init {
        setContentView(binding.root)

        val lastFolder = Pref.lastOpenedFolderPath
        // Falls back to the external storage root when the saved folder is empty, missing or not a
        // directory.
        currentPath = if (lastFolder.isNotEmpty() && File(lastFolder).exists() && File(lastFolder).isDirectory) {
            File(lastFolder)
        } else {
            Environment.getExternalStorageDirectory()
        }

        adapter = FileAdapter { file ->
            if (file.isDirectory) {
                navigateToDirectory(file)
            } else {
                onFileClick(file)
            }
        }

        setupViews() // Configure views and adapter
        setupEncodingSpinner()
        loadDirectory(currentPath) //устанавливаем начальную директорию и загружаем список для нее
        // Set a fixed height (e.g., 80% of the screen height)
        val screenHeight = context.resources.displayMetrics.heightPixels
        // For example, a 2400 px tall screen gives a 1920 px dialog.
        val dialogHeight = (screenHeight * 0.8).toInt() // 80% of the screen height
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight) //ширина на весь экран, высота - 80% экрана
    }

    private fun setupViews() {
        binding.recyclerView.apply { // Use apply to configure RecyclerView
            layoutManager = LinearLayoutManager(context)
            adapter = this@FileOpenDialog.adapter
        }

        binding.btnClose.setOnClickListener {  // Handle close button click
            this.dismiss()
        }
    }

    override fun dismiss() {
        loadJob?.cancel() //отменяем загрузку списка файлов, если диалог закрыт
        super.dismiss()
    }

    // Загрузка списка файлов в фоновом потоке
    private fun loadDirectory(directory: File) { //загружает список файлов и папок в directory
        //если loadJob не null и еще не закончила работу (например, загрузка больших директорий), она будет отменена.
        //Это гарантирует, что в любой момент времени выполняется только одна операция загрузки списка файлов для данного FileOpenDialog
        loadJob?.cancel()
        // Set before the background listing starts, so the path shows while the list loads.
        binding.tvCurrentPath.text = directory.absolutePath //эта операция должна быть в главном потоке
        binding.progressBar.visibility = View.VISIBLE //показываем progressBar
        binding.recyclerView.visibility = View.GONE

        loadJob = scope.launch {

            try {
                // Шаг 2: Выполняем загрузку списка файлов в фоновом потоке
                val files = withContext(Dispatchers.IO) {
                    // listFiles returns null for an unreadable path or a non-directory, which
                    // gives an empty list. false sorts before true, so folders come first. Names
                    // are then compared in lower case, so "b.txt" and "A.txt" list as A.txt,
                    // b.txt.
                    directory.listFiles()?.sortedWith(
                        compareBy<File> { !it.isDirectory }  // функция, которая возвращает true для файлов (не папок),
                            // что означает: сначала идут папки, потом — файлы.
                            .thenBy { it.name.lowercase(Locale.ROOT) }    // сортировка по имени, чтобы все было в алфавитном порядке
                    ) ?: emptyList()
                }

                // Шаг 3: В главном потоке показываем результат
                if (isActive) {
                    binding.progressBar.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                    adapter.submitList(files) // notifyDataSetChanged вызовется тут
                }

            } catch (e: Exception) {
                if (!isActive) throw e
                e.printStackTrace()
                binding.progressBar.visibility = View.GONE
                binding.recyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun navigateToDirectory(path: File) {
        // An unreadable directory is ignored and the current listing stays.
        if (!path.canRead()) return

        // Отменяем предыдущую загрузку, если она ещё идет
        loadJob?.cancel()

        // Новая загрузка
        currentPath = path
        loadDirectory(path)
    }

    class FileAdapter(private val onItemClick: (File) -> Unit) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

        private var items: List<File> = emptyList()

        fun submitList(files: List<File>) {
            items = files
            notifyDataSetChanged()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            private val icon: ImageView = itemView.findViewById(R.id.icon)!!
            private val name: TextView = itemView.findViewById(R.id.name)!!

            fun bind(file: File) {
                name.text = file.name

                icon.setImageResource(
                    when {
                        file.isDirectory -> R.drawable.ic_folder
                        file.isTextFile() -> R.drawable.ic_description_file
                        file.isImageFile() -> R.drawable.ic_image
                        file.isVideoFile() -> R.drawable.ic_video
                        file.isFontFile() -> R.drawable.ic_font
                        else -> R.drawable.ic_file
                    }
                )

                // Set on every bind, so a recycled row reports the file it currently shows.
                itemView.setOnClickListener { onItemClick(file) }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_file_explorer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }



    /**
     * Returns false at the filesystem root or when the parent can't be read. This lets
     * onBackPressed close the dialog.
     */
    fun goBack(): Boolean {
        val parent = currentPath.parentFile
        return if (parent != null && parent.canRead()) {
            navigateToDirectory(parent)
            true
        } else {
            false
        }
    }

    protected open fun isSelectableFile(file: File): Boolean {
        // Все, что не часть этих категорий — можно выбрать
        return !file.isVideoFile() && !file.isImageFile() && !file.isArchiveFile()
    }

    override fun onBackPressed() {
        if (!goBack()) {
            super.onBackPressed()
        }
    }

    protected open fun onFileClick(file: File) {
        // This repeats the test from isSelectableFile instead of calling it, so overriding
        // isSelectableFile alone does not change which clicks are accepted. Clicks on video, image
        // or archive files do nothing and leave the dialog open.
        if (!file.isVideoFile() && !file.isImageFile() && !file.isArchiveFile()) {
            // The next dialog opens in this folder.
            file.parentFile?.let { Pref.lastOpenedFolderPath = it.absolutePath }
            onFileSelected(file.absolutePath, selectedEncoding)
            dismiss()
        }
    }

    open fun setupEncodingSpinner() {
        // Setup Encoding Spinner
        val encodingCaptions = context.resources.getStringArray(R.array.encoding_captions)
        val encodingValues = context.resources.getStringArray(R.array.encoding_values)
        val encodingAdapter =
            ArrayAdapter(
                context,
                android.R.layout.simple_spinner_item,
                encodingCaptions
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        binding.spinnerEncoding.adapter = encodingAdapter // Assign adapter to View Binding

        // Set default selection from Preferences
        val defaultEncoding = Pref.defaultFileEncoding
        // A saved default that is not in encoding_values selects the first entry. selectedEncoding
        // still starts with the saved string.
        val defaultEncodingIndex = encodingValues.indexOf(defaultEncoding)
        binding.spinnerEncoding.setSelection(if (defaultEncodingIndex >= 0) defaultEncodingIndex else 0)
        selectedEncoding = defaultEncoding // Set initial selectedEncoding

        binding.spinnerEncoding.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) { // Handle spinner selection
                // position comes from the captions adapter, so encoding_values must match
                // encoding_captions index for index.
                selectedEncoding = encodingValues[position] // Set selectedEncoding
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }
}


fun File.isImageFile(): Boolean = FileExtension.isImageExtension(extension)
fun File.isVideoFile(): Boolean = FileExtension.isVideoExtension(extension)
fun File.isArchiveFile(): Boolean = FileExtension.isArchiveExtension(extension)
/**
 * Only the .ttf extension counts as a font, in any letter case.
 */
fun File.isFontFile(): Boolean = extension.equals("ttf", ignoreCase = true)
fun File.isTextFile(): Boolean = FileExtension.isTextExtension(extension)
