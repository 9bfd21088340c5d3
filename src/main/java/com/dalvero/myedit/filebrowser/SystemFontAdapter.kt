/*
 * Lists system fonts in a RecyclerView, and each row shows the name, a preview in that font and a
 * checkbox. selectedPosition is shared by the adapter and its holders. A click moves it, redraws
 * the old and new rows and reports the font through onFontClick.
 */
package com.dalvero.myedit.filebrowser

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.util.FontUtil
import com.dalvero.myedit.util.SystemFont

class SystemFontAdapter(
    private val fonts: List<SystemFont>,
    private val onFontClick: (SystemFont) -> Unit
) : RecyclerView.Adapter<SystemFontAdapter.ViewHolder>() {

    /**
     * -1 means no row is selected.
     */
    internal var selectedPosition = -1

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val fontName: TextView = view.findViewById(R.id.font_name)!!
        private val fontPreview: TextView = view.findViewById(R.id.font_preview)!!
        private val checkbox: CheckBox = view.findViewById(R.id.checkbox_font)!!

        fun bind(font: SystemFont, isSelected: Boolean) {
            fontName.text = font.name
            checkbox.isChecked = isSelected

            // A failure to build the typeface, whether it returns null or throws, falls back to
            // Typeface.DEFAULT so the row still renders.
            try {
                // 使用字体文件路径创建 Typeface
                val typeface = FontUtil.createTypefaceFromPath(font.path)

                if (typeface != null) {
                    fontPreview.typeface = typeface
                } else {
                    // 如果获取字体失败，则使用默认字体
                    fontPreview.typeface = Typeface.DEFAULT
                }

            } catch (e: Exception) {
                // 异常情况下也使用默认字体
                fontPreview.typeface = Typeface.DEFAULT
            }

            // The listener reads adapterPosition at click time, but the font it reports is the one
            // captured at bind.
            itemView.setOnClickListener {
                // Clicking the row that is already selected does nothing, so onFontClick fires
                // only when the selection changes.
                if (selectedPosition != adapterPosition) {
                    val prevSelected = selectedPosition
                    selectedPosition = adapterPosition
                    // The old row is redrawn to uncheck it. Going from -1 to 2 skips this and
                    // refreshes only row 2.
                    if (prevSelected != -1) {
                        notifyItemChanged(prevSelected)
                    }
                    notifyItemChanged(selectedPosition)
                    onFontClick(font)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_font, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The checked state comes from selectedPosition on every bind, so recycled views never
        // keep a stale tick.
        holder.bind(fonts[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = fonts.size
}
