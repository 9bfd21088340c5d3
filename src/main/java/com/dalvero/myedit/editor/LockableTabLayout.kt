/*
 * Dims every tab except the selected one: from API 23 a translucent dark overlay becomes the tab
 * view's foreground, below that the tab's alpha drops to 0.6. A listener added at construction
 * moves the dimming as the selection changes.
 */
package com.dalvero.myedit.editor

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout

class LockableTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    /**
     * One drawable instance is shared as the foreground of every dimmed tab.
     */
    private val dimDrawable = ColorDrawable(Color.parseColor("#20000000"))

    init {
        addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: Tab?) {
                // Dimming entfernen, Tab wird aktiv
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tab?.view?.foreground = null
                } else {
                    tab?.view?.alpha = 1f
                }
            }

            override fun onTabUnselected(tab: Tab?) {
                // Dimming hinzufügen, Tab wird inaktiv
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tab?.view?.foreground = dimDrawable
                } else {
                    tab?.view?.alpha = 0.6f
                }
            }

            override fun onTabReselected(tab: Tab?) {
                // nicht benötigt
            }
        })
    }

    /**
     * The selection listener only fires on changes, so a tab added unselected would otherwise
     * start undimmed.
     */
    override fun addTab(tab: Tab, position: Int, setSelected: Boolean) {
        super.addTab(tab, position, setSelected)
        // Initial: Tab nicht ausgewählt? Dann Dimming setzen
        if (!setSelected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tab.view.foreground = dimDrawable
            } else {
                tab.view.alpha = 0.6f
            }
        }
    }
}
