/*
 * Shows a rounded start dialog with a recent-history list and buttons that open a file or the
 * gallery. The static show() sets the title and three callbacks and then shows the dialog.
 * onCreate then inflates the layout, finds the views, wires the clicks and starts a background
 * history load. Loaded entries fill a list that the adapter shares. A pick or button click runs
 * the matching callback and then dismisses the dialog, after which onDismiss clears the list.
 */
package org.test.flashtest.viewer.comic.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.async.RxAsyncTask
import app.dialog.DialogHelper2
import app.comichistory.ComicDao
import app.comichistory.ComicEntry
import java.util.Vector

/**
 * Comic viewer start dialog
 * Shows recent file history and provides file open callback
 */
class ComicStartDialog(private val activity: Activity) : RoundCornerDialog(activity), DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {

    companion object {
        /**
         * The left-icon feature is requested before show(), because window features must be
         * requested before onCreate sets the content view, and onCreate is also where the icon is
         * applied.
         */
        fun show(
            activity: Activity,
            title: String,
            onFileOpen: () -> Unit,
            onGalleryOpen: () -> Unit,
            onHistorySelect: (String) -> Unit
        ): ComicStartDialog {
            val dlg = ComicStartDialog(activity)
            dlg.window?.requestFeature(Window.FEATURE_LEFT_ICON)
            dlg.setTitle(title)
            dlg.onFileOpen = onFileOpen
            dlg.onGalleryOpen = onGalleryOpen
            dlg.onHistorySelect = onHistorySelect
            dlg.show()
            return dlg
        }
    }

    /**
     * These lateinit fields are assigned in initViews during onCreate, and reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var historyList: ListView
    private lateinit var btnOpenFile: Button
    private lateinit var btnOpenGallery: Button
    private lateinit var historyAdapter: HistoryAdapter
    private lateinit var dao: ComicDao
    /**
     * The same list instance backs HistoryAdapter, so changes to it appear after
     * notifyDataSetChanged.
     */
    private val history: MutableList<ComicEntry> = mutableListOf()
    private var onFileOpen: (() -> Unit)? = null
    private var onGalleryOpen: (() -> Unit)? = null
    private var onHistorySelect: ((String) -> Unit)? = null
    /**
     * This is read once at construction, and onCreate later picks the icon from it.
     */
    private val lightTheme: Boolean = ThemeUtil.isUsingLightTheme(activity)

    init {
        setOnCancelListener(this)
        setOnDismissListener(this)
    }

    private fun initViews() {
        historyList = findViewById<ListView>(R.id.historyList)!!
        historyList.emptyView = findViewById(R.id.emptyView)

        historyAdapter = HistoryAdapter(activity, history)
        historyList.adapter = historyAdapter

        btnOpenFile = findViewById<Button>(R.id.btnOpenFile)!!
        btnOpenGallery = findViewById<Button>(R.id.btnOpenGallery)!!
    }

    private fun loadHistory() {
        dao = ComicDao(ImageViewerApp.comicHistoryDb)
        RxAsyncTask({
            queryRecentHistory()
        }, object : RxAsyncTask.OnResultListener<Vector<ComicEntry>> {
            override fun onResult(data: Vector<ComicEntry>?) {
                // Only a non-null, non-empty result replaces the list; otherwise the current
                // contents stay and the empty view remains visible.
                if (data != null && !data.isEmpty()) {
                    history.clear()
                    history.addAll(data)
                    historyAdapter.notifyDataSetChanged()
                }
            }

            override fun onError(ex: Throwable?) {
                if (ex != null) {
                    LogUtil.e(ex)
                }
            }
        }).execute()
    }

    @Throws(Exception::class)
    private fun queryRecentHistory(): Vector<ComicEntry> {
        return dao.queryRange(0, 5)
    }

    private fun bindListeners() {
        historyList.setOnItemClickListener { p: AdapterView<*>?, v: View?, pos: Int, id: Long ->
            onHistoryItemClick(p, v, pos, id)
        }
        btnOpenFile.setOnClickListener(this)
        btnOpenGallery.setOnClickListener(this)
    }

    private fun onHistoryItemClick(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // Positions outside the list are ignored and the dialog stays open, including clicks that
        // arrive after the list has been cleared.
        if (pos in 0..<history.size) {
            val entry = history[pos]
            if (onHistorySelect != null) {
                onHistorySelect?.invoke(entry.path)
            }
            // Dismissing after the callback means the entry's path is read before onDismiss clears
            // history.
            dismiss()
        }
    }

    override fun onClick(v: View?) {
        // A null view or any other id does nothing and leaves the dialog open.
        when (v?.id) {
            R.id.btnOpenFile -> {
                onFileOpen?.invoke()
                dismiss()
            }
            R.id.btnOpenGallery -> {
                onGalleryOpen?.invoke()
                dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comicviewer_start_dialog)

        val imgId = if (lightTheme) DialogHelper2.getInfoIcon(2) else DialogHelper2.getInfoIcon(0)
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, imgId)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Order matters here: the views and adapter must exist before listeners are bound and
        // before a load result calls notifyDataSetChanged.
        initViews()
        bindListeners()
        loadHistory()
    }

    override fun onDismiss(di: DialogInterface?) {
        // Runs on every dismissal, cancel included, and empties the list shared with the adapter.
        history.clear()
    }

    /**
     * A cancel also dismisses the dialog, so its cleanup happens in onDismiss.
     */
    override fun onCancel(di: DialogInterface?) {
    }

    // NOTE: Adapter is not a static class, it holds reference to outer dialog
    @Suppress("SpellCheckingInspection")
    private inner class HistoryAdapter(context: Context, private val items: MutableList<ComicEntry>) : ArrayAdapter<ComicEntry?>(context, R.layout.comic_start_list_row, items) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // Rows are recycled, and a new row is inflated only when no convertView is supplied.
            if (view == null) {
                view = inflater.inflate(R.layout.comic_start_list_row, parent, false)
            }

            val entry = getItem(position)
            if (entry != null) {
                val tvName = view.findViewById<TextView>(R.id.historyFileName)!!
                val tvPath = view.findViewById<TextView>(R.id.historyFilePath)!!

                val path = entry.path!!
                // The name is the text after the last slash, or the whole path when there is none:
                // "/sdcard/comics/vol1.zip" gives "vol1.zip".
                val fileName = path.substringAfterLast("/", path)

                tvName.text = fileName
                tvPath.text = path
                // Selecting the path view lets it scroll as a marquee if its layout uses marquee
                // ellipsizing.
                tvPath.isSelected = true
            }

            return view!!
        }
    }
}
