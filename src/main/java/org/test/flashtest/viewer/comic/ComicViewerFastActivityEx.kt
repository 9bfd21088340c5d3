/*
 * Extension functions on ComicViewerFastActivity that build the viewer's option dialogs (zoom,
 * read direction, orientation, brightness, auto page move, go-to-page, history), apply stored
 * window settings, and show, hide or refresh the seek-bar and thumbnail panels. The setting
 * dialogs follow one pattern: a pick writes the activity field, applies it to the views or window,
 * and persists it with AppPrefs under the activity's matching pref key. The generic input dialogs
 * (showAutoPageSetDialog, showPageMoveDialog) report through a ResultCallback2, with null on the
 * negative button or cancel, and their callers (startAutoPageMove, showGoToPageDialog) unpack that
 * value. History reads and clears run through RxAsyncTask with a ComicDao on
 * ImageViewerApp.comicHistoryDb, and the picker only opens when the recent list is non-empty and
 * the activity is still alive. The panel functions do nothing unless comicSource has at least one
 * page.
 */
@file:JvmName("ComicViewerHelper")

package org.test.flashtest.viewer.comic

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import java.io.File
import java.util.Vector

import inputfilter.MinMaxInputFilter

import app.comichistory.ComicDao

import comic.DialogItem

import dialog.ResultCallback2

import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.ToastUtil
import org.test.flashtest.util.async.RxAsyncTask
import org.test.flashtest.viewer.comic.db.ComicHistoryDialog
import org.test.flashtest.viewer.comic.dialog.ComicStartDialog

import app.dialog.DialogHelper2

import prefs.AppPrefs

/**
 * Shows the zoom modes as a single-choice list whose order differs from the stored values: list
 * positions 0, 1, 2, 3 stand for stored options 1, 2, 3, 0. A pick takes effect and is saved at
 * once, and the dialog then closes.
 */
fun ComicViewerFastActivity.showScaleModeDialog() {
    val activity = this
    // map the stored zoom option to its position in the zoom_opt list
    val selected = when (activity.zoomOption) {
        1 -> 0
        2 -> 1
        3 -> 2
        // Stored option 0 is the fourth entry, so a stored 0 pre-selects index 3; any value
        // outside 0..3 pre-selects the first entry.
        0 -> 3
        else -> 0
    }

    // Only list positions 0..3 are handled below; any other position changes nothing but still
    // dismisses the dialog.
    val scalemodes = activity.resources.getStringArray(R.array.zoom_opt)
    val builder = RoundCornerAlertBuilder(activity).apply {
        setTitle(R.string.scale_mode)
        setSingleChoiceItems(scalemodes, selected) { dialog: DialogInterface, which: Int ->
            when (which) {
                // Each branch runs the same order: the field, the visible page view, the pager
                // adapter, then the preference, so both the shown page and the adapter use the new
                // option.
                0 -> {
                    activity.zoomOption = 1
                    activity.currentImageView?.setImageZoomOpt(1)
                    activity.pagerAdapter?.setZoomOption(activity.zoomOption)
                    AppPrefs.setIntPref(activity, activity.zoomOptPrefKey, activity.zoomOption)

                }

                1 -> {
                    activity.zoomOption = 2
                    activity.currentImageView?.setImageZoomOpt(2)
                    activity.pagerAdapter?.setZoomOption(activity.zoomOption)
                    AppPrefs.setIntPref(activity, activity.zoomOptPrefKey, activity.zoomOption)
                }

                2 -> {
                    activity.zoomOption = 3
                    activity.currentImageView?.setImageZoomOpt(3)
                    activity.pagerAdapter?.setZoomOption(activity.zoomOption)
                    AppPrefs.setIntPref(activity, activity.zoomOptPrefKey, activity.zoomOption)
                }

                3 -> {
                    activity.zoomOption = 0
                    activity.currentImageView?.setImageZoomOpt(0)
                    activity.pagerAdapter?.setZoomOption(activity.zoomOption)
                    AppPrefs.setIntPref(activity, activity.zoomOptPrefKey, activity.zoomOption)
                }
            }
            // Dismissing on pick means the choice applies without pressing OK.
            dialog.dismiss()
        }
        // Both buttons only close the dialog; since the option is already saved when an item is
        // picked, Cancel does not undo it.
        setPositiveButton(R.string.ok) { dlg, which ->

        }
        setNegativeButton(R.string.cancel) { dlg, which ->

        }
    }
    builder.create().apply {
        show()
    }
}

/**
 * Shows two reading directions with readDirection used directly as the checked index, so only a
 * value of 0 or 1 pre-selects an entry. A pick sets readDirection to defaultSortMode or
 * nameSortMode and saves it immediately; the dialog stays open until OK.
 */
fun ComicViewerFastActivity.showReadDirectionDialog() {
    val activity = this
    val array = arrayOf(
        activity.getString(R.string.read_from_left_to_right),
        activity.getString(R.string.read_from_right_to_left)
    )

    val builder = RoundCornerAlertBuilder(activity).apply {
        setTitle(activity.getString(R.string.read_direction))
        setSingleChoiceItems(array, activity.readDirection) { _: DialogInterface?, which: Int ->
            when (which) {
                0 -> {
                    activity.readDirection = activity.defaultSortMode
                }

                1 -> {
                    activity.readDirection = activity.nameSortMode
                }
            }
            // Saved on every pick, before OK is pressed; there is no cancel button to revert it.
            AppPrefs.setIntPref(activity, activity.readDirectionPrefKey, activity.readDirection)
        }
        setPositiveButton(activity.getString(R.string.ok)) { dlg, which ->

        }
    }
    builder.create().apply {
        show()
    }
}

/**
 * Loads the recent history list off the main thread and, only when it has entries, opens the
 * history picker. Errors from the task and from setting it up are both logged and nothing is
 * shown.
 */
fun ComicViewerFastActivity.showHistoryIfAny() {
    val activity = this
    try {
        RxAsyncTask(
            {
                val dao = ComicDao(ImageViewerApp.comicHistoryDb)
                // The value returned here is what onResult receives as the Vector.
                dao.recent
            },
            object : RxAsyncTask.OnResultListener<Vector<*>> {
                override fun onError(t: Throwable) {
                    LogUtil.e(t)
                }

                override fun onResult(result: Vector<*>?) {
                    if (result != null && result.size != 0) {
                        // The result arrives after background work, so the activity may already be
                        // destroyed; the picker is shown only if it is not.
                        if (!ActivityUtil.isActivityDestroyed(activity)) {
                            activity.openHistory()
                        }
                    }
                }
            }
        ).execute()
    } catch (t: Exception) {
        // Catches exceptions thrown while creating or starting the task, not those from the
        // background step, which go to onError.
        LogUtil.e(t)
    }
}

/**
 * Relays the start dialog's three outcomes: the first two lambdas pass OpenSource.File and
 * OpenSource.Album to selectImageSource, and the third passes the chosen file to selectFilePath.
 */
fun ComicViewerFastActivity.showOpenSourceDialog(
    selectImageSource: ResultCallback2<Any?>,
    selectFilePath: ResultCallback2<Any?>
) {
    val activity = this
    val fileStr: String = activity.getString(com.dalvero.myedit.R.string.open)

    ComicStartDialog.show(activity, fileStr,
        {
            selectImageSource.run(ComicViewerFastActivity.OpenSource.File)
        },
        {
            selectImageSource.run(ComicViewerFastActivity.OpenSource.Album)
        },
        { file ->
            selectFilePath.run(file)
        })
}

/**
 * Reads the stored brightness percentage, defaulting to the window's current brightness times 100
 * rounded; a window at 0.5 gives 50, and the platform's "no override" value of -1 gives -100,
 * which maps back to -1f. The percentage is also kept in initialPageOffset, which showBrightDialog
 * uses as its starting value.
 */
fun ComicViewerFastActivity.applyScreenBrightness() {
    val activity = this
    val lp = activity.window.attributes
    val pb: Int =
        AppPrefs.getIntOr(
            activity,
            activity.brightPrefKey,
            Math.round(lp.screenBrightness * 100)
        )
    activity.initialPageOffset = pb
    lp.screenBrightness = pb / 100f
    // A stored 0 becomes 0.01 so the window brightness is never set to exactly zero.
    if (lp.screenBrightness == 0f) lp.screenBrightness = 0.01f
    // Assigning the attributes back is what applies the change; editing lp alone does not.
    activity.window.attributes = lp
}

/**
 * Maps the orientation setting to requestedOrientation: -1 follows the system auto-rotate switch,
 * 0 uses the sensor, 1 forces portrait, 2 forces landscape; any other value leaves the request
 * unchanged.
 */
fun ComicViewerFastActivity.applyOrientation() {
    val activity = this
    //set the screen orientation
    if (activity.orientation == -1) {
        try {
            // The default 0 means a missing setting counts as auto-rotate off, which locks the
            // screen to its current orientation.
            val autoOrient = Settings.System.getInt(
                activity.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0
            ) != 0
            if (!autoOrient) {
                val orientation: Int = activity.resources.configuration.orientation
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } else {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        } catch (e: Exception) {
            // If the setting cannot be read, the error is logged and the requested orientation is
            // left as it was.
            LogUtil.e(e)
        }
    } else if (activity.orientation == 0) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    } else if (activity.orientation == 1) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } else if (activity.orientation == 2) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}

/**
 * Shows a two-row list (file, album) with icons; tapping a row passes OpenSource.File or
 * OpenSource.Album to postRunnable.
 */
fun ComicViewerFastActivity.showFileOrAlbumChooser(
    postRunnable: ResultCallback2<Any?>
) {
    val activity = this
    val items: Array<DialogItem> = arrayOf(
        DialogItem(activity.getString(R.string.file_info_file), R.drawable.cp_ic_content_file),
        DialogItem(
            activity.getString(R.string.ph_album_album),
            R.drawable.cp_ic_content_picture
        )
    )
    val dlgAdapter: ArrayAdapter<DialogItem> = object : ArrayAdapter<DialogItem>(
        activity, android.R.layout.select_dialog_item, android
            .R.id.text1, items
    ) {
        // Reuses the default row view and only adds the left icon, a 20sp text size and icon
        // padding.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View = super.getView(position, convertView, parent)
            val tv: TextView = v.findViewById<View>(android.R.id.text1) as TextView
            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].iconResId, 0, 0, 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            // Converts 5dp to pixels, rounding by adding 0.5 before truncating; at density 2.75
            // this is 13.75 + 0.5 = 14.25, so 14 px.
            tv.compoundDrawablePadding = (
                    5 * activity.resources.displayMetrics.density + 0.5f).toInt()
            return v
        }
    }
    //create dialog
    val dlgBuilder = RoundCornerAlertBuilder(activity).apply {
        // The callback is skipped while the activity is finishing, so nothing is started for a
        // closing screen.
        setAdapter(dlgAdapter) { dialog, which ->
            if (!activity.isFinishing) {
                if (which == 0) {
                    postRunnable.run(ComicViewerFastActivity.OpenSource.File)
                } else if (which == 1) {
                    postRunnable.run(ComicViewerFastActivity.OpenSource.Album)
                }
            }
        }
    }

    dlgBuilder.create().apply {
        show()
    }
}

/**
 * Lets the user toggle automatic page moves and enter a seconds value between min and max. The
 * positive button reports an array [enabled as 1 or 0, seconds]; the negative button and cancel
 * report null. Toggling the checkbox enables the seconds field and relabels the positive button,
 * reaching the dialog through the checkbox tag.
 */
fun ComicViewerFastActivity.showAutoPageSetDialog(
    context: Context,
    title: String?,
    positiveBtnStr: String?,
    negativeBtnStr: String?,
    initEnabled: Boolean,
    initVal: Int,
    min: Int,
    max: Int,
    result: ResultCallback2<Any?>
) {
    val activity = this
    val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // Inflated without a parent because the view is handed to the dialog through setView below.
    val v: ViewGroup = li.inflate(R.layout.comicviewer_auto_pagemove, null, false) as ViewGroup
    val autoMoveChk = v.findViewById<CheckBox>(R.id.autoMoveChk)
    autoMoveChk.isChecked = initEnabled
    val inputSecondsEd = v.findViewById<EditText>(R.id.inputSecondsEd)
    // The caller's bounds go to MinMaxInputFilter as strings; startAutoPageMove passes 1 and 50.
    inputSecondsEd.filters =
        arrayOf<InputFilter>(MinMaxInputFilter(min.toString(), max.toString()))
    inputSecondsEd.setText("" + initVal)
    // The seconds field starts editable only when auto move starts enabled.
    if (autoMoveChk.isChecked) {
        inputSecondsEd.setEnabled(true)
    } else {
        inputSecondsEd.setEnabled(false)
    }
    autoMoveChk.setOnClickListener { view ->
        if (view == autoMoveChk) {
            // The dialog does not exist when this listener is attached, so it is taken from the
            // checkbox tag, which is set right after show().
            val dlg: AlertDialog = autoMoveChk.tag as AlertDialog
            if (autoMoveChk.isChecked) {
                inputSecondsEd.isEnabled = true
                val b: TextView? = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                // Checked shows the start label and unchecked the stop label, the same mapping
                // startAutoPageMove uses for the initial label.
                if (b != null) b.text = activity.getString(R.string.start)
            } else {
                inputSecondsEd.isEnabled = false
                val b: TextView? = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                if (b != null) b.text = activity.getString(R.string.stop)
            }
        }
    }
    // shared by both buttons; anything but the positive button reports null
    val listener = DialogInterface.OnClickListener { dialog1: DialogInterface?, which: Int ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Example: checked with "12" entered gives [1, 12]; unchecked with an empty field
            // makes toInt throw, which is logged, giving [0, 0].
            val list = arrayOfNulls<Int>(2)
            for (i in list.indices) {
                list[i] = 0
            }
            list[0] = if (autoMoveChk.isChecked) 1 else 0
            list[1] = 0
            try {
                list[1] = inputSecondsEd.text.toString().toInt()
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            result.run(list)
        } else {
            result.run(null)
        }
    }
    val builder = RoundCornerAlertBuilder(context).apply {
        setTitle(title)
        setView(v)
        setPositiveButton(positiveBtnStr, listener)
        setNegativeButton(negativeBtnStr, listener)
        // Closing by back key or outside tap also reports null, the same as the negative button.
        setOnCancelListener { result.run(null) }
        val infoImg: Int = DialogHelper2.getInfoIcon(0)
        val b = ThemeUtil.isUsingLightTheme(context)
        // The light theme uses info icon variant 2, otherwise variant 0.
        setIcon(if (b) DialogHelper2.getInfoIcon(2) else infoImg)
    }
    val dlg: AlertDialog = builder.create()
    dlg.show()
    // Set after show() so the checkbox listener above can reach the dialog's positive button.
    autoMoveChk.setTag(dlg)
}

/**
 * Shows a message above a number field limited to min..max. The positive button reports the
 * entered number as an Int, or -1 when the text does not parse; the negative button and cancel
 * report null.
 */
fun ComicViewerFastActivity.showPageMoveDialog(
    context: Context,
    title: String?,
    message: String?,
    positiveBtnStr: String?,
    negativeBtnStr: String?, min: Int,
    max: Int, result: ResultCallback2<Any?>
) {
    val li: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val v = li.inflate(R.layout.comicviewer_pagemove, null, false) as ViewGroup
    val tv = v.findViewById<TextView>(R.id.inputNumExpTv)
    tv.text = message
    val inputNumEd = v.findViewById<EditText>(R.id.inputNumEd)
    inputNumEd.setFilters(
        arrayOf<InputFilter>(
            MinMaxInputFilter(min.toString(), max.toString())
        )
    )
    // shared by both buttons; anything but the positive button reports null
    val listener = DialogInterface.OnClickListener { dialog, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val page = inputNumEd.text.toString()
            // -1 marks text that is not a number; showGoToPageDialog ignores negative values.
            var selPageNum = -1
            try {
                selPageNum = page.toInt()
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            result.run(selPageNum)
        } else {
            result.run(null)
        }
    }
    val builder = RoundCornerAlertBuilder(context).apply {
        setTitle(title)
        setView(v)
        setPositiveButton(
            positiveBtnStr,
            listener
        )
        setNegativeButton(
            negativeBtnStr,
            listener
        )
        setOnCancelListener {
            result.run(null)
        }

        // Same icon choice as the auto page dialog: variant 2 for the light theme, variant 0
        // otherwise.
        val infoImg: Int = DialogHelper2.getInfoIcon(0)
        val b = ThemeUtil.isUsingLightTheme(context)
        setIcon(if (b) DialogHelper2.getInfoIcon(2) else infoImg)
    }
    val dlg: AlertDialog = builder.create()
    dlg.show()
}

/**
 * Tries three image-pick intents in turn, all with request code 201, so the picked image comes
 * back to the activity's onActivityResult under that code. Each ActivityNotFoundException is
 * logged before the next form is tried.
 */
fun ComicViewerFastActivity.pickImage() {
    val activity = this
    try {
        var intent: Intent?
        intent = Intent(Intent.ACTION_PICK)
        // First attempt: ACTION_PICK with the MediaStore images content type.
        intent.type = MediaStore.Images.Media.CONTENT_TYPE
        activity.startActivityForResult(intent, 201)
    } catch (e: ActivityNotFoundException) {
        LogUtil.e(e)
        try {
            // Second attempt: ACTION_PICK with the external images content URI as data.
            val intent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            activity.startActivityForResult(intent, 201)
        } catch (e1: ActivityNotFoundException) {
            LogUtil.e(e1)
            try {
                var intent: Intent?
                intent = Intent(Intent.ACTION_PICK)
                // Last attempt: the generic image MIME type.
                intent.type = "image/*"
                activity.startActivityForResult(intent, 201)
            } catch (e2: ActivityNotFoundException) {
                LogUtil.e(e2)
                // The toast is shown only when the final exception carries a message.
                if (e2.message != null) ToastUtil.show(activity, R.string.msg_no_found_launcher)
            }
        }
    }
}

// <editor-fold defaultstate="collapsed" desc="UI 설정">
fun ComicViewerFastActivity.openHistory() {
    // Delegates to the private history picker; showHistoryIfAny reaches the picker through here.
    this.showHistoryPicker()
}

/**
 * hide the top panel.
 */
fun ComicViewerFastActivity.hideTopPanel() {
    // Hiding the top panel also hides the bottom panels, while showTopPanel shows only the top
    // one.
    val activity = this
    try {
        activity.seekBarBackground.setVisibility(View.GONE)
    } catch (e: Exception) {
        LogUtil.e(e)
    }
    activity.hideBottomPanels()
}

/**
 * Hide the bottom panel.
 */
fun ComicViewerFastActivity.hideBottomPanels() {
    val activity = this
    try {
        activity.thumbnailRecycler.setVisibility(View.GONE)
        activity.thumbnailDivider.setVisibility(View.GONE)
    } catch (e: Exception) {
        LogUtil.e(e)
    }
}

/**
 * Opens the history dialog; a non-empty picked path replaces the opened and current file, sets
 * browsePath to the path itself for a directory or to its parent for a file, and starts reading. A
 * path that no longer exists shows a toast instead of reading.
 */
private fun ComicViewerFastActivity.showHistoryPicker() {
    val activity = this
    ComicHistoryDialog.show(activity, activity.getString(R.string.history_list), object :
        ResultCallback2<Any?>() {
        override fun run(result: Any?) {
            val selPath = result as String?
            if (selPath != null && selPath.length != 0) {
                // Runs before openedFile and currentFile are replaced by the picked path.
                activity.saveLastPosition(false)
                try {
                    val f = File(selPath)
                    activity.openedFile = f
                    activity.currentFile = f
                    if (f.exists()) {
                        if (f.isDirectory) {
                            activity.browsePath = f.absolutePath
                        } else {
                            // A path with no parent makes !! throw, which the catch below logs.
                            activity.browsePath = f.parentFile!!.absolutePath
                        }
                        activity.startReadTask()
                    } else {
                        // By this point openedFile and currentFile already point to the missing
                        // path.
                        activity.showToast(activity.getString(R.string.msg_file_not_exist))
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
        }
    })
}

/**
 * This method will be invoked when a request to show the top of the screen is made.
 */
fun ComicViewerFastActivity.showTopPanel() {
    // Shows the seek bar only when a comic with at least one page is loaded, then syncs it to the
    // current page.
    val activity = this
    try {
        val fp = activity.comicSource
        if (fp != null) {
            val pageCount = fp.getCount()
            if (pageCount > 0) {
                activity.seekBarBackground.setVisibility(View.VISIBLE)
                // Called after making the bar visible because refreshPageIndicator only updates
                // the seek bar while it is visible.
                activity.refreshPageIndicator()
            }
        }
    } catch (e: Exception) {
        LogUtil.e(e)
    }
}

/**
 * This method will be invoked when a request to show the bottom of the screen is made.
 */
fun ComicViewerFastActivity.showBottomPanels() {
    // Shows the thumbnail list and divider only when the comic has pages, then scrolls the list to
    // the current page.
    val activity = this
    try {
        val fp = activity.comicSource
        if (fp != null) {
            val pageCount = fp.getCount()
            if (pageCount > 0) {
                activity.thumbnailRecycler.setVisibility(View.VISIBLE)
                activity.thumbnailDivider.setVisibility(View.VISIBLE)
                activity.refreshPageIndicator()
            }
        }
    } catch (e: Exception) {
        LogUtil.e(e)
    }
}

/**
 * Chooses by the seek bar's visibility; hiding also closes the bottom panels, showing opens only
 * the top panel.
 */
fun ComicViewerFastActivity.toggleTopPanel() {
    val activity = this
    if (activity.seekBarBackground.getVisibility() == View.VISIBLE) {
        activity.hideTopPanel()
    } else {
        activity.showTopPanel()
    }
}

/**
 * Refresh command to redraw the bottom panel.
 */
fun ComicViewerFastActivity.refreshPageIndicator() {
    // Refreshes the thumbnail adapter and syncs whichever panels are visible to the pager's
    // current item. The seek bar max is pageCount - 1 so progress equals the 0-based page index:
    // with 30 pages the max is 29 and the last page sits at progress 29.
    val activity = this
    val fp = activity.comicSource
    if (fp != null) {
        val pageCount = fp.getCount()
        if (pageCount > 0) {
            try {
                activity.thumbnailAdapter.refresh()
                val currentViewIndex = activity.galleryPager.currentItem
                if (activity.seekBarBackground.getVisibility() == View.VISIBLE) {
                    activity.seekBar.max = pageCount - 1
                    activity.seekBar.progress = currentViewIndex
                }
                if (activity.thumbnailRecycler.getVisibility() == View.VISIBLE) {
                    // Brings the current page's thumbnail into view.
                    activity.thumbnailRecycler.scrollToPosition(currentViewIndex)
                }
            } catch (t: Exception) {
                LogUtil.e(t)
            }
        }
    }
}

/**
 * Refreshes the seek bar and the thumbnail list using the given page index
 * instead of the pager's current item.
 */
fun ComicViewerFastActivity.refreshPageIndicatorAt(iPage: Int) {
    // Unlike refreshPageIndicator, it takes a 0-based page index and does not refresh the
    // thumbnail adapter.
    val activity = this
    val fp = activity.comicSource
    if (fp != null) {
        val pageCount = fp.getCount()
        if (pageCount > 0) {
            try {
                if (activity.seekBarBackground.getVisibility() == View.VISIBLE) {
                    activity.seekBar.max = pageCount - 1
                    activity.seekBar.progress = iPage
                }
                if (activity.thumbnailRecycler.getVisibility() == View.VISIBLE) {
                    activity.thumbnailRecycler.scrollToPosition(iPage)
                }
            } catch (t: Exception) {
                LogUtil.e(t)
            }
        }
    }
}

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="auto move">
fun ComicViewerFastActivity.startAutoPageMove() {
    // Stops any running auto page move, then asks for the setting with seconds limited to 1..50.
    // On OK the enabled flag and seconds are saved and auto paging restarts or stays stopped; on
    // cancel it stays stopped because it was stopped before the dialog.
    val activity = this
    activity.stopAutoPage()
    // Enabled shows the start label, disabled the stop label, matching the checkbox listener in
    // showAutoPageSetDialog.
    val checkBtnStr = if (activity.autoMoveEnabled) activity.getString(R.string.start)
    else activity.getString(R.string.stop)
    activity.showAutoPageSetDialog(
        activity,
        activity.getString(R.string.auto_move_page),
        checkBtnStr,
        activity.getString(R.string.cancel),
        activity.autoMoveEnabled,
        activity.autoMoveSeconds,
        1,
        50,
        object : ResultCallback2<Any?>() {
            override fun run(result: Any?) {
                // A null result from cancel fails the size check, so settings stay unchanged.
                val list = result as Array<Int>?
                if (list?.size == 2) {
                    activity.autoMoveEnabled = list[0] == 1
                    activity.autoMoveSeconds = list[1]
                    AppPrefs.setBooleanPref(
                        activity, activity.autoMoveUsePrefKey,
                        activity.autoMoveEnabled
                    )
                    AppPrefs.setIntPref(
                        activity, activity.autoMoveSecondsPrefKey,
                        activity.autoMoveSeconds
                    )
                    if (activity.autoMoveEnabled) {
                        activity.startAutoPage()
                    } else {
                        activity.stopAutoPage()
                    }
                }
            }
        })
}
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="dialog">
fun ComicViewerFastActivity.showBrightDialog() {
    // Needs a current image view, whose drawing cache is passed as the preview bitmap, with
    // initialPageOffset as the starting value. A returned Int is saved under brightPrefKey and
    // applied; a null result returns early.
    val activity = this
    if (activity.currentImageView == null) return

    // Builds the cache so drawingCache holds a bitmap when it is read on the next line.
    activity.currentImageView!!.buildDrawingCache()
    BrightDialog.newInstance(activity, "Screen Bright", activity.currentImageView!!.drawingCache,
        activity.initialPageOffset, object : ResultCallback2<Any?>() {
            override fun run(result: Any?) {
                val bright: Int = result as Int? ?: return
                activity.initialPageOffset = bright
                AppPrefs.setIntPref(activity, activity.brightPrefKey, activity.initialPageOffset)
                // applyScreenBrightness reads the value back from prefs, so it must run after the
                // save above.
                activity.applyScreenBrightness()
            }
        })
}

/**
 * Asks for confirmation and then clears the history table on a background task whose listener
 * ignores the result and logs errors. The alert icon uses variant 2 for the light theme, otherwise
 * variant 0.
 */
fun ComicViewerFastActivity.confirmClearHistory() {
    val activity = this
    val builder = RoundCornerAlertBuilder(activity)
        .setTitle(activity.getString(R.string.del_history_list))
        .setMessage(activity.getString(R.string.msg_clear_history))
        .setPositiveButton(
            activity.getString(R.string.ok_btn)
        ) { dialog: DialogInterface, which: Int ->
            dialog.dismiss()

            try {
                RxAsyncTask({
                    ComicDao(ImageViewerApp.comicHistoryDb).clear()
                    // The block returns null because the listener's result type is Void?.
                    null
                }, NotImplementedResultListener()).execute()
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
        .setNegativeButton(
            activity.getString(R.string.cancel_btn)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
    val infoImg: Int = DialogHelper2.getAlertIcon(0)
    val b = ThemeUtil.isUsingLightTheme(activity)
    builder.setIcon(if (b) DialogHelper2.getAlertIcon(2) else infoImg)

    val ad: AlertDialog = builder.create()
    ad.show()
}

/**
 * show goto page dialog
 *
 */
fun ComicViewerFastActivity.showGoToPageDialog() {
    // Does nothing without a comic or with zero pages. The user enters a 1-based page in
    // 1..pageCount, which is turned into a 0-based index for getPath and the pager: entering 5
    // selects index 4. A -1 from unparsable text fails the >= 0 check and nothing moves.
    val activity = this
    val fp = activity.comicSource
    if (fp != null) {
        val pageCount = fp.getCount()
        if (pageCount == 0) return

        var msg = activity.getString(R.string.msg_input_a_page)
        // Fills the string's two format arguments with 1 and the page count.
        msg = String.format(msg, 1, fp.getCount())
        activity.showPageMoveDialog(
            activity,
            activity.getString(R.string.move_page),
            msg,
            activity.getString(R.string.ok),
            activity.getString(R.string.cancel),
            1,
            pageCount,
            object : ResultCallback2<Any?>() {
                override fun run(result: Any?) {
                    val selPageNum = result as Int?
                    if (selPageNum != null) {
                        if (selPageNum >= 0) {
                            val comic = activity.comicSource
                            if (comic != null) {
                                if (activity.galleryPager != null) {
                                    // currentPagePath is set before the pager is moved to the same
                                    // index.
                                    activity.currentPagePath = comic.getPath(selPageNum - 1)
                                    activity.galleryPager.currentItem = selPageNum - 1
                                }
                            }
                        }
                    }
                }
            })
    }
}

/**
 * show orientation dialog
 *
 */
fun ComicViewerFastActivity.showOrientationDialog() {
    // The list index is orientation + 1, mapping stored -1..2 to entries 0..3; a stored 1
    // pre-selects entry 2. A pick applies the orientation, saves it and closes the dialog; OK and
    // Cancel only close it.
    val activity = this
    val which: Int = activity.orientation + 1
    val imgOpts: Array<String> =
        activity.resources.getStringArray(R.array.imgoritents)

    val builder = RoundCornerAlertBuilder(activity)
        .setTitle(R.string.pref_imgorient_title)
        .setSingleChoiceItems(imgOpts, which) { dialog: DialogInterface?, which1: Int ->
            when (which1) {
                0 -> activity.orientation = -1
                1 -> activity.orientation = 0
                2 -> activity.orientation = 1
                3 -> activity.orientation = 2
            }
            // Applied before it is saved, so the screen reacts even if the save step is slow.
            activity.applyOrientation()
            AppPrefs.setIntPref(
                activity,
                activity.orientationPrefKey,
                activity.orientation
            )
            dialog!!.dismiss()
        }
        .setPositiveButton(
            R.string.ok
        ) { dialog: DialogInterface, which12: Int -> }
        .setNegativeButton(
            R.string.cancel
        ) { dialog: DialogInterface, which13: Int -> }
    val dlg: AlertDialog = builder.create()
    dlg.show()
}
// </editor-fold>
