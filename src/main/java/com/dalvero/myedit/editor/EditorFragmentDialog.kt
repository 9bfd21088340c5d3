/*
 * Shows a dialog that reloads the current document from its original path in an encoding the user
 * picks. The spinner shows entries from encoding_captions, but the chosen position is looked up in
 * encoding_values. Both arrays must therefore keep the same length and order.
 */
package com.dalvero.myedit.editor

import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalvero.myedit.R

fun EditorFragment.showReloadDialog() {
    val session = currentSession ?: return
    // Untitled documents have no original file to reload, so no dialog appears.
    if (session.isUntitledDocument) return

    // context is null when the fragment is detached, and then nothing is shown.
    val activity = context ?: return

    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_reload_file, null)
    val tvFilePath = dialogView.findViewById<TextView>(R.id.tv_file_path)!!
    val spinnerEncoding = dialogView.findViewById<Spinner>(R.id.spinner_encoding)!!

    tvFilePath.text = session.originalPath

    val savedCaptions = activity.resources.getStringArray(R.array.encoding_captions)
    val encodingValues = activity.resources.getStringArray(R.array.encoding_values)

    val adapter = ArrayAdapter(
        activity,
        android.R.layout.simple_spinner_item,
        savedCaptions
    ).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
    spinnerEncoding.adapter = adapter

    // If session.encoding is not in encoding_values, indexOf returns -1 and the first entry is
    // preselected.
    val savedPosInList = encodingValues.indexOf(session.encoding)
    spinnerEncoding.setSelection(if (savedPosInList >= 0) savedPosInList else 0)

    AlertDialog.Builder(activity)
        .setIcon(R.drawable.ic_warning_error)
        .setTitle(R.string.dialog_reload)
        .setView(dialogView)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val selectedEncoding = encodingValues[spinnerEncoding.selectedItemPosition]
            // The selected position indexes encodingValues, so the value passed on is the encoding
            // name, not its caption.
            reloadFromOriginal(selectedEncoding)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
