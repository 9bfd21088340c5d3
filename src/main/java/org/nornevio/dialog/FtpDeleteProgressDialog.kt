/*
 * Shows a modal dialog while FTP entries are deleted, with the current file name, a running count,
 * and a bar. Worker code calls setProgress to start the spinning bar, setCurrentFile for each
 * entry, and finish at the end. Each call posts its view change to the UI thread unless the
 * activity is destroyed. setCurrentFile counts every call but refreshes the text at most once per
 * 500 ms, which is why finish redraws the text to show the final count.
 */
package org.nornevio.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import dialog.ResultCallback2
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.NumberUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil
import app.dialog.DialogHelper2

class FtpDeleteProgressDialog(private val activity: Activity) : RoundCornerAppCompatDialog(activity), View.OnClickListener, DialogInterface.OnCancelListener {

    private var lightTheme: Boolean = false
    private lateinit var titleText: TextView
    private lateinit var mProgressText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var mOpenBtn: Button
    private lateinit var mCancelBtn: Button
    private var callback: ResultCallback2<Any?>? = null
    private var fileName: String? = null // 파일
    private var fileCount: Long = 0 // 삭제 횟수
    private val lock = Any()
    @Volatile
    private var lastUpdateTime: Long = 0

    init {
        setOnCancelListener(this)
    }

    fun setCurrentFile(fileName: String?) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Calls at 0, 200 and 600 ms give a count of 3. The name is taken from the 0 and 600
            // ms calls, while the 200 ms call only raises the count and posts nothing.
            if (now - lastUpdateTime < 500L) {
                fileCount++
                return
            }
            lastUpdateTime = now
            this.fileName = fileName
            this.fileCount++
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateProgressText() }
    }

    protected fun updateProgressText() {
        // The text stays empty until a name has been stored.
        val msg = if (StringUtils.isNotNull(fileName)) {
            val strCount = NumberUtil.toThousandCommaText(fileCount)
            val oneFile = if (fileCount > 1) context.getString(R.string.ftp_files) else context.getString(R.string.ftp_file)
            String.format("· %s\n\n· %s %s", fileName, strCount, oneFile)
        } else {
            ""
        }
        mProgressText.text = msg
    }

    override fun onCancel(dialog: DialogInterface) {
        callback?.run(null)
    }

    /**
     * Open reports true and cancel reports false whatever the deletion did; each also sets
     * OPEN_BUTTON for the callback.
     */
    override fun onClick(v: View) {
        if (mOpenBtn == v) {
            callback?.let {
                it.putExtra("OPEN_BUTTON", true)
                it.run(true)
            }
            dismiss()
        }
        if (mCancelBtn == v) {
            callback?.let {
                it.putExtra("OPEN_BUTTON", false)
                it.run(false)
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must come before super.onCreate and setContentView, since Android rejects feature
        // requests after content is added.
        window?.requestFeature(Window.FEATURE_LEFT_ICON)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ftp_delete_progressbar_dialog)
        lightTheme = ThemeUtil.isUsingLightTheme(context)
        var infoIcon = DialogHelper2.getInfoIcon(0)
        if (lightTheme) {
            infoIcon = DialogHelper2.getInfoIcon(2)
        }
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon)

        titleText = findViewById<View>(R.id.progressTitle) as TextView
        mProgressText = findViewById<View>(R.id.infotext1) as TextView
        progressBar = findViewById<View>(R.id.progress1) as ProgressBar
        mOpenBtn = findViewById<View>(R.id.openBtn) as Button
        mOpenBtn.setOnClickListener(this)
        // Both hidden and disabled, so the cancel button is the only visible choice here.
        mOpenBtn.isEnabled = false
        mOpenBtn.visibility = View.GONE
        mCancelBtn = findViewById<View>(R.id.cancelBtn) as Button
        mCancelBtn.setOnClickListener(this)
    }

    override fun onStop() {
        super.onStop()
    }

    /** The deletion has begun: the bar runs until finish. */
    fun setProgress() {
        if (ActivityUtil.isActivityDestroyed(activity)) return
        // The bar has no measured progress and only spins until finish turns it off.
        activity.runOnUiThread { progressBar.isIndeterminate = true }
    }

    /** The deletion has ended: the bar stands full and the last name and count are shown. */
    fun finish() {
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread {
            progressBar.isIndeterminate = false
            // Setting progress to max fills the bar, since no partial value is ever tracked.
            progressBar.progress = progressBar.max
            // Shows the final name and count, which the last throttled setCurrentFile calls may
            // not have drawn.
            updateProgressText()
        }
    }

    companion object {
        @JvmStatic
        fun createAndShow(
            activity: Activity,
            title: String?,
            callback: ResultCallback2<Any?>?
        ): FtpDeleteProgressDialog {
            val dialog = FtpDeleteProgressDialog(activity)
            dialog.setCanceledOnTouchOutside(false)
            // Back presses and outside touches will not close the dialog, so it ends through the
            // buttons or a dismiss call.
            dialog.setCancelable(false)
            dialog.callback = callback
            dialog.setTitle(title)
            dialog.show()
            return dialog
        }
    }
}
