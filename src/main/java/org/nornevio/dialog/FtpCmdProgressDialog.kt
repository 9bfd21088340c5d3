/*
 * Shows a modal dialog that tracks an FTP command. It has a line for the current file with the
 * message and its formatted byte counts, a percentage bar, and a summary of the target path and
 * how many files were handled. Worker code calls beginFile or beginTransfer as each file starts,
 * updateProgress as bytes move, and setMessage or setStatusMessage for status text. Each of these
 * writes the shared fields under lock and then posts updateProgressTexts to the UI thread, which
 * reads the fields back. createAndShow sets mode and targetPath before show(), because onCreate
 * builds the summary from them.
 */
package org.nornevio.dialog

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
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.NumberUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil
import app.dialog.DialogHelper2

class FtpCmdProgressDialog(private val activity: Activity) : RoundCornerDialog(activity), View.OnClickListener, DialogInterface.OnCancelListener {

    private var lightTheme: Boolean = false
    /**
     * Byte size of the current file, replaced on every beginFile or beginTransfer; it is the
     * divisor for the bar percentage.
     */
    var totalBytes: Long = 0
    private var currentBytes: Long = 0
    private var speed: Long = 0
    private lateinit var mOneProgressText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var mTotalProgressText: TextView
    private lateinit var mOpenBtn: Button
    private lateinit var mCancelBtn: Button
    private var callback: ResultCallback2<Any?>? = null
    private var success: Boolean = false
    private var message: String? = null
    /**
     * Picks the summary wording in onCreate: 1 is download, 2 is upload, any other value is a
     * general target.
     */
    private var mode = 0
    private var fileCount: Long = 0 // 전송/다운로드 횟수
    private val defaultText = ""
    private var summaryText: String? = null
    private val lock = Any()
    /**
     * Time of the last updateProgress call that got past the one-second throttle. It starts at 0,
     * so the first call always passes.
     */
    @Volatile
    private var lastUpdateTime: Long = 0

    init {
        setOnCancelListener(this)
    }

    fun setMessage(msg: String?) {
        synchronized(lock) {
            this.message = msg
        }
        // Nothing is posted once the activity is destroyed, so no view of a dead screen gets
        // touched.
        if (ActivityUtil.isActivityDestroyed(activity)) return
        // UI를 업데이트 할 때는 항상 UI thread에서 호출해 준다
        activity.runOnUiThread { updateProgressTexts(10, 10, speed, fileCount) }
    }

    fun beginFile(msg: String?, max: Long) {
        synchronized(lock) {
            this.message = msg
            this.totalBytes = max
            this.currentBytes = 0L
            this.speed = 0L
            // Counts files begun, not files finished, so the summary grows as each transfer
            // starts.
            this.fileCount++
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        // UI를 업데이트 할 때는 항상 UI thread에서 호출해 준다
        activity.runOnUiThread { updateProgressTexts(totalBytes, currentBytes, speed, fileCount) }
    }

    fun updateProgress(msg: String?, total: Long, cur: Long, speed: Long, fileSize: Long) {
        synchronized(lock) {
            // 업데이트 주기 제어 (1000ms마다)
            val now = System.currentTimeMillis()
            // The return exits the whole method, not just the lock block. Calls at 0 ms and 400 ms
            // leave only the first one's bytes and speed shown.
            if (now - lastUpdateTime < 1000L) return
            lastUpdateTime = now
            this.message = msg
            this.currentBytes = cur
            this.speed = speed
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        // UI를 업데이트 할 때는 항상 UI thread에서 호출해 준다
        activity.runOnUiThread { updateProgressTexts(totalBytes, currentBytes, this.speed, fileCount) }
    }

    override fun onCancel(dialog: DialogInterface) {
        // Passes null in place of a success flag, so the callback can tell a cancel apart from a
        // button press.
        callback?.run(null)
    }

    override fun onClick(v: View) {
        // Both buttons hand the same success flag to the callback; only the OPEN_BUTTON extra
        // tells them apart.
        if (mOpenBtn == v) {
            callback?.let {
                it.putExtra("OPEN_BUTTON", true)
                it.run(success)
            }
            dismiss()
        } else if (mCancelBtn == v) {
            callback?.let {
                it.putExtra("OPEN_BUTTON", false)
                it.run(success)
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before super.onCreate and setContentView add
        // content, or Android throws.
        window?.requestFeature(Window.FEATURE_LEFT_ICON)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ftp_cmd_progressbar_dialog)
        lightTheme = ThemeUtil.isUsingLightTheme(context)
        // The icon variant is chosen by whether the light theme is in use.
        var infoIcon = DialogHelper2.getInfoIcon(0)
        if (lightTheme) {
            infoIcon = DialogHelper2.getInfoIcon(2)
        }
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon)

        mOneProgressText = findViewById<View>(R.id.infotext1) as TextView
        progressBar = findViewById<View>(R.id.progress1) as ProgressBar
        mTotalProgressText = findViewById<View>(R.id.infotext2) as TextView
        mOpenBtn = findViewById<View>(R.id.openBtn) as Button
        mOpenBtn.setOnClickListener(this)
        mOpenBtn.isEnabled = false
        mOpenBtn.visibility = View.GONE
        mCancelBtn = findViewById<View>(R.id.cancelBtn) as Button
        mCancelBtn.setOnClickListener(this)

        // For example, with mode 2 and targetPath "/pub" the summary becomes the upload string
        // plus " /pub". Without a path it falls back to defaultText.
        summaryText = if (StringUtils.isNotNull(targetPath)) {
            if (mode == 1) {
                activity.getString(R.string.ftp_download_to) + " " + targetPath
            } else if (mode == 2) {
                activity.getString(R.string.ftp_upload_to) + " " + targetPath
            } else {
                activity.getString(R.string.ftp_target) + " " + targetPath
            }
        } else {
            defaultText
        }
    }

    companion object {
        @JvmStatic
        fun createAndShow(
            activity: Activity,
            mode: Int, title: String?, targetPath: String?, callback: ResultCallback2<Any?>
        ): FtpCmdProgressDialog {
            val dialog = FtpCmdProgressDialog(activity)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.mode = mode
            dialog.callback = callback
            dialog.targetPath = targetPath
            dialog.setTitle(title)
            dialog.show()
            return dialog
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Private, but the companion's createAndShow can still set it, because a companion may reach
     * private members of its class.
     */
    private var targetPath: String? = null

    protected fun updateProgressTexts(vararg values: Long?) {
        // Builds the text from the shared fields, not from its arguments.
        val strCur = Formatter.formatFileSize(activity, currentBytes)
        val strTotal = Formatter.formatFileSize(activity, totalBytes)
        val msg = String.format("%s (%s/%s)", message, strCur, strTotal)
        mOneProgressText.text = msg
        progressBar.max = 100
        // Multiplying before dividing keeps the integer precision, so 512 of 2048 bytes gives 25.
        // A total of 0 shows 0 and avoids division by zero.
        progressBar.progress = if (totalBytes > 0) (currentBytes * 100 / totalBytes).toInt() else 0

        var totalMsg = ""
        if (StringUtils.isNotNull(summaryText)) {
            val strCount = NumberUtil.toThousandCommaText(fileCount)
            // Uses the plural string only when the count is above 1, so 0 or 1 file reads as
            // singular.
            val oneFile = if (fileCount > 1) context.getString(R.string.ftp_files) else context.getString(R.string.ftp_file)
            totalMsg = String.format("· %s\n· %s %s", summaryText, strCount, oneFile)
        }
        mTotalProgressText.text = totalMsg
    }

    fun setStatusMessage(msg: String?) {
        synchronized(lock) {
            this.message = msg
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateProgressTexts(10, 10, speed, fileCount) }
    }

    /**
     * Does the same as beginFile: it resets bytes and speed for a new file and counts it.
     */
    fun beginTransfer(msg: String?, max: Long) {
        synchronized(lock) {
            this.message = msg
            this.totalBytes = max
            this.currentBytes = 0L
            this.speed = 0L
            this.fileCount++
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateProgressTexts(totalBytes, currentBytes, speed, fileCount) }
    }
}
