/*
 * Lets the user load fonts from a local .ttf or .zip file and pass a tapped font to the owning
 * picker dialog. The file comes either from a file-open dialog or from a spinner of recently used
 * paths. Opening a file through the dialog stores its path in Pref.recentFontFiles, refreshes the
 * spinner and calls loadFontFile. loadFontFile reads the file off the main thread, refills
 * fontList in place and notifies the adapter. Afterwards the screen shows either the list or the
 * empty-state layout. The spinner writes its choice to selectedRecentFilePath, and the apply
 * button reads it from there.
 */
package com.dalvero.myedit.filebrowser.font

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.FragmentLocalFileFontListBinding
import com.dalvero.myedit.filebrowser.FontFileOpenDialog
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.filebrowser.SystemFontAdapter
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil
import com.dalvero.myedit.util.SystemFont
import com.dalvero.myedit.util.zip.FontZipManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalFileFontListFragment : Fragment() {
  companion object {
    fun newInstance(
      dialog: FontPickerDialog,
    ): LocalFileFontListFragment = LocalFileFontListFragment().apply {
      this.dialog = dialog
    }
  }

  /**
   * Receives setSelectedFont on each font tap; it is cleared in onDestroyView, so taps after that
   * reach nothing.
   */
  private var dialog: FontPickerDialog? = null
  /**
   * Handed to SystemFontAdapter at setup and only ever cleared and refilled, never reassigned, so
   * the adapter and updateEmptyState keep reading this same instance.
   */
  private val fontList = mutableListOf<SystemFont>()
  /**
   * Path at the spinner position in Pref.recentFontFiles, or null when there is none, e.g. on the
   * placeholder row; the apply button does nothing while it is null.
   */
  internal var selectedRecentFilePath: String? = null
  private var adapter: SystemFontAdapter? = null
  private var spinnerAdapter: ArrayAdapter<String>? = null

  private var _binding: FragmentLocalFileFontListBinding? = null
  /**
   * Usable only between onCreateView and onDestroyView; outside that window the !! throws.
   */
  private val binding: FragmentLocalFileFontListBinding get() = _binding!!

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    _binding = FragmentLocalFileFontListBinding.inflate(inflater, container, false)

    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
    dialog = null
    adapter = null
    spinnerAdapter = null
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?,
  ) {
    super.onViewCreated(view, savedInstanceState)
    setupRecyclerView()
    setupRecentFilesSpinner()
    setupClickListeners()
    // Runs last so that the initially empty fontList shows the empty-state layout instead of a
    // blank list.
    updateEmptyState()
  }

  private fun setupRecyclerView() {
    binding.recyclerViewLocalFonts.layoutManager = LinearLayoutManager(context)
    adapter = SystemFontAdapter(fontList) { font ->
      dialog?.setSelectedFont(font.path, font.name)
    }
    binding.recyclerViewLocalFonts.adapter = adapter
  }

  private fun setupRecentFilesSpinner() {
    val recentFiles = Pref.recentFontFiles.toMutableList()
    // Only file names are shown, but positions match recentFiles one to one, which the selection
    // listener relies on to map a position back to a full path.
    val displayNames = recentFiles.map { File(it).name }.toMutableList()
    if (displayNames.isEmpty()) {
      // Placeholder row so the spinner is never empty; it has no matching path, so selecting it
      // yields null.
      displayNames.add(getString(R.string.no_recent_files))
    }

    spinnerAdapter = ArrayAdapter(
      requireContext(),
      android.R.layout.simple_spinner_item,
      displayNames
    )
    spinnerAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

    binding.spinnerRecentFiles.adapter = spinnerAdapter
    binding.spinnerRecentFiles.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(
        parent: AdapterView<*>?,
        selectedView: View?,
        position: Int,
        id: Long,
      ) {
        // Reads Pref again instead of using the captured list, so entries added later by
        // updateRecentFilesList are mapped correctly.
        val recentFiles = Pref.recentFontFiles.toMutableList()
        if (recentFiles.isNotEmpty() && position < recentFiles.size) {
          selectedRecentFilePath = recentFiles[position]
        } else {
          selectedRecentFilePath = null
        }
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {
        selectedRecentFilePath = null
      }
    }

    binding.btnApplyRecentFile.isEnabled = recentFiles.isNotEmpty()
  }

  private fun setupClickListeners() {
    binding.btnSelectFontFile.setOnClickListener {
      openFontFilePicker()
    }

    binding.btnApplyRecentFile.setOnClickListener {
      selectedRecentFilePath?.let { path ->
        loadFontFile(path)
      }
    }
  }

  private fun openFontFilePicker() {
    val ctx = context ?: return

    // An empty path is ignored; the callback's second argument is unused.
    FontFileOpenDialog(ctx) { filePath, _ ->
      if (filePath.isNotEmpty()) {
        updateRecentFilesList(filePath)
        loadFontFile(filePath)
      }
    }.show()
  }

  private fun updateRecentFilesList(filePath: String) {
    val recentFiles = Pref.recentFontFiles.toMutableList()

    // Removing the first equal entry before inserting at the front moves a reopened file to the
    // top without duplicating it.
    recentFiles.remove(filePath)
    recentFiles.add(0, filePath)

    // Example: with 10 stored paths and a new one, the list grows to 11 and the entry at index 10,
    // the oldest, is dropped, leaving 10.
    if (recentFiles.size > 10) {
      recentFiles.removeAt(recentFiles.size - 1)
    }

    Pref.recentFontFiles = recentFiles

    updateSpinner()
  }

  private fun updateSpinner() {
    val recentFiles = Pref.recentFontFiles.toMutableList()
    val displayNames = recentFiles.map { File(it).name }.toMutableList()

    if (displayNames.isEmpty()) {
      displayNames.add("최근 파일 없음")
    }

    spinnerAdapter?.clear()
    spinnerAdapter?.addAll(displayNames)
    spinnerAdapter?.notifyDataSetChanged()

    binding.btnApplyRecentFile.isEnabled = recentFiles.isNotEmpty()

    // Setting the path directly keeps the apply button pointing at the new file even when position
    // 0 was already selected and the listener does not fire again.
    if (recentFiles.isNotEmpty()) {
      binding.spinnerRecentFiles.setSelection(0)
      selectedRecentFilePath = recentFiles[0]
    }
  }

  private fun loadFontFile(filePath: String) {
    // Scoped to the view lifecycle, so the load is cancelled when the view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch {
      binding.progressBar.visibility = View.VISIBLE
      // Old results and the selection are cleared at once, so stale fonts cannot be picked while
      // the new file loads.
      fontList.clear()
      adapter?.selectedPosition = -1
      adapter?.notifyDataSetChanged()

      try {
        // Results are gathered off the main thread and only copied into fontList back on the main
        // thread, after withContext returns.
        val resultFontList = mutableListOf<SystemFont>()

        withContext(Dispatchers.IO) {
          val file = File(filePath)
          // A missing file or any other extension leaves the result empty, which ends in the empty
          // state.
          if (file.exists()) {
            // Errors while reading or extracting are caught here and logged, so fonts added before
            // the failure are still shown and the outer catch sees only failures outside this
            // block.
            runCatching {
              when {
                file.extension.equals("ttf", true) -> {
                  val name = file.nameWithoutExtension
                  resultFontList.add(
                    SystemFont(
                      name,
                      file.absolutePath,
                      file.name,
                    )
                  )
                }

                // A zip archive: extract its ttf entries and list the ones that exist
                file.extension.equals("zip", true) -> {
                  // Only names from the list whose extracted file actually exists in the temp
                  // directory are added.
                  val zipTtfList = FontZipManager.getTtfList(filePath)
                  val tempDir = FontZipManager.extractTtfToTemp(filePath)

                  zipTtfList.forEach { ttfName ->
                    val extractedFile = File(tempDir, ttfName)
                    if (extractedFile.exists()) {
                      val name = extractedFile.nameWithoutExtension
                      resultFontList.add(
                        SystemFont(
                          name,
                          extractedFile.absolutePath,
                          extractedFile.name,
                        )
                      )
                    }
                  }
                }
              }
            }.onFailure {
              it.printStackTrace()
              LogUtil.e("LocalFileFontListFragment", "Error loading font: ${it.message}")
            }
          }
        }

        fontList.clear()
        fontList.addAll(resultFontList)

        updateFontList()

      } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.e("LocalFileFontListFragment", "Error loading font: ${e.message}")
      } finally {
        // Uses _binding because finally also runs when the coroutine is cancelled after
        // onDestroyView, when binding would throw.
        _binding?.progressBar?.visibility = View.GONE
      }
    }
  }

  private fun updateFontList() {
    adapter?.notifyDataSetChanged()
    updateEmptyState()
  }

  private fun updateEmptyState() {
    val isEmpty = fontList.isEmpty()
    // Exactly one of the list and the empty-state layout is visible after every load.
    binding.recyclerViewLocalFonts.visibility = if (isEmpty) View.GONE else View.VISIBLE
    binding.layoutEmptyState.visibility = if (isEmpty) View.VISIBLE else View.GONE
  }
}
