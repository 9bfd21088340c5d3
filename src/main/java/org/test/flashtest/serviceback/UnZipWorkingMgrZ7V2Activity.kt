/*
 * Shows the unzip works held by a background service and lets the user follow, cancel, remove or
 * open them. Creation schedules a delayed bind, and on connection the activity registers a
 * callback and copies the service's current works into the shared `works` vector. The adapter
 * reads that same vector. Each callback finds the work by `taskId`, updates its fields and redraws
 * the list. When no work is still active, the activity stops the service's work and closes itself
 * if nothing is left to show.
 */
package org.test.flashtest.serviceback

import settings.AppSettings

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import java.io.File
import java.util.ArrayList
import java.util.Vector

import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ScrollMain
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.ToastUtil
import org.test.flashtest.util.Util

import app.dialog.DialogHelper2

import text.StringFormatter

class UnZipWorkingMgrZ7V2Activity : GalaxyMenuAppCompatActivity(), View.OnClickListener {

    private lateinit var workingList: ListView
    private lateinit var deleteAllBtn: Button
    private lateinit var cancelAllBtn: Button
    private lateinit var loadingProgressBar: ProgressBar
    private var adapter: WorkListAdapter? = null
    /**
     * Shared list that the adapter draws from and that `refreshWorks` refills. It is created in
     * `onCreate` before the adapter and set to null in `onDestroy`.
     */
    private var works: Vector<UnZipWork>? = null
    /**
     * True only after `bindService` returned true, so `unbindService` is never called for a
     * binding that did not succeed.
     */
    private var bound: Boolean = false
    /**
     * Set when the connection comes up and cleared on disconnect or unbind. `isServiceConnected`
     * tests it together with `bound`.
     */
    private var service: IUnZipService? = null
    private val logTag = UnZipWorkingMgrZ7V2Activity::class.java.simpleName

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@UnZipWorkingMgrZ7V2Activity.service = IUnZipService.Stub.asInterface(service)
            try {
                // Removes any earlier registration of the same callback before adding it, so a
                // repeated connection does not register it a second time.
                this@UnZipWorkingMgrZ7V2Activity.service?.unregisterCallback(callback)
                this@UnZipWorkingMgrZ7V2Activity.service?.registerCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(logTag, "RemoteException", e)
            }
            // The list can only be loaded once the service proxy exists, so loading starts here
            // rather than in `onCreate`.
            refreshWorks()
        }

        // `bound` stays true here, but with `service` null `isServiceConnected` turns false. A
        // later `scheduleBind` then takes the `bindWorkService` path, which only refreshes because
        // `bound` is still true.
        override fun onServiceDisconnected(name: ComponentName) {
            try {
                service?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(logTag, "RemoteException", e)
            }
            service = null
        }
    }

    /**
     * Each method scans the adapter's rows for the first work whose `taskId` equals `id` and stops
     * there. An unknown id changes nothing, and a null adapter after `onDestroy` makes every
     * method return at once.
     */
    private val callback: IUnZipCallback = object : IUnZipCallback.Stub() {
        // The new numbers are stored through `updateProgress` on the matching work, and `getView`
        // later reads them back as bytes, counts and percent.
        override fun onProgress(id: Int, current: Long, workCount: Long, total: Long, totalCount: Long, percent: Int) {
            val adp = adapter ?: return
            val count = adp.count
            for (i in 0 until count) {
                val item = adp.getItem(i) as? UnZipWork
                if (item == null || item.taskId != id) continue
                try {
                    item.updateProgress(current, workCount, total, totalCount, percent)
                    adp.notifyDataSetChanged()
                } catch (ex: Exception) {
                    LogUtil.e(ex)
                }
                break
            }
        }

        // Only redraws the matching row. The file name passed in is not stored by this method.
        override fun onFileStart(zipfileName: String, id: Int) {
            val adp = adapter ?: return
            val count = adp.count
            for (i in 0 until count) {
                val item = adp.getItem(i) as? UnZipWork
                if (item == null || item.taskId != id) continue
                try {
                    adp.notifyDataSetChanged()
                } catch (ex: Exception) {
                    LogUtil.e(ex)
                }
                break
            }
        }

        // Sets `finished` first, then maps `type` to an outcome. For example, `type` 1 marks
        // success, 2 marks cancelled, and any other value, such as 3, marks a failure with `msg`
        // kept as `errorMessage` for the result button's dialog.
        override fun onWorkFinished(id: Int, type: Int, msg: String) {
            val adp = adapter ?: return
            val count = adp.count
            for (i in 0 until count) {
                val item = adp.getItem(i) as? UnZipWork
                if (item == null || item.taskId != id) continue
                item.finished = true
                when (type) {
                    1 -> {
                        item.succeeded = true
                    }
                    2 -> {
                        item.cancelled = true
                        item.succeeded = false
                    }
                    else -> {
                        item.failed = true
                        item.succeeded = false
                        item.errorMessage = msg
                    }
                }
                adp.notifyDataSetChanged()
                break
            }
        }

        override fun onWorkUpdated(id: Int) {
            val adp = adapter ?: return
            val count = adp.count
            for (i in 0 until count) {
                val item = adp.getItem(i) as? UnZipWork
                if (item == null || item.taskId != id) continue
                try {
                    adp.notifyDataSetChanged()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
                break
            }
        }

        override fun onFileName(zipfileName: String, id: Int) {
            val adp = adapter ?: return
            val count = adp.count
            for (i in 0 until count) {
                val item = adp.getItem(i) as? UnZipWork
                if (item == null || item.taskId != id) continue
                try {
                    adp.notifyDataSetChanged()
                } catch (ex: Exception) {
                    LogUtil.e(ex)
                }
                break
            }
        }

        // Results are ignored on this screen.
        override fun onResult(id: Int, action: Int) { }
    }

    /**
     * Reloads the works from the service and decides whether the screen is still needed. If the
     * service is not connected, the method only hides the spinner.
     */
    private fun refreshWorks() {
        service ?: run {
            loadingProgressBar.visibility = View.GONE
            return
        }
        var hasActive = false

        try {
            // The list is cleared and refilled in one locked block. If getCurrentWorks fails or
            // returns something other than an ArrayList, the list stays empty.
            synchronized(this) {
                works?.clear()
                // The cast checks only for `ArrayList`, not its element type. Null elements may
                // therefore reach `works`, which is why readers use `as?` and the check below
                // skips nulls.
                val loaded = service?.getCurrentWorks() as? ArrayList<UnZipWork>
                if (loaded != null) {
                    works?.addAll(loaded)
                    adapter?.notifyDataSetChanged()
                    hasActive = loaded.any { it != null && !it.finished && !it.cancelled }
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        // Also reached when loading failed or returned null. For example, two works that are both
        // finished give no active work, so `stopWork` is called, but the screen stays open with
        // the title "(2)". With an empty list the activity finishes.
        if (!hasActive) {
            try {
                service?.stopWork()
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
            if (works.isNullOrEmpty()) {
                finish()
                return
            }
        }
        updateTitle()
        loadingProgressBar.visibility = View.GONE
    }

    /**
     * Unbinds only if a binding exists, then drops the callback and the proxy. Any error from
     * unregistering is logged so teardown still completes.
     */
    private fun unbindWorkService(connection: ServiceConnection) {
        if (bound) {
            unbindService(connection)
            bound = false
        }
        try {
            service?.unregisterCallback(callback)
        } catch (e: Exception) {
            LogUtil.e(logTag, e)
        }
        service = null
    }

    /**
     * Binding uses flags 0, so it does not create the service itself, which is why `startService`
     * runs first. If a binding already exists, the method only reloads the list. A failed bind
     * closes the activity.
     */
    private fun bindWorkService() {
        if (!bound) {
            val intent = Intent("org.test.flashtest.serviceback.UnZipService2")
            intent.setPackage(packageName)
            if (startService(intent) == null) {
                LogUtil.e(logTag, "startService failed")
            }
            bound = bindService(intent, serviceConnection, 0)
        } else {
            refreshWorks()
        }
        if (!bound) finish()
    }

    /**
     * Closes the screen if the service is not running. Otherwise it binds after a 300 ms delay,
     * and the delayed step is skipped if the activity is finishing or already connected, which
     * keeps repeated calls from binding twice.
     */
    private fun scheduleBind() {
        if (!isServiceRunning()) {
            finish()
            return
        }
        workingList.postDelayed({
            if (!isFinishing && !isServiceConnected()) bindWorkService()
        }, 300)
    }

    private fun isServiceConnected(): Boolean = bound && service != null

    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches the running services by class name against `UnZipService2`.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (UnZipService2::class.java.name == service.service.className) return true
        }
        return false
    }

    private fun openFolder(file: File) {
        // A file opens its parent folder. The `!!` throws for a path with no parent, and the
        // caller's catch logs that.
        val folderPath = if (file.isDirectory) file.absolutePath else file.parent!!
        // The same folder path is passed as both the start path and the browser root of
        // `ScrollMain`.
        val intent = Intent().apply {
            setClass(applicationContext, ScrollMain::class.java)
            putExtra("startpath", folderPath)
            putExtra("browserroot", folderPath)
        }
        startActivity(intent)
    }

    private fun showCancelAllDialog() {
        val dialog: AlertDialog = RoundCornerAlertBuilder(this)
            .setTitle(getString(R.string.notice_caption))
            .setMessage(getString(R.string.msg_cancel_all_job))
            .setPositiveButton(getString(R.string.ok_btn)) { dlg, _ ->
                dlg.dismiss()
                // The cancel is only sent when a service is connected. The refresh afterwards may
                // close the activity if no work remains active and the list is empty.
                service?.apply {
                    try {
                        cancelAllWork()
                        refreshWorks()
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel_btn)) { dlg, _ -> dlg.dismiss() }
            .create()
        // The alert icon follows the current light or dark theme.
        if (ThemeUtil.isUsingLightTheme(this)) {
            dialog.setIcon(DialogHelper2.getAlertIcon(2))
        } else {
            dialog.setIcon(DialogHelper2.getAlertIcon(0))
        }
        dialog.show()
    }

    private fun showDeleteAllDialog() {
        val dialog: AlertDialog = RoundCornerAlertBuilder(this)
            .setTitle(getString(R.string.notice_caption))
            .setMessage(getString(R.string.msg_clear_history))
            .setPositiveButton(getString(R.string.ok_btn)) { dlg, _ ->
                dlg.dismiss()
                // After history is pruned, `refreshWorks` reloads the list, which may then be
                // empty and close the activity.
                try {
                    service?.pruneHistory()
                    refreshWorks()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            .setNegativeButton(getString(R.string.cancel_btn)) { dlg, _ -> dlg.dismiss() }
            .create()
        if (ThemeUtil.isUsingLightTheme(this)) {
            dialog.setIcon(DialogHelper2.getAlertIcon(2))
        } else {
            dialog.setIcon(DialogHelper2.getAlertIcon(0))
        }
        // A runtime error while showing the dialog is logged, and its message, if any, is shown as
        // a toast.
        try {
            dialog.show()
        } catch (ex: RuntimeException) {
            LogUtil.e(ex)
            if (StringUtils.isNotNull(ex.message)) {
                ToastUtil.show(this, ex.message, Toast.LENGTH_SHORT)
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cancelAllBtn -> showCancelAllDialog()
            R.id.deleteAllBtn -> showDeleteAllDialog()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Util.changeLanguage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before `super.onCreate` and `setContentView` so the layout inflates
        // with it. Settings 0 and 1 pick the dark style, and any other value picks the light one.
        when (AppSettings.getInstance().appTheme) {
            0, 1 -> setTheme(R.style.AppCompat_NoActionBar_Black900)
            else -> setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.services_working_mgr_activity)
        workingList = findViewById<ListView>(R.id.workingList)
        deleteAllBtn = findViewById<Button>(R.id.deleteAllBtn)
        cancelAllBtn = findViewById<Button>(R.id.cancelAllBtn)
        loadingProgressBar = findViewById<ProgressBar>(R.id.loadingProgressBar)
        // Must exist before the adapter is attached, since `getCount` and `getItem` read it.
        works = Vector()
        adapter = WorkListAdapter()
        workingList.adapter = adapter
        deleteAllBtn.setOnClickListener(this)
        cancelAllBtn.setOnClickListener(this)
        // The title shows "(0)" until the delayed bind loads the works.
        scheduleBind()
        updateTitle()
    }

    // The screen's title tells how many works it lists.
    private fun updateTitle() {
        title = getString(R.string.app_name) + " (" + (works?.size ?: 0) + ")"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.unzipworking_mgr_meu, menu)
        return true
    }

    /**
     * After unbinding, the adapter and list are dropped so any callback that still arrives returns
     * early on the null adapter.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unbindWorkService(serviceConnection)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
        workingList.adapter = null
        adapter = null
        works?.clear()
        works = null
    }

    /**
     * A new intent to the running activity repeats the same check-and-bind step as creation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        scheduleBind()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cancelall -> showCancelAllDialog()
            R.id.deleteall -> showDeleteAllDialog()
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean = true

    override fun onResume() = super.onResume()

    // Skips the default state saving.
    override fun onSaveInstanceState(outState: Bundle) { }

    /**
     * Row views are looked up on every `getView` call and stored in shared fields, so those fields
     * are valid only during the current call. Rows are disabled, and the two buttons carry their
     * row position in `tag` instead.
     */
    private inner class WorkListAdapter : BaseAdapter(), View.OnClickListener {
        private val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private lateinit var viewSwitcher: ViewSwitcher
        private lateinit var fileOneTitle: TextView
        private lateinit var fileOneProgress: ProgressBar
        private lateinit var fileAllTitle: TextView
        private lateinit var fileAllProgress: ProgressBar
        private lateinit var deleteBtn: ImageView
        private lateinit var resultBtn: Button
        private val cancelText = getString(R.string.cancel)
        private val openText = getString(com.dalvero.myedit.R.string.open)
        private val failText = getString(R.string.fail)

        override fun getCount(): Int = works?.size ?: 0
        override fun getItem(i: Int): Any? = works?.getOrNull(i)
        override fun getItemId(i: Int): Long = i.toLong()
        override fun isEnabled(i: Int): Boolean = false

        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            val v: LinearLayout = (view as LinearLayout?)
                ?: (inflater.inflate(R.layout.services_working_mgr_activity_listrow, parent, false) as LinearLayout)

            fileOneTitle = v.findViewById<TextView>(R.id.fileOneTitle)
            fileOneProgress = v.findViewById<ProgressBar>(R.id.fileOneProgress)
            fileAllTitle = v.findViewById<TextView>(R.id.fileAllTitle)
            fileAllProgress = v.findViewById<ProgressBar>(R.id.fileAllProgress)
            viewSwitcher = v.findViewById<ViewSwitcher>(R.id.viewSwitcher)
            deleteBtn = v.findViewById<ImageView>(R.id.deleteBtn)
            resultBtn = v.findViewById<Button>(R.id.resultBtn)

            val item = getItem(i) as? UnZipWork
            item?.let { work ->
                if (work.mode == 2 && work.kind == 86) {
                    // Only an overall percentage is shown for this kind of work
                    val title = if (!work.finished) {
                        val fileName = work.currentName?.let { StringFormatter.format(it) } ?: "Waiting..."
                        "[ ${work.currentIndex} ] $fileName"
                    } else {
                        "[ ${work.currentIndex} ] " + (work.currentName?.let { StringFormatter.format(it) } ?: "")
                    }
                    // Here the percent comes straight from the work rather than being computed
                    // from bytes or counts.
                    val progresspercent = work.percent
                    fileOneTitle.text = title
                    fileOneTitle.isSelected = true
                    fileOneProgress.visibility = View.INVISIBLE
                    fileAllTitle.text = "[${progresspercent}%]" + StringFormatter.format(work.sourcePath)
                    fileAllTitle.isSelected = true
                    fileAllProgress.progress = progresspercent
                } else {
                    var workProgress = 0
                    var progressText = ""
                    if (work.totalBytes > 0) {
                        // For example, 512 done bytes of 2048 give 25, shown as "[25%] ". With
                        // `totalBytes` at 0, no text is shown and the bar stays at 0.
                        workProgress = ((work.doneBytes.toDouble() / work.totalBytes) * 100).toInt()
                        progressText = "[$workProgress%] "
                    }
                    var allProgress = 0
                    if (work.totalCount > 0) {
                        // For example, `currentIndex` 3 of `totalCount` 12 gives 25 on the overall
                        // bar.
                        allProgress = ((work.currentIndex.toDouble() / work.totalCount.toDouble()) * 100).toInt()
                    }
                    val fileTitle = if (!work.finished) {
                        work.currentName?.let { StringFormatter.format(it) } ?: "Waiting..."
                    } else {
                        work.currentName?.let { StringFormatter.format(it) }.orEmpty()
                    }
                    fileOneTitle.text = "$progressText $fileTitle"
                    fileOneTitle.isSelected = true
                    fileOneProgress.visibility = View.VISIBLE
                    fileOneProgress.progress = workProgress
                    fileAllTitle.text = "[" + work.currentIndex + "/" + work.totalCount + "] " + StringFormatter.format(work.sourcePath)
                    fileAllTitle.isSelected = true
                    fileAllProgress.progress = allProgress
                }
                // Cancelled or failed works override the texts set above with empty bars and only
                // the source path.
                if (work.cancelled || work.failed) {
                    fileOneProgress.progress = 0
                    fileOneTitle.text = ""
                    fileAllProgress.progress = 0
                    fileAllTitle.text = work.sourcePath
                }

                // The row position is stored on the button so the shared click handler can find
                // the work.
                deleteBtn.tag = i
                deleteBtn.setOnClickListener(this)

                resultBtn.tag = i
                resultBtn.setOnClickListener(this)

                // Finished works show child 1 of the switcher and running works child 0. A
                // cancelled work's result button is made unclickable, and a failed or successful
                // one stays clickable.
                if (work.finished) {
                    viewSwitcher.displayedChild = 1
                    resultBtn.isClickable = true
                    when {
                        work.cancelled -> {
                            resultBtn.text = cancelText
                            resultBtn.isClickable = false
                        }
                        work.failed -> resultBtn.text = failText
                        else -> resultBtn.text = openText
                    }
                } else {
                    viewSwitcher.displayedChild = 0
                }
            }
            return v
        }

        override fun onClick(view: View) {
            // Marks the work cancelled locally and asks the service to remove it, but only while
            // connected. This handler does not redraw the row itself.
            if (view.id == R.id.deleteBtn) {
                view.tag?.let { tag ->
                    try {
                        val position = tag as Int
                        if (isServiceConnected()) {
                            val work = getItem(position) as UnZipWork
                            work.cancelled = true
                            service?.removeWork(work.taskId)
                        }
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }
            } else if (view.id == R.id.resultBtn) {
                view.tag?.let { tag ->
                    try {
                        val position = tag as Int
                        // A position with no work makes the cast throw, and the catch below logs
                        // it.
                        val uzWork = getItem(position) as UnZipWork
                        uzWork.let { work ->
                            if (!work.cancelled) {
                                if (work.failed) {
                                    (view as Button).text = failText
                                    // A failed work opens a dialog with its archive name and
                                    // stored error message.
                                    DialogHelper2.showMessageDialog(this@UnZipWorkingMgrZ7V2Activity, work.archiveName, work.errorMessage)
                                } else {
                                    (view as Button).text = openText
                                    // The destination is rebuilt from `destPath` on each click,
                                    // and the folder opens only if it exists and is a directory.
                                    work.destFile = File(work.destPath)
                                    if (work.destFile?.exists() == true && work.destFile?.isDirectory == true) {
                                        work.destFile?.let { openFolder(it) }
                                    }
                                }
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
