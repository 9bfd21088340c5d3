package org.test.flashtest.sdcardstatus.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import org.dalvero.zipperplus7v2.R

/** The rows of the storage list popup: the storage's icon and its label (name, size, use). */
class SDCardListPopupAdapter(
    context: Context,
    private val layoutId: Int,
    items: List<Item>
) : ArrayAdapter<SDCardListPopupAdapter.Item>(context, layoutId, items) {

    class Item(val label: String, val path: String?, val icon: Int)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val item = getItem(position)!!
        view.findViewById<ImageView>(R.id.sdPopupIcon).setImageResource(item.icon)
        view.findViewById<TextView>(R.id.sdPopupLabel).text = item.label
        return view
    }
}
