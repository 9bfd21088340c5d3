/*
 * Extension functions on ActText that run its seek-bar overlay for jumping through a long list and
 * open the source picker dialog. showOverlay toggles the overlay and syncs the bar to the list.
 * bindSeekBar scrolls the list as the user drags and schedules an auto-hide on release.
 * cancelHideCallback drops that pending hide, and the activity's hideRunnable and hideHandler
 * carry the shared state between these calls.
 */
package org.test.flashtest.viewer.text.LongText

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import com.dalvero.myedit.R
import dialog.ResultCallback2
import org.test.flashtest.viewer.text.dialog.TvStartDialog

/**
 * Hands the dialog three callbacks: the first two report the picked source kind as a TextSource
 * value, and the third forwards the chosen path unchanged.
 */
fun ActText.showSourceDialog(selectTextSource: ResultCallback2<Any?>, selectFilePath: ResultCallback2<Any?>) {
    TvStartDialog.show(this, getString(R.string.open),
        { selectTextSource.run(ActText.TextSource.File) },
        { selectTextSource.run(ActText.TextSource.Album) },
        { filepath -> selectFilePath.run(filepath) })
}

/**
 * Does nothing when no hide has been scheduled yet; it is called before each new schedule so at
 * most one hide is pending.
 */
fun ActText.cancelHideCallback() {
    hideRunnable?.let { hideHandler?.removeCallbacks(it) }
}

fun ActText.hideOverlay() {
    if (seekBarLayout.visibility == View.VISIBLE) {
        seekBarLayout.visibility = View.GONE
    }
}

fun ActText.bindSeekBar() {
    scrollSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        // Progress equals the adapter position because showOverlay sets max to count - 1; progress
        // set from code is ignored.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Posted so the jump runs on a later pass of the list's message queue rather than
                // inside the seek callback.
                listView.post {
                    // Keep the row's current offset when it is already on screen
                    val firstIdx = listView.firstVisiblePosition
                    // Index relative to the first visible row, e.g. progress 12 with row 10 first
                    // gives child 2; a row that is off screen yields null and falls back to a
                    // plain jump.
                    val child = listView.getChildAt(progress - firstIdx)
                    if (child != null) {
                        val top = child.top
                        listView.setSelectionFromTop(progress, top)
                    } else {
                        listView.setSelection(progress)
                    }
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            cancelHideCallback()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            cancelHideCallback()
            // Created lazily on the main looper and reused for later hides.
            if (hideHandler == null) {
                hideHandler = Handler(Looper.getMainLooper())
            }
            // Hide the seek bar a while after the user lets go
            hideRunnable = Runnable {
                seekBarLayout.visibility = View.GONE
            }
            hideRunnable?.let {
                // Fires 2000 ms after release; a new touch start cancels it, so the bar stays up
                // while dragging.
                hideHandler?.postDelayed(it, 2000L)
            }
        }
    })
}

fun ActText.showOverlay() {
    // Works as a toggle: a call while the overlay is visible hides it.
    if (seekBarLayout.visibility == View.VISIBLE) {
        seekBarLayout.visibility = View.GONE
    } else {
        val adapterView = listView
        val adapter = this.adapter
        if (adapterView != null && adapter != null) {
            val count = adapter.count
            // Lists of 20 rows or fewer never show the bar; e.g. 100 rows give max 99, with
            // progress starting at the first visible row.
            if (count > 20) {
                scrollSeekBar.max = count - 1
                val firstPos = adapterView.firstVisiblePosition
                scrollSeekBar.progress = firstPos
                seekBarLayout.visibility = View.VISIBLE
            }
        }
    }
}
