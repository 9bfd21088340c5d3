/*
 * Shows the folders and files of one storage root with their sizes, and lets the user switch
 * storage, change the sort order and delete marked entries. At startup it picks a root from the
 * intent or primary external storage and asks for a search mode. startScan then runs a
 * MediaStore-based or file-IO folder scanner over currentPath. openFolder refuses to run until
 * that scanner's callback sets scanComplete. Each opened folder goes to a ReadFolderTask, while
 * fileList is reordered in place by sortList and shown by FileItemAdapter. pathStack and backStack
 * hold navigation and scroll history, and UiHandler delivers delayed redraw, count and toast
 * messages on the main thread.
 */
package org.test.flashtest.sdcardstatus.ui

import settings.AppSettings
import common.ScrollPosition
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.ListPopupWindow
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import scanner.FolderScanner
import setup.ActivitySetup
import java.io.File
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Locale
import java.util.Stack
import java.util.Vector
import java.util.concurrent.atomic.AtomicBoolean
import media.DeleteConfirmDialog
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.browser.dialog.CmdProgressDialog2
import org.test.flashtest.customview.CircleButton
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.sdcardcleaner.dialog.SearchModeSelectionDialog
import org.test.flashtest.sdcardstatus.thread.LocalFolderScanner
import org.test.flashtest.sdcardstatus.thread.MediaStoreFolderScanner
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView
import org.test.flashtest.tutorial.QuickAction
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.FileUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.ToastUtil
import org.test.flashtest.util.UIControlUtil
import org.test.flashtest.util.Util
import org.test.flashtest.util.crouton.CroutonHelper
import de.keyboardsurfer.android.widget.crouton.Crouton
import org.test.flashtest.util.lollipop.LollipopFileUtils
import app.filelist.FileEntry
import app.filelist.FolderStatsCache
import app.sysinfo.StorageStats
import dialog.BiCallback
import dialog.ResultCallback2
import app.quickaction.TutorialOverlay
import popupmenu.PopupEntry
import prefs.StoragePaths
import app.dialog.DialogHelper2
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * Implements View.OnClickListener so that the sort label, storage label, edit label, delete button
 * and floating button all route through the single onClick dispatcher below.
 */
class SDCardStatusActivity : GalaxyMenuAppCompatActivity(), View.OnClickListener {

    companion object Holder

    /**
     * Tag passed to LogUtil.d when MediaEventReceiver logs a storage event.
     */
    private val TAG = "SDCardStatusActivity"
    // preferences key names
    private val prefOpenedMenu = "pref_opened_menu"
    /**
     * Request code checked in onActivityResult; a RESULT_OK for it pops pathStack and reopens that
     * folder.
     */
    private val folderRequestCode = 1

    /**
     * Opens the sort menu when clicked, and shows the description built by sortList, such as
     * "sort->size(" plus descText plus ")".
     */
    private lateinit var sortTypeTv: TextView
    /**
     * Opens the storage chooser; it is also clicked programmatically when the user taps a folder
     * flagged as marked.
     */
    private lateinit var mountTv: TextView
    /**
     * Toggles edit mode. finishActionMode, startEditMode and onDestroyActionMode click it
     * programmatically after presetting editMode, so the toggle ends on the state they want.
     */
    private lateinit var editTv: TextView
    /**
     * Filled only by updateStorageLabels, and only while the storage root is open.
     */
    private lateinit var useSizeTv: TextView
    private lateinit var freeSizeTv: TextView
    /**
     * Shows "Files: N │". Both scanner callbacks and UiHandler message 2 write to it, and the last
     * writer wins.
     */
    lateinit var fileCntTv: TextView

    /**
     * Visible only while editMode is true; onCreate starts it as GONE.
     */
    private lateinit var editBtnLayout: ViewGroup
    /**
     * A click runs deleteSelected; it is also the single target of the delete showcase.
     */
    private lateinit var deleteLayout: ViewGroup

    lateinit var mEmptyView: View

    /**
     * Dark-theme sort menu, created lazily by buildSortPopup. Each selection sets it back to null,
     * so the next click rebuilds it.
     */
    private var sortPopup: QuickAction? = null
    /**
     * Dark-theme storage menu. It is nulled after every selection so that the next build
     * recomputes the size labels and the check marks for the current root.
     */
    private var mountPopup: QuickAction? = null
    /**
     * Inset background built once from the first GradientDrawable popup background. Both
     * light-theme ListPopupWindows reuse it.
     */
    private var popupBackground: Drawable? = null
    /**
     * Zero until the first light-theme popup computes 70% of the screen width; every later popup
     * reuses the stored value.
     */
    private var popupWidth = 0

    private lateinit var toolbar : Toolbar

    /**
     * Page tutorial overlay for id 2, anchored at the path bar. Its action listener clears it and
     * then chains to showGuide.
     */
    private var pageGuide: TutorialOverlay? = null
    private lateinit var fab: CircleButton

    /**
     * Tutorial overlay for id 13. showGuide creates it once and clears it when the user acts on
     * it.
     */
    private var dialogGuide: TutorialOverlay? = null

    /**
     * Path bar view, switched to dark mode unless the light theme is active. It is also the anchor
     * for the page tutorial.
     */
    lateinit var currentDirView: PathNavigationView

    /**
     * Localized labels used inside the sort description. They are null until onCreate loads them,
     * so a sortList call before that prints "null".
     */
    private var ascText: String? = null
    private var descText: String? = null

    /**
     * True while taps toggle an entry's locked flag instead of opening folders. Only the editTv
     * branch of onClick flips it; other code presets it and clicks editTv.
     */
    private var editMode = false

    /**
     * Double-back-to-exit state. At the root, a second back press within 2000 ms of lastBackTime
     * exits. Item taps, storage selection and the release of any non-back key clear it.
     */
    var backPressedOnce = false
    private var lastBackTime: Long = 0

    // current sort
    private var sortType = 0
    /**
     * True selects the ascending comparator and false the descending one. Choosing the already
     * active sort type flips it, and the value is persisted in AppSettings.
     */
    private var sortReversed = false

    var savedIndex = 0
    /**
     * Scroll snapshot written by saveScrollPosition on pause and before a deletion;
     * resetScrollPosition sets the position to -1.
     */
    var firstVisiblePosition = 0
    var firstVisibleTop = 0

    /**
     * Only one folder read is kept: openFolder stops the previous task before it starts the next.
     */
    private var readFolderTask: ReadFolderTask? = null

    /**
     * Holds a MediaStoreFolderScanner or a LocalFolderScanner, depending on searchMode. It is
     * stopped before each new scan and on destroy.
     */
    private var folderScanner: FolderScanner? = null

    /**
     * Chooses the layouts, and chooses whether popups are ListPopupWindows (light theme) or
     * QuickAction menus (dark theme).
     */
    private var lightTheme = false

    /**
     * Non-null while the support action mode bar is shown. Its title is "selected/total", and
     * onBackPressed closes it before navigating.
     */
    protected var actionMode: ActionMode? = null

    lateinit var fileListView: ListView
    /**
     * While one of these sequences exists and has not fired, a back press stops it instead of
     * navigating.
     */
    private var sortShowcase: MaterialShowcaseSequence? = null
    private var deleteShowcase: MaterialShowcaseSequence? = null

    /**
     * Registered in onCreate after the SD card check and unregistered in releaseResources; nulling
     * it there prevents a second unregister.
     */
    private var mediaReceiver: MediaEventReceiver? = null

    private lateinit var progressBar: ProgressBar

    /**
     * The setter is private. onDestroy nulls it, so every use goes through safe calls.
     */
    var adapter: FileItemAdapter? = null
        private set
    /**
     * Created in onCreate; onDestroy removes all of its messages and nulls it.
     */
    var uiHandler: UiHandler? = null
        private set

    // file list
    val fileList = ArrayList<FileEntry>()
    // path stack
    val pathStack = Stack<FileEntry>()
    // list of SD card directory
    val sdCardPaths = Vector<File>()

    /**
     * A value of -1 means unknown. updateStorageLabels prints only values above -1.
     */
    var totalBytes: Long = -1
    var usedBytes: Long = -1
    var freeBytes: Long = -1

    /**
     * Groups thousands with the default locale's symbols, for example 12345 becomes "12,345" under
     * comma grouping.
     */
    private val sizeFormat = DecimalFormat("#,##0")

    /**
     * Gates user actions: storage switching, edit toggles, the resume-edit clicks and refreshList
     * all do nothing while it is false. It starts false, and every use in this class is a read.
     */
    val interactive = AtomicBoolean(false)

    /**
     * Scroll positions pushed by pushScrollPosition. Storage changes and every startScan clear it
     * together with pathStack.
     */
    val backStack: Stack<ScrollPosition> = Stack()

    /**
     * Set false by startScan and true by the scanner callback. openFolder returns early while it
     * is false.
     */
    private var scanComplete = AtomicBoolean(false)

    /**
     * FAST starts MediaStoreFolderScanner and DEEP starts LocalFolderScanner. Any other value
     * makes startScan start no scanner, so scanComplete stays false.
     */
    private var searchMode = SearchModeSelectionDialog.SearchMode.FAST
    /**
     * The root of the open storage, not the folder being browsed. It changes only in onCreate and
     * in the two storage popups.
     */
    var currentPath: String = Environment.getExternalStorageDirectory().absolutePath
        private set
    /**
     * The folder opened when a scan completes. startScan resets it to the root at currentPath.
     */
    var currentDir: FileEntry = FileEntry(File(currentPath))

    /**
     * Light-theme storage chooser: a ListPopupWindow with one row for primary external storage,
     * followed by one row per sdCardPaths entry. Each row shows the total size and the used
     * percentage when they are known.
     */
    private fun showSdCardPopup(v: View) {
        // Icon theme index handed to DialogHelper2: 2 for the light theme, 0 otherwise.
        val theme = if (lightTheme) 2 else 0
        val items = ArrayList<SDCardListPopupAdapter.Item>()
        // Two-decimal percentage format, for example 42.5 becomes "42.50".
        val pf = DecimalFormat("##0.00")

        // Starting at -1 gives the internal row first, so row 0 is internal and rows 1 and up map
        // to sdCardPaths[0] and onwards.
        for (n in -1 until sdCardPaths.size) {
            var percent = -1.0
            val icon: Int
            val mpath: File
            var label: String
            val totalSize: Long
            if (n == -1) {
                icon = DialogHelper2.getPhoneIcon(theme)
                mpath = Environment.getExternalStorageDirectory()
                label = getString(R.string.sdopt_internal_sd_card)
                totalSize = StorageStats.getTotalSpace()
                val freeSize = StorageStats.getFreeSpace()
                // Used percent = (total - free) / total * 100. For example, 64 GB total and 16 GB
                // free gives 75.0. A -1 from either call leaves percent at -1, so no percentage is
                // shown.
                if (totalSize != -1L && freeSize != -1L) {
                    percent = (totalSize - freeSize) / totalSize.toDouble() * 100
                }
            } else {
                icon = DialogHelper2.getSdCardIcon(theme)
                mpath = sdCardPaths[n]
                label = getString(R.string.sdopt_external_sd_card)
                totalSize = StorageStats.getTotalSize(mpath)
                val freeSize = StorageStats.getFreeSize(mpath)
                if (totalSize != -1L && freeSize != -1L) {
                    percent = (totalSize - freeSize) / totalSize.toDouble() * 100
                }
            }

            // The size suffix is added only for a known size. trimIndent drops the blank first and
            // last lines of the raw string, leaving a newline followed by the size text.
            if (-1L != totalSize && totalSize >= 0L) {
                val ts = Formatter.formatFileSize(this, totalSize)
                label += """
                        
                        $ts
                        """.trimIndent()

                // Appends ", ", the used label, ":" and the formatted percent, for example
                // ":75.00%".
                if (percent >= 0) {
                    label += ", " + getString(R.string.used) + ":" + pf.format(percent) + "%"
                }
            }

            items.add(SDCardListPopupAdapter.Item(label, mpath.absolutePath, icon))
        }

        val adapter = SDCardListPopupAdapter(this, R.layout.sdcardstatus_sdcard_popup, items)
        // On the first call, a 1080 px wide screen gives 756 px; the value is stored at class
        // level below so later popups reuse it.
        var popupWidth = this@SDCardStatusActivity.popupWidth
        if (popupWidth == 0) {
            popupWidth = (ScreenUtil.getScreenWidth(this) * 0.7).toInt()
        }

        val popup = ListPopupWindow(this)
        popup.setAdapter(adapter)
        // The WRAP_CONTENT width is overridden by setContentWidth further down whenever a positive
        // width is known.
        popup.setWidth(ListPopupWindow.WRAP_CONTENT)
        popup.setHeight(ListPopupWindow.WRAP_CONTENT)
        popup.setAnchorView(v)
        popup.setModal(true)

        // set popup background emulate by drawable
        try {
            // Only a GradientDrawable default background is replaced. The replacement is built
            // once, inset 10 dp on the left, right and bottom, and cached in popupBackground.
            val bkgrd = popup.background
            if (bkgrd is GradientDrawable) {
                if (this@SDCardStatusActivity.popupBackground == null) {
                    this@SDCardStatusActivity.popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, popup.background)
                    val insetH = ScreenUtil.convertDpToPixel(10f).toInt()
                    val insetV = ScreenUtil.convertDpToPixel(10f).toInt()
                    this@SDCardStatusActivity.popupBackground = InsetDrawable(
                        this@SDCardStatusActivity.popupBackground,
                        insetH,
                        0,
                        insetH,
                        insetV
                    )
                }
                if (this@SDCardStatusActivity.popupBackground != null)
                    popup.setBackgroundDrawable(this@SDCardStatusActivity.popupBackground)
            }
        } catch (e: Exception) {
            // A failure here is only logged; the popup still shows with its default background.
            LogUtil.e(e)
        }

        if (popupWidth > 0) {
            this.popupWidth = popupWidth
            popup.setContentWidth(popupWidth)
        }

        // Ignores out-of-range positions, missing paths and clicks while interactive is false. The
        // popup is dismissed in every case.
        popup.setOnItemClickListener(AdapterView.OnItemClickListener { a, v, position, id ->
            if (position >= 0 && position < items.size) {
                val item = items[position]
                if (StringUtils.isNotNull(item.path) && interactive.get()) {
                    val dpath = File(item.path!!)
                    // A path that no longer exists or is not a directory is skipped without a
                    // message.
                    if (dpath.exists() && dpath.isDirectory()) {
                        try {
                            // Tells the user whether the chosen folder is the primary external
                            // storage or an external card.
                            val isInternal = org.test.flashtest.util.FileUtil.isEqualsFolder(
                                Environment.getExternalStorageDirectory(),
                                dpath
                            )
                            Crouton.cancelAllCroutons()
                            CroutonHelper.show(
                                this,
                                if (isInternal)
                                    getString(R.string.sdcard_status_it_is_internal_storage)
                                else
                                    getString(R.string.sdcard_status_it_is_external_sdcard)
                            )
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        // clear old stack
                        this@SDCardStatusActivity.pathStack.clear()
                        // The history belongs to the previous root, so both stacks are emptied
                        // before the new root opens.
                        this@SDCardStatusActivity.backStack.clear()
                        // Another storage is scanned anew; the open one only returns to its root.
                        if (dpath.absolutePath != currentPath) {
                            currentPath = dpath.absolutePath
                            // startScan sets scanComplete false, so for a new storage the
                            // openFolder call below returns at once and the scan callback opens
                            // the root. For the storage already open, openFolder reopens its root
                            // directly.
                            startScan()
                        }
                        // open directory
                        openFolder(FileEntry(dpath), false)
                        // scroll to top
                        this@SDCardStatusActivity.fileListView
                            .postDelayed({
                                // Runs 500 ms later and is skipped once the activity is finishing.
                                if (!this@SDCardStatusActivity.isFinishing)
                                    this@SDCardStatusActivity.fileListView.setSelectionFromTop(
                                        0,
                                        0
                                    )
                            }, 500)
                    }
                }
            }
            popup.dismiss()
        })

        popup.show()
    }

    /**
     * Dark-theme storage chooser built as a QuickAction, with the same rows and labels as
     * showSdCardPopup. Its listener dismisses and nulls the menu after each selection, so the next
     * click rebuilds it.
     */
    private fun buildMountPopup() {
        val pf = DecimalFormat("##0.00")
        if (mountPopup == null) {
            mountPopup = QuickAction(this, 1)
            // select menu listener
            mountPopup!!.setOnItemSelectListener { source, pos, actionId ->
                this@SDCardStatusActivity.backPressedOnce = false
                // Each row carries its storage path, set when the row was added below.
                val action = source.getItem(pos)
                val mpath = action.getPath()
                if (StringUtils.isNotNull(mpath) && this@SDCardStatusActivity.interactive.get()) {
                    val dpath = File(mpath)

                    if (dpath.exists() && dpath.isDirectory()) {
                        // Choosing the storage that is already open only closes the menu; no
                        // rescan happens.
                        if (dpath.absolutePath == currentPath) {
                            mountPopup?.dismiss()
                            mountPopup = null
                            return@setOnItemSelectListener
                        }
                        try {
                            // Tells the user whether the chosen folder is internal storage or an
                            // external card.
                            val isInternal = org.test.flashtest.util.FileUtil.isEqualsFolder(
                                Environment.getExternalStorageDirectory(),
                                dpath
                            )
                            Crouton.cancelAllCroutons()
                            CroutonHelper.show(
                                this,
                                if (isInternal)
                                    getString(R.string.sdcard_status_it_is_internal_storage)
                                else
                                    getString(R.string.sdcard_status_it_is_external_sdcard)
                            )

                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        // scroll to top
                        this@SDCardStatusActivity.fileListView
                            .postDelayed({
                                // Resets the list to the top 500 ms later, unless the activity is
                                // finishing.
                                if (!this@SDCardStatusActivity.isFinishing)
                                    this@SDCardStatusActivity.fileListView.setSelectionFromTop(
                                        0,
                                        0
                                    )
                            }, 500)

                        try {
                            val qa = mountPopup
                            if (qa != null) {
                                // Checks only the chosen row; for example, pos 1 of three rows
                                // gives false, true, false.
                                val ecnt = qa.getActionItemCount()
                                var n = 0
                                while (n < ecnt) {
                                    if (n == pos) {
                                        qa.setItemChecked(n, true)
                                    } else {
                                        qa.setItemChecked(n, false)
                                    }
                                    n++
                                }
                            }
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }
                        // The stacks are not cleared here directly: startScan clears pathStack and
                        // backStack itself, and its callback opens the new root.
                        currentPath = dpath.absolutePath
                        startScan()
                    }
                }
                // Reached for every selection, including missing paths or a non-interactive state.
                mountPopup?.dismiss()
                mountPopup = null
            }

            // Same row layout as the light popup: n = -1 is primary external storage, and then one
            // row per sdCardPaths entry.
            for (n in -1 until sdCardPaths.size) {
                var percent = -1.0
                val mpath: File
                var label: String
                val totalSize: Long
                if (n == -1) {
                    mpath = Environment.getExternalStorageDirectory()
                    label = getString(R.string.sdopt_internal_sd_card)
                    totalSize = StorageStats.getTotalSpace()
                    val freeSize = StorageStats.getFreeSpace()
                    if (totalSize != -1L && freeSize != -1L) {
                        percent = (totalSize - freeSize) / totalSize.toDouble() * 100
                    }
                } else {
                    mpath = sdCardPaths[n]
                    label = getString(R.string.sdopt_external_sd_card)
                    totalSize = StorageStats.getTotalSize(mpath)
                    val freeSize = StorageStats.getFreeSize(mpath)
                    if (totalSize != -1L && freeSize != -1L) {
                        percent = (totalSize - freeSize) / totalSize.toDouble() * 100
                    }
                }

                if (-1L != totalSize && totalSize >= 0L) {
                    val ts = Formatter.formatFileSize(this, totalSize)
                    label += """
                        
                        $ts
                        """.trimIndent()

                    if (percent >= 0) {
                        label += ", " + getString(R.string.used) + ":" + pf.format(percent) + "%"
                    }
                }

                // The row id is n, so the internal row has id -1. The path is stored on the entry
                // for the listener to read.
                val action = PopupEntry(n, label, getResources().getDrawable(R.drawable.defapp_setting_icon_check))
                action.setSelectable(true)
                action.setPath(mpath.absolutePath)
                // Rows are added to a popup that does not exist yet only when mountPopup is null
                // here, which the safe calls absorb.
                mountPopup?.addItem(action)
                // Only the row for the storage that is currently open starts checked.
                run {
                    // Checks the row just added only if it is the storage currently open.
                    val qa = mountPopup
                    if (qa != null)
                        qa.setItemChecked(qa.getActionItemCount() - 1, mpath.absolutePath == currentPath)
                }
            }
        }
    }

    /**
     * Dark-theme sort menu with four rows. Each row's action id, 1 to 4, equals the sortType value
     * it selects.
     */
    private fun buildSortPopup() {
        if (sortPopup == null) {
            sortPopup = QuickAction(this, 1)
            // select menu listener
            sortPopup!!.setOnItemSelectListener { source, pos, actionId ->
                source.getItem(pos)
                // Choosing the active type flips sortReversed; choosing another type keeps the
                // current direction. For example, with sortType 3 and sortReversed false, choosing
                // name again sets sortReversed true, which gives ascending names.
                val oldSortType = sortType
                when (actionId) {
                    1 ->
                        // sort by size
                        sortType = 1
                    2 ->
                        // sort by child count
                        sortType = 2
                    3 ->
                        // sort by name
                        sortType = 3
                    4 ->
                        // sort by modified date
                        sortType = 4
                }
                if (oldSortType == sortType) {
                    // same sort type, then reverse order
                    sortReversed = !sortReversed
                }
                // Persisted so that onCreate restores the same order next time.
                AppSettings.getInstance().sdcardStatusSortType = (sortType)
                AppSettings.getInstance().sdcardStatusSortReversed = (sortReversed)
                // refreshList re-sorts only on the main thread while interactive is true.
                refreshList()
                if (sortPopup != null) {
                    sortPopup!!.dismiss()
                }
                // Nulled so that the next click builds a fresh menu.
                sortPopup = null
            }

            // The titles are added in type order, so each row's id matches the when branches
            // above.
            for (type in 1..4) {
                var title = ""
                when (type) {
                    1 -> title = getString(R.string.sort_by_size)
                    2 -> title = getString(R.string.sort_by_count)
                    3 -> title = getString(R.string.sort_by_name)
                    4 -> title = getString(R.string.sort_by_date)
                }
                val action = PopupEntry(type, title)
                action.setSelectable(true)
                sortPopup?.addItem(action)
            }
        }
    }

    /**
     * Light-theme sort menu, built fresh on every show as a ListPopupWindow of the same four
     * titles in the same order.
     */
    private fun showSortPopup(v: View) {
        // sort popup menu
        val sortStrings = ArrayList<String>()
        for (type in 1..4) {
            var title = ""
            when (type) {
                1 -> title = getString(R.string.sort_by_size)
                2 -> title = getString(R.string.sort_by_count)
                3 -> title = getString(R.string.sort_by_name)
                4 -> title = getString(R.string.sort_by_date)
            }
            sortStrings.add(title)
        }

        // The row positions of this adapter are 0 to 3, in the order of the titles above.
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, sortStrings)
        var popupWidth = this@SDCardStatusActivity.popupWidth
        if (popupWidth == 0) {
            popupWidth = (ScreenUtil.getScreenWidth(this) * 0.7).toInt()
        }

        val popup = ListPopupWindow(this)
        popup.setAdapter(adapter)
        popup.setWidth(ListPopupWindow.WRAP_CONTENT)
        popup.setHeight(ListPopupWindow.WRAP_CONTENT)
        popup.setAnchorView(v)
        popup.setModal(true)

        // set popup background emulate by drawable
        try {
            val bkgrd = popup.background
            if (bkgrd is GradientDrawable) {
                if (this@SDCardStatusActivity.popupBackground == null) {
                    this@SDCardStatusActivity.popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, popup.background)
                    val insetH = ScreenUtil.convertDpToPixel(10f).toInt()
                    val insetV = ScreenUtil.convertDpToPixel(10f).toInt()
                    this@SDCardStatusActivity.popupBackground = InsetDrawable(
                        this@SDCardStatusActivity.popupBackground,
                        insetH,
                        0,
                        insetH,
                        insetV
                    )
                }
                if (this@SDCardStatusActivity.popupBackground != null)
                    popup.setBackgroundDrawable(this@SDCardStatusActivity.popupBackground)
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        if (popupWidth > 0) {
            this.popupWidth = popupWidth
            popup.setContentWidth(popupWidth)
        }

        popup.setOnItemClickListener(AdapterView.OnItemClickListener { a, v, position, id ->
            val pos = position + 1
            val oldSortType = sortType
            when (pos) {
                1 ->
                    // sort by size
                    sortType = 1
                2 ->
                    // sort by child count
                    sortType = 2
                3 ->
                    // sort by name
                    sortType = 3
                4 ->
                    // sort by date
                    sortType = 4
            }
            // As in the dark menu, choosing the active type flips the direction instead of
            // changing the type.
            if (oldSortType == sortType) {
                // same sort type, then reverse order
                sortReversed = !sortReversed
            }
            AppSettings.getInstance().sdcardStatusSortType = (sortType)
            AppSettings.getInstance().sdcardStatusSortReversed = (sortReversed)
            refreshList()

            // Also dismisses and clears any dark-theme sort menu that is still held.
            if (sortPopup != null) {
                sortPopup!!.dismiss()
            }
            sortPopup = null

            popup.dismiss()
        })

        popup.show()

    }

    /**
     * Floating-button menu. It inflates the same menu resource as the toolbar, runs
     * onPrepareOptionsMenu on it so the graph item is hidden, and forwards clicks to
     * onOptionsItemSelected.
     */
    private fun showFabMenu(anchor: View) {
        // The dark popup style wrapper is used only with the dark theme on devices for which
        // LollipopFileUtils.isAndroid7 returns true.
        val popup = if (!lightTheme && LollipopFileUtils.isAndroid7()) {
            val wrapper = ContextThemeWrapper(this, R.style.AC_Dark_PopupMenu)
            PopupMenu(wrapper, anchor)
        } else {
            PopupMenu(this, anchor)
        }
        popup.setOnMenuItemClickListener { item ->
            onOptionsItemSelected(item)
            true
        }
        popup.inflate(R.menu.sdcardstatus_menu)
        val menu = popup.menu
        onPrepareOptionsMenu(menu)
        popup.show()
    }

    /**
     * Shows the delete tutorial step at most once per id. It is skipped when showcases are
     * unsupported, when the sequence has already fired or exists, or when hasMarkerFile finds a
     * marker in StoragePaths.checkDir.
     */
    private fun showDeleteShowcase() {
        if (!Util.isSupportShowCase())
            return

        val acId = "SHOWCASE_SDCARD_STATUS_DELETE"
        if (!MaterialShowcaseSequence.hasFired(this, acId) && deleteShowcase == null) {
            if (MaterialShowcaseSequence.hasMarkerFile(this, StoragePaths.checkDir, ".sdcardStatusDelTutorial", acId)) {
                return
            }

            val config = ShowcaseConfig()
            config.setDelay(300L)
            config.setMaskColor(ColorUtil.getAccentColor(this))
            val sequence = MaterialShowcaseSequence(this, acId)
            // Stored before starting so onBackPressed can stop it while it has not fired.
            deleteShowcase = sequence
            sequence.setConfig(config)

            var title = ""
            var txt = String.format(
                "\"%s\"\n%s",
                getString(com.dalvero.myedit.R.string.delete),
                getString(R.string.tooltip_delete_explain)
            )
            var btnTxt1 = getString(R.string.ok)
            var btnTxt2 = getString(R.string.stop)
            val locale = Locale.getDefault()
            // The stop button label is uppercased in the default locale.
            btnTxt2 = btnTxt2.uppercase(locale)
            sequence.addSequenceItem(deleteLayout, title, txt, btnTxt1, btnTxt2, true)

            sequence.start()
        }
    }

    /**
     * Three-step tutorial, in this order: the storage list label, the edit label, and the sort
     * label. It uses the same once-only checks as the delete showcase, under its own id and
     * marker.
     */
    private fun showSortShowcase() {
        if (!Util.isSupportShowCase())
            return

        val acId = "SHOWCASE_SDCARD_STATUS"
        if (!MaterialShowcaseSequence.hasFired(this, acId) && sortShowcase == null) {
            if (MaterialShowcaseSequence.hasMarkerFile(this, StoragePaths.checkDir, ".sdcardStatusTutorial", acId)) {
                return
            }

            val config = ShowcaseConfig()
            config.setDelay(300L)
            config.setMaskColor(ColorUtil.getAccentColor(this))
            val sequence = MaterialShowcaseSequence(this, acId)
            // Stored so onBackPressed can stop the sequence before it has fired.
            sortShowcase = sequence
            sequence.setConfig(config)

            var title = ""
            var txt = String.format(
                "\"%s\"\n%s",
                getString(R.string.storage_list),
                getString(R.string.storage_list_explain)
            )
            var btnTxt1 = getString(R.string.ok)
            var btnTxt2 = getString(R.string.stop)
            var locale = Locale.getDefault()
            btnTxt2 = btnTxt2.uppercase(locale)
            sequence.addSequenceItem(mountTv, title, txt, btnTxt1, btnTxt2, true)

            txt = String.format(
                "\"%s\"\n%s",
                getString(R.string.edit),
                getString(R.string.sdcard_status_edit_explain)
            )
            btnTxt1 = getString(R.string.ok)
            btnTxt2 = getString(R.string.stop)
            locale = Locale.getDefault()
            btnTxt2 = btnTxt2.uppercase(locale)
            sequence.addSequenceItem(editTv, title, txt, btnTxt1, btnTxt2, true)

            txt = String.format(
                "\"%s\"\n%s",
                getString(R.string.sort_type),
                getString(R.string.tooltip_sort_explain)
            )
            btnTxt1 = getString(R.string.ok)
            btnTxt2 = getString(R.string.stop)
            locale = Locale.getDefault()
            btnTxt2 = btnTxt2.uppercase(locale)
            sequence.addSequenceItem(sortTypeTv, title, txt, btnTxt1, btnTxt2, true)

            // Started once all three steps are added; each step shows after the 300 ms delay set
            // in the config.
            sequence.start()
        }
    }

    private fun loadAd() {

    }

    // Wrapper for sort; an entry flagged as checked at the top stays in place

    private fun sortNameAsc(list: MutableList<FileEntry>) {
        // Sorts a copied array from checkStart to the end, so a first entry whose checked flag is
        // set stays at index 0. The result is written back through the list iterator, so the same
        // list object holds the new order.
        if (list.size > 0) {
            val first = list.getOrNull(0)
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            // Arrays.sort on objects is stable, so entries that compare equal keep their previous
            // relative order; the end index of the range is exclusive.
            java.util.Arrays.sort(arr, checkStart, arr.size, NameAscComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Same steps as sortNameAsc with the descending name comparator. list[0] cannot fail because
     * size > 0 was checked first.
     */
    private fun sortNameDesc(list: MutableList<FileEntry>) {
        if (list.size > 0) {
            val first = list[0]
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            java.util.Arrays.sort(arr, checkStart, arr.size, NameDescComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Same steps with the ascending size comparator; a checked first entry stays in place.
     */
    private fun sortSizeAsc(list: MutableList<FileEntry>) {
        if (list.size > 0) {
            val first = list.getOrNull(0)
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            java.util.Arrays.sort(arr, checkStart, arr.size, SizeAscComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Same steps with the descending size comparator, used by the default (not reversed) size
     * sort.
     */
    private fun sortSizeDesc(list: MutableList<FileEntry>) {
        if (list.size > 0) {
            val first = list[0]
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            java.util.Arrays.sort(arr, checkStart, arr.size, SizeDescComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Same steps with the ascending child-count comparator.
     */
    private fun sortChildCountAsc(list: MutableList<FileEntry>) {
        if (list.size > 0) {
            val first = list.getOrNull(0)
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            java.util.Arrays.sort(arr, checkStart, arr.size, ChildCountAscComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Same steps with the descending child-count comparator.
     */
    private fun sortChildCountDesc(list: MutableList<FileEntry>) {
        if (list.size > 0) {
            val first = list[0]
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            java.util.Arrays.sort(arr, checkStart, arr.size, ChildCountDescComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Same steps with the ascending modified-date comparator.
     */
    private fun sortModifiedAsc(list: MutableList<FileEntry>) {
        if (list.size > 0) {
            val first = list[0]
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            java.util.Arrays.sort(arr, checkStart, arr.size, ModifiedAscComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Same steps with the descending modified-date comparator.
     */
    private fun sortModifiedDesc(list: MutableList<FileEntry>) {
        if (list.size > 0) {
            val first = list[0]
            val checkStart = if (first != null && first.checked) 1 else 0
            val arr = list.toTypedArray<FileEntry>()
            java.util.Arrays.sort(arr, checkStart, arr.size, ModifiedDescComparator())
            val listIter = list.listIterator()
            for (i in arr.indices) {
                listIter.next()
                listIter.set(arr[i])
            }
        }
    }

    /**
     * Sets the action mode title to "selected/total", with the total taken from
     * adapter.countFiles(); for example, 3 of 40 files gives "3/40". The title is blank if the
     * adapter is gone, and nothing happens without an action mode.
     */
    private fun updateActionTitle(selected: Int) {
        if (actionMode != null) {
            if (this@SDCardStatusActivity.adapter != null)
                actionMode?.setTitle("$selected/${this@SDCardStatusActivity.adapter!!.countFiles()}")
            else
                actionMode?.setTitle("")
        }
    }

    /**
     * Runs only on the main thread and only while interactive; calls from other threads are
     * dropped, not posted.
     */
    private fun refreshList() {
        if (Looper.getMainLooper() == Looper.myLooper() && interactive.get()) {
            // a full re-sort follows, so drop a pending delayed invalidate
            uiHandler?.removeMessages(5)

            try {
                // Sorts fileList in place. The adapter was built on this same list, so
                // notifyDataSetChanged shows the new order.
                sortList(fileList)
            } catch (e: Exception) {
                LogUtil.e(e)
            }

            adapter?.notifyDataSetChanged()
            // Queues message 5, so the views are invalidated one second after the last refresh.
            scheduleUiUpdate()
        }
    }

    /**
     * Leaves action mode, then rescans currentPath from scratch, discarding history and cached
     * stats.
     */
    private fun refresh() {
        finishActionMode(true)
        startScan()
    }

    /**
     * Stores the first visible row and its top pixel offset, or offset 0 when no row is laid out.
     */
    private fun saveScrollPosition() {
        firstVisiblePosition = fileListView.firstVisiblePosition
        val v = fileListView.getChildAt(0)
        firstVisibleTop = if (v == null) 0 else v.top
    }

    /**
     * Shows tutorial 13 and returns true only if it was shown by this call. The runnable runs
     * after the user acts on the overlay, unless the activity is finishing.
     */
    private fun showGuide(runnable: java.lang.Runnable?): Boolean {
        val main: View? = window.decorView.rootView
        if (main != null && TutorialOverlay.shouldShowTutorial(this, 13)) {
            if (dialogGuide == null) {
                dialogGuide = TutorialOverlay(this, 13)
                dialogGuide!!.setActionListener {
                    dialogGuide?.dismiss()
                    dialogGuide = null
                    if (!isFinishing && runnable != null) {
                        runnable.run()
                    }
                }
            }
            if (dialogGuide != null && !dialogGuide!!.isShowing()) {
                dialogGuide?.showAtAnchor(main)
                return true
            }
        }
        return false
    }

    /**
     * Sorts a copy of returnList and then replaces its contents, so the caller's list keeps its
     * identity. sortReversed true means ascending and false means descending. For example,
     * sortType 1 with sortReversed false orders the largest first and sets the label "sort->size("
     * plus descText plus ")".
     */
    fun sortList(returnList: MutableList<FileEntry>) {
        val list = ArrayList<FileEntry>()
        list.addAll(returnList)
        // Stays "sort->" for a sortType outside 1 to 4, and the order is left unchanged.
        var s = "sort->"
        when (sortType) {
            1 -> {
                val base = "sort->" + "size"
                if (sortReversed) {
                    s = "$base($ascText)"
                    sortSizeAsc(list)
                } else {
                    s = "$base($descText)"
                    sortSizeDesc(list)
                }
            }

            2 -> {
                val base = "sort->" + "count"
                if (sortReversed) {
                    s = "$base($ascText)"
                    sortChildCountAsc(list)
                } else {
                    s = "$base($descText)"
                    sortChildCountDesc(list)
                }
            }

            3 -> {
                val base = "sort->" + "name"
                if (sortReversed) {
                    s = "$base($ascText)"
                    sortNameAsc(list)
                } else {
                    s = "$base($descText)"
                    sortNameDesc(list)
                }
            }

            4 -> {
                val base = "sort->" + "date"
                if (sortReversed) {
                    s = "$base($ascText)"
                    sortModifiedAsc(list)
                } else {
                    s = "$base($descText)"
                    sortModifiedDesc(list)
                }
            }
        }

        // Rewrites the caller's list in one pass, after the sort has finished on the copy.
        returnList.clear()
        returnList.addAll(list)

        val sortText = s
        // runOnUiThread runs the label update directly on the main thread and posts it otherwise.
        runOnUiThread {
            if (!isFinishing)
                sortTypeTv.setText(sortText)
        }
    }

    /**
     * Starts a full rescan of currentPath. It clears cached folder stats and history, marks the
     * scan incomplete, and stops any running scanner before starting the one for searchMode. The
     * scanner callback marks the scan complete, shows the count when it is non-null, and opens
     * currentDir.
     */
    fun startScan() {
        // Reset all cached folder stats
        FolderStatsCache.clear()

        pathStack.clear()
        backStack.clear()
        scanComplete.set(false)
        folderScanner?.stopTask()

        // Resetting to the root means the completion callback opens the storage root, not the last
        // folder browsed.
        currentDir = FileEntry(File(currentPath))

        if (searchMode == SearchModeSelectionDialog.SearchMode.FAST) {
            // Fast scan using MediaStore
            val scanner = MediaStoreFolderScanner(
                this,
                currentPath,
                false,
                false
            ) { fileCount ->
                LogUtil.d("MediaStoreFolderScanner \uc644\ub8cc")
                // Set before openFolder below, so that its scanComplete check passes.
                scanComplete.set(true)

                fileCount?.let {
                    // For example, a count of 1234 shows "Files: 1,234 │".
                    fileCntTv.text = "Files: ${sizeFormat.format(it)} │"
                }

                openFolder(currentDir, false)
            }
            scanner.start()
            // Kept so the next startScan or releaseResources can stop it.
            folderScanner = scanner
            // Returning here ensures that only one scanner starts per call.
            return
        }
        if (searchMode == SearchModeSelectionDialog.SearchMode.DEEP) {
            // Deep scan using Java File IO
            val scanner = LocalFolderScanner(
                this,
                currentPath,
                false,
                false
            ) { fileCount ->
                LogUtil.d("MediaStoreFolderScanner \uc644\ub8cc")
                // As in the FAST branch, completion is marked before the root is opened.
                scanComplete.set(true)

                fileCount?.let {
                    fileCntTv.text = "Files: ${sizeFormat.format(it)} │"
                }

                // Opens the root at currentDir once the deep scan reports completion.
                openFolder(currentDir, false)
            }
            scanner.start()
            folderScanner = scanner
        }
    }

    /**
     * Ignored until the current scan has finished. Otherwise it leaves action mode, stops the
     * previous ReadFolderTask and starts one for newDir. backPressed is passed through; it is true
     * from back navigation and from onActivityResult.
     */
    fun openFolder(newDir: FileEntry, backPressed: Boolean) {
        if (!scanComplete.get())
            return

        finishActionMode(true)

        readFolderTask?.stopTask()
        readFolderTask = ReadFolderTask(this, newDir, backPressed)
        // Started with a one-element array of nulls as its parameters.
        readFolderTask?.startTask(*arrayOfNulls<Void>(1))
    }

    /**
     * Debounce: removing the pending message 5 first means a burst of calls produces one
     * invalidateViews, 1000 ms after the last call.
     */
    fun scheduleUiUpdate() {
        uiHandler?.removeMessages(5)
        uiHandler?.sendEmptyMessageDelayed(5, 1000)
    }

    /**
     * Shows files plus folders as one number; for example, 10 files and 5 folders gives "Files: 15
     * │".
     */
    private fun updateFileCount(files: Int, folders: Int) {
        fileCntTv.text = "Files: ${sizeFormat.format(files + folders)} │"
    }

    /**
     * Returns true only if an action mode was closed, which lets onBackPressed treat the press as
     * handled. With cancelEdit and interactive, editMode is preset to true, so the editTv click
     * toggles it off, hides the edit buttons and unlocks entries.
     */
    fun finishActionMode(cancelEdit: Boolean): Boolean {
        if (actionMode != null) {
            actionMode?.finish()
            // Cleared before the click below, so the finishActionMode(false) call made from the
            // edit-off branch finds no action mode and returns false.
            actionMode = null
            adapter?.clearSelection()
            // resume edit mode
            if (cancelEdit && interactive.get()) {
                this@SDCardStatusActivity.editMode = true
                editTv.performClick()
            }
            return true
        }
        return false
    }

    /**
     * Updates the labels only at the storage root (pathStack holding exactly one entry) and only
     * when updateUi is true. A byte count of -1 leaves its label unchanged.
     */
    fun updateStorageLabels(updateUi: Boolean) {
        if (pathStack.size == 1 && updateUi) {
            if (usedBytes > -1) {
                val s = Formatter.formatFileSize(this, usedBytes)
                useSizeTv.text = "Used: $s |"
            }
            if (freeBytes > -1) {
                val s = Formatter.formatFileSize(this, freeBytes)
                freeSizeTv.text = "Free: $s"
            }
        }
    }

    /**
     * Presets editMode to false so the editTv click toggles it on, shows the edit buttons and
     * starts the action mode.
     */
    protected fun startEditMode() {
        if (interactive.get()) {
            editMode = false
            editTv.performClick()
        }
    }

    /**
     * Collects the absolute paths of entries whose locked flag is true and checked flag is false.
     * With none, it shows a toast and stops. After confirmation, it saves the scroll position and
     * hands the paths to CmdProgressDialog2 with a BackNavigationCallback for this activity.
     */
    fun deleteSelected() {
        val list = ArrayList<String>()
        fileList.forEach { fe ->
            if (fe.locked && !fe.checked) {
                list.add(fe.file.absolutePath)
            }
        }
        if (list.size == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
            return
        }
        val dlg = DeleteConfirmDialog(this, false, object : BiCallback<Boolean, Boolean>() {
            override fun onResult(res1: Boolean?, res2: Boolean?) {
                // Only an explicit true first result proceeds; null or false does nothing.
                if (res1 != null && res1) {
                    saveScrollPosition()
                    CmdProgressDialog2.showProgress(
                        this@SDCardStatusActivity,
                        3,
                        getString(R.string.delete_job),
                        "",
                        list,
                        BackNavigationCallback(this@SDCardStatusActivity)
                    )
                }
            }
        })
        // The dialog classifies the paths before it is shown.
        dlg.classifyPaths(list)
        dlg.showDialog()
    }

    /**
     * For folderRequestCode with RESULT_OK, pops the top of pathStack and reopens it with
     * backPressed true. An empty stack is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == folderRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
               if(pathStack.size > 0) {
                var dir = pathStack.pop()
                openFolder(dir, true)
               }
            }
        }
    }

    /**
     * Handles a back press in this order: stop an unfired sort showcase, stop an unfired delete
     * showcase, close action mode, go up one folder, and only at the root use a double press to
     * exit.
     */
    override fun onBackPressed() {
        if (sortShowcase != null && !sortShowcase!!.hasFired()) {
            sortShowcase?.stop()
            sortShowcase = null
            return
        }
        if (deleteShowcase != null && !deleteShowcase!!.hasFired()) {
            deleteShowcase?.stop()
            deleteShowcase = null
            return
        }

        // first, finish the action mode if active
        if (!finishActionMode(true)) {
            // The top of pathStack is the current folder, so it is popped and then the parent is
            // popped and reopened. For example, [root, A, B] pops B, opens A and leaves [root].
            if (pathStack.size > 1) {
                // up to parent
                pathStack.pop()
                val parent = pathStack.pop()
                openFolder(parent, true)

            } else {
                // A second press within 2000 ms of the first (for example, at 1.5 s) exits.
                // Otherwise the flag is reset so the block below starts a new two-second window.
                if (backPressedOnce && lastBackTime + 2000 > System.currentTimeMillis()) {
                    try {
                        super.onBackPressed()
                    } catch (e: Exception) {
                        LogUtil.e(e)
                        // If the default back handling throws, the activity is finished directly.
                        finish()
                    }

                } else {
                    backPressedOnce = false
                }
                // Arms the exit window and tells the user a second press closes the screen.
                if (!backPressedOnce) {
                    backPressedOnce = true
                    ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT)
                    lastBackTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Single click dispatcher. Clicks while finishing are ignored, and any exception is only
     * logged.
     */
    override fun onClick(v: View) {
        if (!isFinishing) {
            try {
                // The light theme gets a fresh ListPopupWindow; the dark theme gets the
                // QuickAction menu.
                if (sortTypeTv == v) {
                    if (lightTheme) {
                        showSortPopup(v)
                    } else {
                        buildSortPopup()
                        sortPopup?.show(v)
                    }
                } else if (mountTv == v) {
                    // Storage switching is allowed only while interactive.
                    if (interactive.get()) {
                        if (lightTheme) {
                            showSdCardPopup(v)
                        } else {
                            buildMountPopup()
                            mountPopup?.show(v)
                        }
                    }
                } else if (editTv == v) {
                    if (interactive.get()) {
                        // Entering edit mode shows the edit buttons, may show the delete showcase
                        // and starts an action mode if none exists. Leaving clears every entry's
                        // locked flag and closes the action mode.
                        editMode = !editMode
                        if (editMode) {
                            editBtnLayout.setVisibility(View.VISIBLE)

                            showDeleteShowcase()

                            if (actionMode == null) {
                                val callback = object : ActionMode.Callback {
                                    // Also runs when the user or the system closes the bar. With
                                    // interactive true, it presets editMode to true so the click
                                    // below turns edit mode off and resets the locks.
                                    override fun onDestroyActionMode(mode: ActionMode) {
                                        actionMode = null
                                        adapter?.clearSelection()

                                        // resume edit mode
                                        if (interactive.get()) {
                                            editMode = true
                                            editTv.performClick()
                                        }
                                    }

                                    // There are no menu items, so returning false handles no
                                    // clicks.
                                    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                                        return false
                                    }

                                    // Returning true lets the action mode start; the bar carries
                                    // only the title.
                                    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                                        return true
                                    }

                                    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                                        return false
                                    }
                                }
                                // Stored so finishActionMode and onBackPressed can close it later.
                                actionMode = startSupportActionMode(callback)
                            }

                            // Shows the current selection count in the new bar.
                            adapter?.let { updateActionTitle(it.getSelectedCount()) }

                        } else {
                            editBtnLayout.setVisibility(View.GONE)
                            // Unlocks every entry so no selection survives leaving edit mode.
                            for (i in 0 until fileList.size) {
                                val fe = fileList[i]
                                fe.locked = false
                            }
                            finishActionMode(false)
                        }
                        // The adapter switches its row mode and redraws all rows for the new
                        // state.
                        adapter?.apply {
                            setSelectionMode(editMode)
                            setRefreshPending(true)
                            notifyDataSetChanged()
                        }
                    }
                } else if (deleteLayout == v) {
                    deleteSelected()
                } else if (fab == v) {
                    showFabMenu(v)
                }

            } catch (e: Exception) {
                LogUtil.e(e)
            }

        }
    }

    /**
     * Reads the current scroll position, reapplies it, and then reapplies the app language through
     * Util.changeLanguage.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        firstVisiblePosition = fileListView.firstVisiblePosition
        val v = fileListView.getChildAt(0)
        firstVisibleTop = if (v == null) 0 else v.top
        fileListView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop)
        Util.changeLanguage(this)
    }

    /**
     * Setup order matters here: the theme is set before super.onCreate, the layout before
     * findViewById, and the receiver and handler before scanning. The scan itself waits for the
     * search mode dialog.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        val theme = AppSettings.getInstance().appTheme
        // App theme values 2 and 3 switch to this style before the window is created.
        if (theme == 2 || theme == 3) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark)
        }
        // Window features have to be requested before content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        super.onCreate(savedInstanceState)
        this@SDCardStatusActivity.lightTheme = ThemeUtil.isUsingLightTheme(this)

        if (this@SDCardStatusActivity.lightTheme) {
            setContentView(R.layout.sdcardstatus_layout_light)
        } else {
            setContentView(R.layout.sdcardstatus_layout)
        }

        // Without a readable SD card, the activity closes before any receiver or handler exists,
        // and onDestroy's null checks cover that case.
        if (!FileUtil.isSDCardAvailable()) {
            ToastUtil.show(this, R.string.msg_cannot_read_sdcard, Toast.LENGTH_SHORT)
            finish()
            return
        }

        uiHandler = UiHandler(this)

        mediaReceiver = MediaEventReceiver()
        // From here on, any eject, removal, unmount or share event closes the activity.
        registerReceiver(mediaReceiver, mediaReceiver!!.createFilter())


        // Restores the sort last chosen in either sort menu.
        sortType = AppSettings.getInstance().sdcardStatusSortType
        sortReversed = AppSettings.getInstance().sdcardStatusSortReversed

        toolbar = findViewById(R.id.toolBar)
        toolbar.inflateMenu(R.menu.sdcardstatus_menu)
        setSupportActionBar(toolbar)
        // force hide when showing in activity
        val actionBar = getSupportActionBar()
        actionBar?.hide()

        setupGalaxyMenu()

        this@SDCardStatusActivity.currentDirView = findViewById(R.id.currentDir)
        this@SDCardStatusActivity.currentDirView.setDarkMode(!this@SDCardStatusActivity.lightTheme)
        ActivitySetup.setup(this)
        this@SDCardStatusActivity.fileListView = findViewById(R.id.fileListView)

        // Tapping the ".." row goes up when below the root, and a tap in edit mode toggles locked.
        // Otherwise a marked directory opens the storage chooser after 400 ms, and any other
        // directory opens. Plain files do nothing.
        this@SDCardStatusActivity.fileListView.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            this@SDCardStatusActivity.backPressedOnce = false
            val entry = this@SDCardStatusActivity.fileList.getOrNull(position)
            if (entry != null) {
                if (".." == entry.name) {
                    if (pathStack.size > 1) {
                        onBackPressed()
                    }
                } else if (this@SDCardStatusActivity.editMode) {
                    entry.locked = !entry.locked
                    this@SDCardStatusActivity.adapter?.setRefreshPending(true)
                    this@SDCardStatusActivity.adapter?.notifyDataSetChanged()
                    // Falls back to a count of 0 when the adapter is gone.
                    updateActionTitle(this@SDCardStatusActivity.adapter?.getSelectedCount() ?: 0)
                } else if (entry.file.isDirectory) {
                    if (entry.marked) {
                        // a mounted storage folder: open the storage list instead
                        fileListView.postDelayed(Runnable { mountTv.performClick() }, 400)
                        ToastUtil.show(
                            this@SDCardStatusActivity,
                            getString(R.string.msg_this_is_a_mounted_folder),
                            Toast.LENGTH_SHORT
                        )
                    } else {
                        openFolder(entry, false)
                    }
                }
            }
        })
        // Toggles locked on any row except "..", and enters edit mode if no action mode exists. It
        // always returns true, so the long press is consumed.
        this@SDCardStatusActivity.fileListView.setOnItemLongClickListener(AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val entry = this@SDCardStatusActivity.fileList.getOrNull(position)
            if (entry != null) {
                if (".." == entry.name) {
                    return@OnItemLongClickListener true
                }
                entry.locked = !entry.locked
                if (this@SDCardStatusActivity.actionMode == null) {
                    startEditMode()
                }

                this@SDCardStatusActivity.adapter?.also {
                    it.setRefreshPending(true)
                    it.notifyDataSetChanged()

                    updateActionTitle(it.getSelectedCount())
                }
            }
            true
        })

        // Redraws rows 100 ms after scrolling stops, using message 4, and cancels a pending redraw
        // while the user scrolls or flings.
        this@SDCardStatusActivity.fileListView.setOnScrollListener(object : AbsListView.OnScrollListener {

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                val first = view.firstVisiblePosition
                val count = view.childCount

                when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
                        if (this@SDCardStatusActivity.adapter != null) {
                            this@SDCardStatusActivity.uiHandler?.apply {
                                // Removing before sending keeps at most one pending redraw.
                                removeMessages(4)
                                sendEmptyMessageDelayed(4, 100)
                            }
                        }
                    }
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> {

                        this@SDCardStatusActivity.uiHandler?.removeMessages(4)
                    }
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
            }
        })

        this@SDCardStatusActivity.progressBar = findViewById(R.id.progress)
        this@SDCardStatusActivity.progressBar.setVisibility(View.INVISIBLE)

        this@SDCardStatusActivity.useSizeTv = findViewById(R.id.useSizeTv)
        this@SDCardStatusActivity.useSizeTv.setText("")
        this@SDCardStatusActivity.freeSizeTv = findViewById(R.id.freeSizeTv)
        this@SDCardStatusActivity.freeSizeTv.setText("")
        this@SDCardStatusActivity.fileCntTv = findViewById(R.id.fileCntTv)
        this@SDCardStatusActivity.fileCntTv.setText("")

        this@SDCardStatusActivity.sortTypeTv = findViewById(R.id.sortTypeTv)
        this@SDCardStatusActivity.sortTypeTv.setOnClickListener(this)
        this@SDCardStatusActivity.mountTv = findViewById(R.id.mountTv)
        this@SDCardStatusActivity.mountTv.setOnClickListener(this)
        this@SDCardStatusActivity.editTv = findViewById(R.id.editTv)
        this@SDCardStatusActivity.editTv.setOnClickListener(this)
        this@SDCardStatusActivity.editBtnLayout = findViewById(R.id.editBtnLayout)
        this@SDCardStatusActivity.editBtnLayout.visibility = View.GONE

        this@SDCardStatusActivity.deleteLayout = findViewById(R.id.deleteLayout)
        this@SDCardStatusActivity.deleteLayout.setOnClickListener(this)
        this@SDCardStatusActivity.mEmptyView = findViewById(R.id.emptyView)

        fab = findViewById(R.id.fab)
        fab.setOnClickListener(this)

        // default text
        ascText = getString(R.string.asc)
        descText = getString(R.string.desc)

        // Text is white while pressed and black otherwise on the three header labels. The empty
        // state set matches any state, so it has to come last.
        if (this@SDCardStatusActivity.lightTheme) {
            var states = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf() // Default
            )
            var colors = intArrayOf(
                Color.WHITE,
                Color.BLACK
            )
            val cl = ColorStateList(states, colors)
            this@SDCardStatusActivity.mountTv.setTextColor(cl)
            this@SDCardStatusActivity.editTv.setTextColor(cl)
            this@SDCardStatusActivity.sortTypeTv.setTextColor(cl)
        }

        val layoutId =
            if (this@SDCardStatusActivity.lightTheme) R.layout.sdcardstatus_list_item_light else R.layout.sdcardstatus_list_item
        // Bound to fileList itself. Its SelectionListener enters edit mode at the first selection
        // and finishes action mode when the count drops to 0.
        this@SDCardStatusActivity.adapter = FileItemAdapter(
            this,
            layoutId,
            this@SDCardStatusActivity.fileList,
            this@SDCardStatusActivity.lightTheme,
            FileItemAdapter.SelectionListener { changed ->
                if (!this@SDCardStatusActivity.isFinishing) {
                    val selected = this@SDCardStatusActivity.adapter?.getSelectedCount() ?: 0
                    if (selected > 0) {
                        // start action mode
                        if (actionMode == null) {
                            startEditMode()
                        }
                    } else {
                        // finish action mode
                        if (actionMode != null) {
                            finishActionMode(true)
                        }
                    }
                    updateActionTitle(selected)
                }
            }
        )
        fileListView.setAdapter(this@SDCardStatusActivity.adapter)

        // list all available sdcard path
        val mountList: Vector<String> = StorageStats.getMountPaths()
        for (i in mountList.indices) {
            val path = mountList[i]
            sdCardPaths.add(File(path))
        }

        // check intent
        var isExt = false
        // A start path from the intent replaces the default root only if it is an existing
        // directory. The external flag counts only in that case.
        val intent: Intent? = getIntent()
        if (intent != null) {
            val startPath = intent.getStringExtra("extra_start_mountpath")
            val isExternalStorage = intent.getBooleanExtra("extra_start_is_external_storage", false)

            if (StringUtils.isNotNull(startPath)) {
                val dpath = File(startPath)
                if (dpath.exists() && dpath.isDirectory()) {
                    currentPath = dpath.absolutePath
                    currentDir = FileEntry(dpath)
                    isExt = isExternalStorage
                }
            }
        }

        // do initialize
        buildSortPopup()
        // Built after currentPath is final, so the row for the open storage starts checked.
        buildMountPopup()

        // ad

        try {
            loadAd()
        } catch (t: Throwable) {
            LogUtil.e(t)
        }

        // show which storage is opened
        try {
            CroutonHelper.show(
                this,
                if (!isExt)
                    getString(R.string.sdcard_status_it_is_internal_storage)
                else
                    getString(R.string.sdcard_status_it_is_external_sdcard)
            )
            // For an external start, row 0 is unchecked and row 1, the first sdCardPaths entry, is
            // checked, provided the menu has more than one row.
            if (isExt) {
                try {
                    if ((this@SDCardStatusActivity.mountPopup?.getActionItemCount() ?: 0) > 1) {
                        this@SDCardStatusActivity.mountPopup?.setItemChecked(0, false)
                        this@SDCardStatusActivity.mountPopup?.setItemChecked(1, true)
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }

        } catch (e: Exception) {
            LogUtil.e(e)
        }

        // No scan starts until the user picks a search mode. The callback is ignored if the
        // activity is no longer alive.
        SearchModeSelectionDialog.show(this, object : ResultCallback2<SearchModeSelectionDialog.SearchMode>() {

            override fun run(selectedMode: SearchModeSelectionDialog.SearchMode) {
                if (ActivityUtil.isAlive(this@SDCardStatusActivity)) {

                    this@SDCardStatusActivity.searchMode = selectedMode

                    startScan()
                }
            }

        })


    }

    /**
     * Inflates the same menu resource that the toolbar and the floating button menu use.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.sdcardstatus_menu, menu)
        return true
    }

    /**
     * Stops tasks, unregisters the receiver and dismisses popups. It also cancels adapter loading
     * and removes every pending handler message, so none is delivered after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
        adapter?.let { it.cancelLoading() }
        adapter = null
        uiHandler?.removeCallbacksAndMessages(null)
        uiHandler = null
        try {
            Crouton.cancelAllCroutons()

        } catch (t: Throwable) {
            LogUtil.e(t)
        }
    }

    /**
     * Every step shares one try block, so a failure is logged and the steps after it are skipped.
     */
    private fun releaseResources() {
        try {
            FolderStatsCache.clear()
            sdCardPaths.clear()
            backStack.clear()

            folderScanner?.stopTask()
            folderScanner = null

            readFolderTask?.stopTask()
            readFolderTask = null

            if (mediaReceiver != null) {
                unregisterReceiver(mediaReceiver)
                mediaReceiver = null
            }

            sortPopup?.dismiss()
            sortPopup = null

            mountPopup?.dismiss()
            mountPopup = null

        } catch (t: Throwable) {
            LogUtil.e(t)
        }
    }

    /**
     * Releasing any key other than back cancels a pending double-back exit.
     */
    public override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()

        when (id) {
            // Refresh runs only when currentPath is set and still exists; otherwise the item is
            // consumed silently.
            R.id.refresh -> if (StringUtils.isNotNull(currentPath) && File(currentPath).exists()) {
                refresh()
            }

            R.id.close -> finish()

            else ->
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Keeps the list position so it can be restored later.
        saveScrollPosition()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The graph item is hidden on every menu that passes through here, including the floating
        // button menu.
        val mi = menu.findItem(R.id.graph)
        if (mi != null) {
            mi.setVisible(false) // disable chart menu
        }


        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Tutorial chain on gaining focus. With showcase support, tutorial 13 (if due) runs before the
     * sort showcase. Otherwise, page tutorial 2 shows at the path bar and tutorial 13 follows when
     * it is dismissed.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            try {
                if (Util.isSupportShowCase()) {
                    if (TutorialOverlay.shouldShowTutorial(this, 13)) {
                        showGuide(Runnable {
                            //guide for showcase
                            showSortShowcase()
                        })
                        return
                    }
                    //guide for showcase
                    showSortShowcase()
                    return
                }
                // This branch is reached only without showcase support.
                val main: View? = window.decorView.rootView
                if (main != null) {
                    // page guideline
                    if (TutorialOverlay.shouldShowTutorial(this, 2)) {
                        if (pageGuide == null) {
                            pageGuide = TutorialOverlay(this, 2)
                            pageGuide!!.setActionListener {
                                pageGuide?.dismiss()
                                pageGuide = null

                                if (!isFinishing) {
                                    showGuide(null)
                                }
                            }
                        }
                        if (pageGuide != null && !pageGuide!!.isShowing()) {
                            pageGuide?.showAtAnchor(currentDirView)
                        }
                        return
                    }
                    showGuide(null)
                    return
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }

        }
    }

    /**
     * Marks the saved scroll position as unset, with position -1 and offset 0.
     */
    fun resetScrollPosition() {
        firstVisiblePosition = -1
        firstVisibleTop = 0
    }

    /**
     * Records the first visible row and its pixel offset on backStack, using offset 0 when no row
     * is laid out.
     */
    fun pushScrollPosition() {
        val first = fileListView.firstVisiblePosition
        val top = fileListView.getChildAt(0)?.top ?: 0
        backStack.push(ScrollPosition(first, top))
    }

    /** SDCard Event Receiver */
    private inner class MediaEventReceiver : BroadcastReceiver() {

        /**
         * Matches eject, removal, unmount and shared events with a file scheme; any of them closes
         * the activity.
         */
        fun createFilter(): IntentFilter {
            val f = IntentFilter()
            f.addAction(Intent.ACTION_MEDIA_EJECT)
            f.addAction(Intent.ACTION_MEDIA_REMOVED)
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            f.addAction(Intent.ACTION_MEDIA_SHARED)
            f.addDataScheme("file")
            return f
        }

        /**
         * Closes the activity on any matching storage event, unless it is already finishing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            LogUtil.d(TAG, "Received MEDIA event: $intent")
            if (!isFinishing)
                finish()
        }
    }


    /**
     * Holds the activity weakly so that queued messages do not keep it reachable, and ignores
     * messages once it is no longer alive. Handler() with no looper binds to the creating thread's
     * looper, which is the main thread when created in onCreate.
     */
    class UiHandler(activity: SDCardStatusActivity) : Handler() {

        private val activityRef: WeakReference<SDCardStatusActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            activityRef.get()?.let {
                if (ActivityUtil.isAlive(it)) {
                    try {
                        when (msg.what) {
                            // Messages 1 and 6 both re-sort the list, and only while interactive.
                            1 -> // refresh the sorted list
                                if (it.interactive.get()) {
                                    it.refreshList()
                                }
                            // arg1 carries the file count and arg2 the folder count; they are
                            // summed for display.
                            2 -> // file count
                                it.updateFileCount(msg.arg1, msg.arg2)


                            // obj must be a non-empty String, and is shown as a long toast.
                            3 -> {// toast message
                                val arg = msg.obj

                                if (arg != null && arg is String) {
                                    val errMsg = arg
                                    if (StringUtils.isNotNull(errMsg)) {
                                        ToastUtil.show(it, errMsg, Toast.LENGTH_LONG)
                                    }
                                }
                            }

                            // Redraws the visible rows after scrolling stops, with the adapter's
                            // pending-refresh flag set first.
                            4 -> { // redraw the list items
                                it.adapter?.setRefreshPending(true)
                                it.adapter?.notifyDataSetChanged()
                            }
                            // Redraws the existing row views without rebinding data;
                            // scheduleUiUpdate queues this message.
                            5 -> {// invalidate the list views
                                it.fileListView.invalidateViews()
                            }
                            6 -> // refresh the sorted list
                                if (it.interactive.get()) {
                                    it.refreshList()
                                }
                        }
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }

                }
            }
        }
    }
}
