package com.dalvero.myedit.filebrowser.font

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.FragmentFontListBinding
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.util.DefaultFont
import com.dalvero.myedit.util.FontUtil

/**
 * First tab of the font picker: the built-in typefaces. A pick has no file path; the font is
 * found again by its name (FontUtil.getTypefaceFromPreference with an empty path).
 */
class DefaultFontListFragment : Fragment() {

    private var _binding: FragmentFontListBinding? = null
    private val binding: FragmentFontListBinding get() = _binding!!

    var dialog: FontPickerDialog? = null

    companion object {
        fun newInstance(dialog: FontPickerDialog): DefaultFontListFragment {
            return DefaultFontListFragment().apply { this.dialog = dialog }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFontListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        dialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.progressBar.visibility = View.GONE
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = DefaultFontAdapter(FontUtil.getDefaultTypefaces()) { font ->
            dialog?.setSelectedFont(null, font.name)
        }
    }

    private class DefaultFontAdapter(
        private val fonts: List<DefaultFont>,
        private val onFontClick: (DefaultFont) -> Unit
    ) : RecyclerView.Adapter<DefaultFontAdapter.ViewHolder>() {
        private var selectedPosition = -1

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val fontName: TextView = view.findViewById<TextView>(R.id.font_name)!!
            val fontPreview: TextView = view.findViewById<TextView>(R.id.font_preview)!!
            val checkbox: CheckBox = view.findViewById<CheckBox>(R.id.checkbox_font)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_font, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val font = fonts[position]
            holder.fontName.text = font.name
            holder.fontPreview.typeface = font.typeface
            holder.checkbox.isChecked = position == selectedPosition
            holder.itemView.setOnClickListener {
                val previous = selectedPosition
                selectedPosition = holder.bindingAdapterPosition
                if (previous >= 0) notifyItemChanged(previous)
                notifyItemChanged(selectedPosition)
                onFontClick(font)
            }
        }

        override fun getItemCount(): Int = fonts.size
    }
}
