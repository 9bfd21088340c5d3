package org.test.flashtest.sdcardstatus.ui

import android.content.Context
import android.graphics.Color
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.filelist.FileEntry
import org.dalvero.zipperplus7v2.R

/**
 * The rows of the SD card usage list: icon, name, size, the share of the used space (a bar out of
 * totalSize) and, for a scanned folder, its file and folder counts. In selection mode each row but
 * ".." has a check box; an entry is selected while it is locked.
 */
class FileItemAdapter(
    context: Context,
    private val layoutId: Int,
    private val items: MutableList<FileEntry>,
    private val lightTheme: Boolean,
    private var listener: SelectionListener?
) : ArrayAdapter<FileEntry>(context, layoutId, items) {

    fun interface SelectionListener {
        fun onSelectionChanged(changed: FileEntry)
    }

    /** Bytes used on the storage; -1 while unknown, then no bar is drawn. */
    var totalSize: Long = -1

    private var selectionMode = false
    private var refreshPending = false
    private var cancelled = false

    /** The entries shown, without "..". */
    fun countFiles(): Int = items.count { !it.checked }

    fun getSelectedCount(): Int = items.count { it.locked && !it.checked }

    fun clearSelection() {
        items.forEach { it.locked = false }
        notifyDataSetChanged()
    }

    fun setSelectionMode(on: Boolean) {
        selectionMode = on
    }

    /** Makes the next pass over the rows bind every row again, even one that shows the same entry. */
    fun setRefreshPending(pending: Boolean) {
        refreshPending = pending
    }

    /** The screen is going: no more rows are bound and no more selection changes are reported. */
    fun cancelLoading() {
        cancelled = true
        listener = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val entry = items[position]
        val bound = view.tag === entry && !refreshPending
        if (position == items.size - 1) refreshPending = false
        if (cancelled || bound) return view
        view.tag = entry

        val icon = view.findViewById<ImageView>(R.id.sdItemIcon)
        val name = view.findViewById<TextView>(R.id.sdItemName)
        val size = view.findViewById<TextView>(R.id.sdItemSize)
        val info = view.findViewById<TextView>(R.id.sdItemInfo)
        val bar = view.findViewById<ProgressBar>(R.id.sdItemBar)
        val check = view.findViewById<CheckBox>(R.id.sdItemCheck)

        name.text = entry.name
        name.setTextColor(if (lightTheme) Color.BLACK else Color.WHITE)
        icon.setImageResource(if (entry.directory || entry.checked) R.drawable.ic_folder else R.drawable.file_48)
        if (entry.checked) {
            // ".." row
            size.text = ""
            info.text = ""
            bar.visibility = View.INVISIBLE
            check.visibility = View.GONE
            return view
        }
        size.text = if (entry.size >= 0) Formatter.formatFileSize(context, entry.size) else ""
        info.text = when {
            entry.marked -> context.getString(R.string.sdcard_status_mounted_folder)
            entry.directory && entry.size >= 0 -> context.getString(R.string.sdcard_status_counts, entry.rank, entry.index)
            else -> ""
        }
        if (totalSize > 0 && entry.size >= 0) {
            bar.visibility = View.VISIBLE
            bar.max = 1000
            bar.progress = (entry.size * 1000 / totalSize).toInt()
        } else {
            bar.visibility = View.INVISIBLE
        }
        check.visibility = if (selectionMode) View.VISIBLE else View.GONE
        check.setOnCheckedChangeListener(null)
        check.isChecked = entry.locked
        check.setOnCheckedChangeListener { _, isChecked ->
            entry.locked = isChecked
            listener?.onSelectionChanged(entry)
        }
        return view
    }
}
