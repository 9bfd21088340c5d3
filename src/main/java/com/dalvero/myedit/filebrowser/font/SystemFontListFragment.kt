/*
 * Lists the system fonts and passes the tapped font's path and name to the FontPickerDialog it was
 * given through newInstance. onViewCreated shows the progress bar and starts loading; the font
 * scan runs on the IO dispatcher, and the adapter is built back on the main thread. onDestroyView
 * clears both the binding and the dialog reference, so a scan that finishes after the view is gone
 * skips the UI update.
 */
package com.dalvero.myedit.filebrowser.font

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalvero.myedit.databinding.FragmentFontListBinding
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.filebrowser.SystemFontAdapter
import com.dalvero.myedit.util.FontUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SystemFontListFragment : Fragment() {

    private var _binding: FragmentFontListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding: FragmentFontListBinding get() = _binding!!
    
    var dialog: FontPickerDialog? = null

    companion object {
        fun newInstance(dialog: FontPickerDialog): SystemFontListFragment {
            return SystemFontListFragment().apply {
                this.dialog = dialog
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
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
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.progressBar.visibility = View.VISIBLE
        loadFonts()
    }

    private fun loadFonts() {
        // lifecycleScope follows the fragment, not its view, so this coroutine can outlive the
        // view it updates.
        lifecycleScope.launch {
            // 在后台线程扫描系统字体，避免阻塞主线程
            val fonts = withContext(Dispatchers.IO) {
                FontUtil.getSystemFonts()
            }
            // 如果 Fragment 已销毁，binding 为 null，避免更新 UI
            val b = _binding ?: return@launch
            b.progressBar.visibility = View.GONE
            // The dialog is read at tap time, so after onDestroyView has cleared it, taps do
            // nothing.
            val adapter = SystemFontAdapter(fonts) { fontModel ->
                dialog?.setSelectedFont(fontModel.path, fontModel.name)
            }
            b.recyclerView.adapter = adapter
        }
    }
}
