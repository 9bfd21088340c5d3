/*
 * Shows a dialog with three tabs of font lists (default, system and local files) in a ViewPager2,
 * and each page fragment gets a reference to this dialog. The dialog holds the chosen path and
 * name, which setSelectedFont replaces. OK passes them to onFontSelected and dismisses, while
 * Cancel dismisses without calling back.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogFontPickerBinding
import com.dalvero.myedit.filebrowser.font.DefaultFontListFragment
import com.dalvero.myedit.filebrowser.font.LocalFileFontListFragment
import com.dalvero.myedit.filebrowser.font.SystemFontListFragment

class FontPickerDialog(
    val activity: AppCompatActivity,
    private var selectedFontPath: String?,
    currentFontName: String,
    private val onFontSelected: (String?, String) -> Unit
) : Dialog(activity) {

    /**
     * Initializers run in declaration order before init, so the binding must be declared above
     * init, which uses it.
     */
    private val binding = DialogFontPickerBinding.inflate(LayoutInflater.from(context))
    /**
     * Starts as currentFontName, so pressing OK with no new choice returns the values passed in.
     */
    private var selectedFontName = currentFontName

    init {
        setContentView(binding.root)
        setupViewPager()
        setupButtons()

        // The dialog fills the width and takes 80% of the screen height, so a 2000 px tall display
        // gives 1600 px.
        window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            (context.resources.displayMetrics.heightPixels * 0.8).toInt()
        )
    }

    private fun setupViewPager() {
        val pagerAdapter = FontPagerAdapter(activity)
        binding.viewPager.adapter = pagerAdapter

        // Titles follow the same position order as createFragment, so both whens must change
        // together.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            when (position) {
                0 -> tab.text = context.getString(R.string.default_fonts)
                1 -> tab.text = context.getString(R.string.system_fonts)
                2 -> tab.text = context.getString(R.string.local_font_files)
                else -> tab.text = ""
            }
        }.attach()
    }

    private fun setupButtons() {
        binding.btnCancel.setOnClickListener { dismiss() }
        binding.btnOk.setOnClickListener {
            onFontSelected(selectedFontPath, selectedFontName)
            dismiss()
        }
    }

    /**
     * Only stores the choice; nothing is reported until OK is pressed.
     */
    fun setSelectedFont(fontPath: String?, fontName: String) {
        selectedFontPath = fontPath
        selectedFontName = fontName
    }


    /**
     * Because it is built from the activity, the page fragments live in the activity's fragment
     * manager and lifecycle, not the dialog's.
     */
    private inner class FontPagerAdapter(activity: FragmentActivity) :
        FragmentStateAdapter(activity) {
        /**
         * Must match the three branches in createFragment; a larger count would reach the throwing
         * branch.
         */
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> DefaultFontListFragment.newInstance(this@FontPickerDialog)
                1 -> SystemFontListFragment.newInstance(this@FontPickerDialog)
                2 -> LocalFileFontListFragment.newInstance(this@FontPickerDialog)
                else -> throw IllegalStateException("Invalid position")
            }
        }
    }
}
