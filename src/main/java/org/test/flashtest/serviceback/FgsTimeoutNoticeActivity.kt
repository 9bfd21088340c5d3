/*
 * Shows a one-button notice dialog, titled with the app name, and closes the activity once that
 * dialog is dismissed, so the activity exists only as a host for the alert.
 */
package org.test.flashtest.serviceback

import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder
import org.test.flashtest.util.LogUtil
import org.dalvero.zipperplus7v2.R

class FgsTimeoutNoticeActivity : AppCompatActivity() {

    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null saved state means the activity is being recreated, for example after
        // rotation, so it finishes instead of showing the notice a second time.
        if (savedInstanceState != null) {
            finish()
            return
        }

        try {
            // Any dismissal, including the OK button with its null listener, finishes the
            // activity, so no empty screen is left behind.
            dialog = RoundCornerAlertBuilder(this)
                .setTitle(getString(com.dalvero.myedit.R.string.app_name))
                .setMessage(getString(R.string.msg_fgs_timeout_work_stopped))
                .setPositiveButton(getString(R.string.ok_btn), null)
                .setOnDismissListener { finish() }
                .create()
            dialog?.show()
        } catch (e: Exception) {
            LogUtil.e(e)
            finish()
        }
    }

    override fun onDestroy() {
        try {
            // The listener is cleared first so the dismiss done during destruction does not call
            // finish() again.
            dialog?.setOnDismissListener(null)
            dialog?.dismiss()
        } catch (e: Exception) {
            LogUtil.e(e)
        }
        dialog = null
        super.onDestroy()
    }
}
