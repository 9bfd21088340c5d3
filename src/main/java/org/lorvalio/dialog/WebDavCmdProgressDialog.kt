/*
 * Shows a dialog that reports file transfer progress sent from a worker thread. The companion
 * show() stores mode, target path and callback before showing, so onCreate can build summaryText
 * from them. Workers call beginTask or beginSubTask to start a file, which resets the byte
 * counters and bumps fileCount. They then call updateProgress or updateProgressThrottled, which
 * store new counts under lock and post at most one refresh per second to the UI thread.
 * updateProgressText redraws the name, sizes, percentage and summary, and button presses report to
 * the callback and then dismiss.
 */
package org.lorvalio.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import dialog.ResultCallback2
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.NumberUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil
import app.dialog.DialogHelper2

class WebDavCmdProgressDialog(
        private val activity: Activity
) : RoundCornerAppCompatDialog(activity), View.OnClickListener, DialogInterface.OnCancelListener {

    private lateinit var infoText1: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var infoText2: TextView
    private lateinit var openButton: Button
    private lateinit var cancelButton: Button

    /**
     * Receives true or false from the buttons and null from onCancel; when it is null, a button
     * press only dismisses the dialog.
     */
    private var callback: ResultCallback2<Boolean>? = null
    private var targetPath: String? = null
    private var mode = 0 // 1 = download, 2 = upload, otherwise a generic target

    private var summaryText: String? = null

    /**
     * Byte counts and the name of the file in progress; worker callers write them under lock, and
     * updateProgressText reads them on the UI thread.
     */
    private var doneBytes = 0L
    private var totalBytes = 0L
    private var currentBytes = 0L
    private var currentName: String? = null
    /**
     * Counts files started through beginTask or beginSubTask and is never reset, so it totals the
     * whole session and picks the singular or plural label in the summary.
     */
    private var fileCount = 0L
    private var lightTheme = false

    // Lightweight lock for safely updating shared fields from a background
    // thread
    private val lock = Any()
    /**
     * Time of the last posted refresh; it starts at 0, so the first update call always posts.
     */
    @Volatile private var lastUpdateMillis = 0L

    init {
        setOnCancelListener(this)
    }

    protected fun updateProgressText(vararg values: Long?) {
        val doneSize = Formatter.formatFileSize(activity, doneBytes)
        val totalSize = Formatter.formatFileSize(activity, totalBytes)
        val progressString = String.format("%s (%s/%s)", currentName, doneSize, totalSize)
        LogUtil.d("WebDavCmdProgressDialog", "onProgressUpdate($progressString)")
        infoText1.text = progressString
        progressBar.max = 100
        // Whole-number percentage from integer division, e.g. 512 of 2048 bytes gives 25; a zero
        // total shows 0 instead of dividing by zero.
        progressBar.progress = if (totalBytes > 0) (doneBytes * 100 / totalBytes).toInt() else 0
        val summary =
                if (StringUtils.isNotNull(summaryText)) {
                    val format = NumberUtil.toThousandCommaText(fileCount)
                    val prefix = summaryText
                    // The plural string is used only when fileCount > 1. For example, 1234 files
                    // gives "· <summary>\n· 1,234 files".
                    String.format("· %s\n· %s %s", prefix, format, this.context.getString(R.string.ftp_files.takeIf { fileCount > 1 } ?: R.string.ftp_file))
                } else ""
        infoText2.text = summary
    }

    /**
     * Starts a new file by resetting its byte counters and adding one to fileCount, then posts a
     * refresh at once without the one-second throttle.
     */
    fun beginSubTask(name: String?, totalBytes: Long) {
        synchronized(lock) {
            this.currentName = name
            this.totalBytes = totalBytes
            this.doneBytes = 0L
            this.currentBytes = 0L
            this.fileCount += 1L
        }
        // Skips posting when the activity is destroyed, so no view update is queued for it.
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateProgressText(this.totalBytes, doneBytes, currentBytes, fileCount) }
    }

    /**
     * Makes the same state changes and immediate refresh as beginSubTask.
     */
    fun beginTask(name: String?, totalBytes: Long) {
        synchronized(lock) {
            this.currentName = name
            this.totalBytes = totalBytes
            this.doneBytes = 0L
            this.currentBytes = 0L
            this.fileCount += 1L
        }
        if (ActivityUtil.isActivityDestroyed(activity)) {
            return
        }
        activity.runOnUiThread { updateProgressText(this.totalBytes, doneBytes, currentBytes, fileCount) }
    }

    /**
     * Records the name and all byte counts, then posts a refresh only if a second has passed since
     * the last one. E.g. with calls at 0, 400 and 1100 ms after a post, only the 1100 ms call
     * posts, and it shows the latest values. The fileCount argument is not stored, so the count
     * from beginTask stays.
     */
    fun updateProgressThrottled(
            name: String?,
            totalBytes: Long,
            doneBytes: Long,
            currentBytes: Long,
            fileCount: Long
    ) {
        synchronized(lock) {
            this.currentName = name
            this.totalBytes = totalBytes
            this.doneBytes = doneBytes
            this.currentBytes = currentBytes
        }
        val now = System.currentTimeMillis()
        if (now - lastUpdateMillis < 1_000L) return
        lastUpdateMillis = now
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread {
            updateProgressText(this.totalBytes, this.doneBytes, this.currentBytes, this.fileCount)
        }
    }

    /**
     * Like updateProgressThrottled, but stores only the name and the done and current counts,
     * keeping totalBytes from the last beginTask or beginSubTask.
     */
    fun updateProgress(
            name: String?,
            totalBytes: Long,
            doneBytes: Long,
            currentBytes: Long,
            fileCount: Long
    ) {
        synchronized(lock) {
            this.currentName = name
            this.doneBytes = doneBytes
            this.currentBytes = currentBytes
        }
        val now = System.currentTimeMillis()
        if (now - lastUpdateMillis < 1_000L) return
        lastUpdateMillis = now
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread {
            updateProgressText(this.totalBytes, this.doneBytes, this.currentBytes, this.fileCount)
        }
    }

    /**
     * Cancellation reports null, which callers can tell apart from the true and false sent by the
     * buttons.
     */
    override fun onCancel(dialog: DialogInterface) {
        val cb = callback
        cb?.run(null)
    }

    /**
     * onCreate disables and hides openButton, and nothing in this class re-enables it. Each press
     * tags the callback with OPEN_BUTTON before running it, then closes the dialog.
     */
    override fun onClick(view: View) {
        if (openButton == view) {
            callback?.putExtra("OPEN_BUTTON", true)
            callback?.run(true)
            dismiss()
        }
        if (cancelButton == view) {
            callback?.putExtra("OPEN_BUTTON", false)
            callback?.run(false)
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set, so this request comes
        // before setContentView.
        window?.requestFeature(Window.FEATURE_LEFT_ICON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ftp_cmd_progressbar_dialog)

        lightTheme = ThemeUtil.isUsingLightTheme(context)
        val infoIcon = DialogHelper2.getInfoIcon(0)
        val resolvedIcon =
                if (lightTheme) {
                    DialogHelper2.getInfoIcon(2)
                } else {
                    infoIcon
                }
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resolvedIcon)
        infoText1 = findViewById<View>(R.id.infotext1) as TextView
        progressBar = findViewById<View>(R.id.progress1) as ProgressBar
        infoText2 = findViewById<View>(R.id.infotext2) as TextView
        openButton = findViewById<View>(R.id.openBtn) as Button
        openButton.setOnClickListener(this)
        openButton.isEnabled = false
        openButton.visibility = View.GONE
        cancelButton = findViewById<View>(R.id.cancelBtn) as Button
        cancelButton.setOnClickListener(this)

        // Built once from mode and targetPath; e.g. mode 2 with a path gives the upload_to label,
        // a space, then the path. With no path it is an empty string.
        summaryText =
                if (StringUtils.isNotNull(targetPath)) {
                    when (mode) {
                        1 -> activity.getString(R.string.ftp_download_to) + " " + targetPath
                        2 -> activity.getString(R.string.ftp_upload_to) + " " + targetPath
                        else -> activity.getString(R.string.ftp_target) + " " + targetPath
                    }
                } else {
                    ""
                }
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {
        /**
         * Shows a progress dialog for transfers.
         *
         * @param activity The [Activity] context.
         * @param mode The operation mode (1 for download, 2 for upload, anything
         * else for a generic target).
         * @param title The dialog title.
         * @param targetPath The target path for the file(s).
         * @param callback Callback notified when the dialog is cancelled or a
         * button is pressed.
         * @return The [WebDavCmdProgressDialog] instance.
         */
        fun show(
                activity: Activity,
                mode: Int,
                title: String?,
                targetPath: String?,
                callback: ResultCallback2<Boolean>?
        ): WebDavCmdProgressDialog {
            // These fields are set before show() because show() runs onCreate, which reads mode
            // and targetPath. Neither outside taps nor the back key can cancel this dialog.
            val dialog = WebDavCmdProgressDialog(activity).apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                this.mode = mode
                this.callback = callback
                this.targetPath = targetPath
                setTitle(title)
                show()
            }
            return dialog
        }
    }
}
