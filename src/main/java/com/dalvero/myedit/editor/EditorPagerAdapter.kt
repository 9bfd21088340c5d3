/*
 * Supplies EditorFragment pages to a ViewPager2, keyed by integer stable ids rather than
 * positions, so a page keeps its fragment when other pages are removed. stableIds holds the page
 * order. fragmentMap remembers the fragment created for each id so callers can reach it by
 * position or by id.
 */
package com.dalvero.myedit.editor

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.util.concurrent.ConcurrentHashMap

class EditorPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    private val stableIds = mutableListOf<Int>()
    private val fragmentMap = ConcurrentHashMap<Int, EditorFragment>()

    fun addFragment(stableId: Int) {
        stableIds.add(stableId)
        notifyItemInserted(stableIds.size - 1)
    }


    fun removeFragment(position: Int) {
        if (position in stableIds.indices) {
            val id = stableIds[position]
            stableIds.removeAt(position)
            fragmentMap.remove(id)
            // Every later position shifts, so the whole set is refreshed; FragmentStateAdapter
            // then uses getItemId and containsItem to drop the removed id's fragment.
            notifyDataSetChanged()
        }
    }

    override fun containsItem(itemId: Long): Boolean {
        // Lets FragmentStateAdapter tell whether a kept fragment's id still belongs to a page; ids
        // are compared as Long.
        return stableIds.isNotEmpty() && stableIds.any { it.toLong() == itemId }
    }

    override fun getItemId(position: Int): Long {
        return stableIds[position].toLong()
    }

    override fun getItemCount(): Int = stableIds.size

    override fun createFragment(position: Int): Fragment {
        val stableId = stableIds[position]
        val fragment = EditorFragment.newInstance(stableId)
        // The fragment is recorded only here, so getFragmentAt and getFragmentById return null
        // until the pager has created that page.
        fragmentMap[stableId] = fragment
        return fragment
    }

    fun getFragmentAt(position: Int): EditorFragment? {
        if (position in stableIds.indices) {
            val stableId = stableIds[position]
            return fragmentMap[stableId]
        }
        return null
    }

    fun getFragmentById(id: Int): EditorFragment? = fragmentMap[id]
}
