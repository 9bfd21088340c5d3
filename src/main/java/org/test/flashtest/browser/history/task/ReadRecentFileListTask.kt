/*
 * Loads the recent-media list for the page in the background while a non-cancelable progress
 * dialog is shown. onPreExecute opens the dialog, doInBackground fills the private results through
 * RecentMediaScanner, onProgressUpdate rewrites the dialog text with a count, and onPostExecute
 * moves results into the page's items and refreshes the adapter. The stopped flag and cancellation
 * are checked at each stage, so a stop confirmed from the back key skips the rest and leaves the
 * page's list untouched.
 */
package org.test.flashtest.browser.history.task

import android.app.ProgressDialog
import android.view.KeyEvent
import dialog.ResultCallback2
import app.dialog.DialogHelper2
import model.FileItem
import app.media.scan.RecentMediaScanner
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.browser.history.MeidaRecentFileListPage
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.CommonTask
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.NumberUtil
import org.test.flashtest.util.ProgressDialogX

internal class ReadRecentFileListTask(
    private val page: MeidaRecentFileListPage
) : CommonTask<Void?, Any?, Void?>() {

    private var progressDialog: ProgressDialog? = null
    /**
     * Set by stopTask and, in every case, at the end of onPostExecute, so a finished task ignores
     * later stop requests.
     */
    private var stopped = false
    private val results = ArrayList<FileItem>()

    private fun __isStop(): Boolean {
        return stopped || isCancelled
    }

    private fun showStopConfirm() {
        val activity = page.activity
        DialogHelper2.showYesNoDialog(
            activity,
            activity.getString(R.string.notice),
            activity.getString(R.string.msg_stop_question),
            object : ResultCallback2<Any?>() {
                fun onResult(confirmed: Boolean?) {
                    // Rechecked because the task may have finished or been stopped while the
                    // question was open.
                    if (!__isStop() && confirmed == true) {
                        stopTask()
                    }
                }

                override fun run(retVal: Any?) {
                    onResult(retVal as Boolean?)
                }
            }
        )
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val activity = page.activity
        progressDialog = ProgressDialogX.show(activity, "", activity.getString(R.string.msg_wait_a_moment)).apply {
            setMessage(activity.getString(R.string.msg_wait_a_moment))
            isIndeterminate = true
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            // Back key released: ask before stopping the task
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    // Once stopped, the event is left unconsumed.
                    if (__isStop()) {
                        return@setOnKeyListener false
                    }
                    showStopConfirm()
                    return@setOnKeyListener true
                }
                false
            }
        }
    }

    override fun onProgressUpdate(vararg values: Any?) {
        super.onProgressUpdate(*values)
        if (values.isEmpty()) {
            return
        }
        val activity = page.activity
        // Only an Int first value changes the message: it is formatted by NumberUtil and placed
        // between the file and searching strings.
        if (!ActivityUtil.isActivityDestroyed(activity)) {
            (values[0] as? Int)
                ?.let { NumberUtil.toThousandCommaText(it.toLong()) }
                ?.let { String.format("%s %s %s...", activity.getString(R.string.file), it, activity.getString(R.string.searching)) }
                ?.let { progressDialog?.setMessage(it) }
        }
    }

    fun stopTask() {
        if (!stopped) {
            stopped = true
            // cancel(true) makes isCancelled true for later __isStop checks; the flag keeps a
            // second call from repeating cancel and dismiss.
            cancel(true)
            progressDialog?.dismiss()
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        if (__isStop()) {
            return null
        }
        try {
            val scanner = RecentMediaScanner()
            val start = System.currentTimeMillis()
            val activity = page.activity
            val dateFormat = page.dateFormat
            // The scanner appends into results and is handed this task; the elapsed time is only
            // logged.
            scanner.collectRecentFiles(activity, dateFormat, results, this)
            LogUtil.d("QueryPerf", "Query time: ${System.currentTimeMillis() - start}ms")

            if (__isStop()) {
                return null
            }

            results.forEach { item ->
                if (item.file.isDirectory) {
                    item.type = 2
                } else {
                    item.type = -1
                }
            }
        } catch (e: Exception) {
            // A failure is only logged, so onPostExecute still publishes whatever was added to
            // results before it.
            LogUtil.e(e)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        try {
            progressDialog?.dismiss()
            if (__isStop()) {
                return
            }
            // The page's list is replaced, and results is cleared so the items are held only by
            // the page.
            page.items.clear()
            page.items.addAll(results)
            results.clear()
            page.adapter.notifyDataSetChanged()
            page.adapter.updateEmptyView(true)
        } finally {
            // Runs even on the early return above, so the back-key handler stops asking
            // afterwards.
            stopped = true
        }
    }
}
