/*
 * Offers the text viewer's starting choices in a dialog: open a file, open the gallery, or reopen
 * a recently used file from a history table. The companion show() requests the left-icon window
 * feature, sets the title and callbacks, and shows the dialog. Showing runs onCreate, which lays
 * out the views, wires the listeners and starts an asynchronous history load. Loaded entries go
 * into historyItems, the same list the adapter displays, so a refresh needs only
 * notifyDataSetChanged. Every choice calls its callback and then dismisses, and each dismissal
 * clears the list.
 */
package org.test.flashtest.viewer.text.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.store.History
import app.store.HistoryDao
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.async.RxAsyncTask
import app.dialog.DialogHelper2
import listener.HistorySelectListener
import java.util.Vector

class TvStartDialog(
        private val activity: Activity
) : RoundCornerDialog(activity), DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Shared by reference with historyAdapter, so changes here appear in the list after
     * notifyDataSetChanged.
     */
    private val historyItems: MutableList<History> = mutableListOf()
    private var historySelectCallback: HistorySelectListener? = null
    private var fileOpenCallback: (() -> Unit)? = null
    private var galleryOpenCallback: (() -> Unit)? = null

    private lateinit var historyList: ListView
    private lateinit var historyAdapter: HistoryAdapter
    private lateinit var openFileButton: Button
    private lateinit var openFileIcon: ImageView
    private lateinit var openGalleryButton: Button
    private lateinit var openGalleryIcon: ImageView
    /**
     * Read at construction; it picks both the gray button icons and the title icon argument.
     */
    private val lightTheme: Boolean = ThemeUtil.isUsingLightTheme(activity)
    private lateinit var dao: HistoryDao

    init {
        setOnCancelListener(this)
        setOnDismissListener(this)
    }

    private fun initViews() {
        historyList = findViewById<ListView>(R.id.historyList)!!
        // The empty view stays visible until a non-empty history load arrives.
        historyList.emptyView = findViewById(R.id.emptyView)
        historyAdapter = HistoryAdapter(activity, historyItems)
        historyList.adapter = historyAdapter

        openFileButton = findViewById<Button>(R.id.btnOpenFile)!!
        openFileIcon = findViewById<ImageView>(R.id.ivOpenFile)!!
        openGalleryButton = findViewById<Button>(R.id.btnOpenGallery)!!
        openGalleryIcon = findViewById<ImageView>(R.id.ivOpenGallery)!!

        var iconRes = R.drawable.cp_ic_content_picture
        var iconRes2 = R.drawable.cp_ic_content_file
        // Light themes use the gray icon variants.
        if (lightTheme) {
            iconRes = R.drawable.cp_ic_content_picture_gray
            iconRes2 = R.drawable.cp_ic_content_file_gray
        }
        openFileIcon.setImageResource(iconRes2)
        openGalleryIcon.setImageResource(iconRes)
    }

    /**
     * Opens HistoryDao on the app's text viewer database and runs getHistoryPage(0, 5) through
     * RxAsyncTask. A null or empty result leaves historyItems untouched, and errors are only
     * logged, so the two buttons still work.
     */
    private fun loadHistory() {
        dao = HistoryDao(ImageViewerApp.textViewerDb)
        val task =
                RxAsyncTask({ dao.getHistoryPage(0, 5) }, object : RxAsyncTask.OnResultListener<Vector<History>> {
                    override fun onResult(result: Vector<History>?) {
                        if (result != null && !result.isEmpty()) {
                            historyItems.clear()
                            historyItems.addAll(result)
                            historyAdapter.notifyDataSetChanged()
                        }
                    }

                    override fun onError(error: Throwable?) {
                        if (error != null) {
                            LogUtil.e(error)
                        }
                    }
                })
        task.execute()
    }

    private fun bindListeners() {
        historyList.setOnItemClickListener { _, _, position, _ ->
            if (position >= 0 && position < historyItems.size) {
                val selectedHistory = historyItems[position]
                // Passes the stored file path to the listener, then closes the dialog.
                historySelectCallback?.invoke(selectedHistory.filePath)
                dismiss()
            }
        }

        openFileButton.setOnClickListener(this)
        openGalleryButton.setOnClickListener(this)
    }

    /**
     * Dispatches on view id: each button fires its optional callback before dismissing, and other
     * ids are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnOpenFile -> {
                fileOpenCallback?.invoke()
                dismiss()
            }
            R.id.btnOpenGallery -> {
                galleryOpenCallback?.invoke()
                dismiss()
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comicviewer_start_dialog)

        // The icon argument depends on lightTheme; setting this drawable relies on
        // FEATURE_LEFT_ICON having been requested in show().
        val infoIcon = DialogHelper2.getInfoIcon(if (lightTheme) 2 else 0)
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon)
        // Makes the dialog full width, with its height sized to its content.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        // Views must exist before listeners are bound and before loadHistory can notify the
        // adapter.
        initViews()
        bindListeners()
        loadHistory()
    }

    override fun onCancel(dialog: DialogInterface?) {
        // no-op
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Empties the shared list on every dismissal, whichever action caused it.
        historyItems.clear()
    }

    private inner class HistoryAdapter(
            context: Context,
            private val items: List<History>
    ) : ArrayAdapter<History>(context, R.layout.comic_start_list_row, items) {

        private val inflater = LayoutInflater.from(context)

        /**
         * Reuses convertView when given. The file name is the text after the last slash, e.g.
         * /sdcard/notes/a.txt shows a.txt, and a path without a slash is shown whole; a null
         * filePath throws.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: inflater.inflate(R.layout.comic_start_list_row, parent, false)
            val item = getItem(position)
            item?.let {
                val fileNameText: TextView = row.findViewById<TextView>(R.id.historyFileName)!!
                val filePathText: TextView = row.findViewById<TextView>(R.id.historyFilePath)!!

                val path = it.filePath!!
                val fileName = path.substringAfterLast("/", path)
                fileNameText.text = fileName
                filePathText.text = path
                filePathText.isSelected = true
            }
            return row
        }
    }

    companion object {
        /**
         * Show the start dialog.
         *
         * @param activity the calling activity
         * @param title dialog title
         * @param onFileOpen callback for opening a file
         * @param onGalleryOpen callback for opening the gallery
         * @param onHistorySelect callback when a history item is selected, receives the file path
         */
        fun show(
                activity: Activity,
                title: String,
                onFileOpen: () -> Unit,
                onGalleryOpen: () -> Unit,
                onHistorySelect: HistorySelectListener
        ): TvStartDialog {
            val dialog = TvStartDialog(activity)
            // Requested before show(), since window features must be set before onCreate adds the
            // content view.
            dialog.window?.requestFeature(Window.FEATURE_LEFT_ICON)
            dialog.setTitle(title)
            dialog.fileOpenCallback = onFileOpen
            dialog.galleryOpenCallback = onGalleryOpen
            dialog.historySelectCallback = onHistorySelect
            dialog.apply { show() }
            return dialog
        }
    }
}
