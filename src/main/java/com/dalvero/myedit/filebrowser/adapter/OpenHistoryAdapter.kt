/*
 * Shows file-open history entries with file name, full path and open time, backed by the caller's
 * mutable list. Tapping a row calls onItemClick, and the delete button passes the entry and its
 * bound position to onDeleteClick. removeItem drops a position from that same list and notifies
 * the view.
 */
package com.dalvero.myedit.filebrowser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.db.history.FileOpenHistory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OpenHistoryAdapter(
    private val histories: MutableList<FileOpenHistory>,
    private val onItemClick: (FileOpenHistory) -> Unit,
    private val onDeleteClick: (FileOpenHistory, Int) -> Unit
) : RecyclerView.Adapter<OpenHistoryAdapter.ViewHolder>() {

    /**
     * Gives minute precision in the device's default locale; openTime is passed to Date as
     * milliseconds since the epoch.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    fun removeItem(position: Int) {
        // Out-of-range positions are ignored, so an index outside the list changes nothing.
        if (position >= 0 && position < histories.size) {
            histories.removeAt(position)
            // Only the removed row is notified, so later rows are not rebound here.
            notifyItemRemoved(position)
        }
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemContent: LinearLayout = view.findViewById(R.id.ll_item_content)!!
        val fileName: TextView = view.findViewById(R.id.tv_file_name)!!
        val filePath: TextView = view.findViewById(R.id.tv_file_path)!!
        val openTime: TextView = view.findViewById(R.id.tv_open_time)!!
        val deleteButton: ImageButton = view.findViewById(R.id.btn_delete)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_open_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getOrNull leaves the row untouched if the position is past the end of the list.
        histories.getOrNull(position)?.let { history ->
            val file = File(history.filePath)
            // The name is taken from the last path segment; the file on disk is not read.
            holder.fileName.text = file.name
            holder.filePath.text = history.filePath
            holder.openTime.text = dateFormat.format(Date(history.openTime))

            holder.itemContent.setOnClickListener { onItemClick(history) }
            // The position is captured at bind time, not read at click time.
            holder.deleteButton.setOnClickListener { onDeleteClick(history, position) }
        }
    }

    override fun getItemCount(): Int = histories.size
}
