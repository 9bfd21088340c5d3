/*
 * Presents a password dialog for a pending archive extraction held by the unzip service, and
 * passes the typed password, or a cancel, back to that service. onCreate builds the views, then
 * refreshState checks that the service is running and, after a 300 ms delay, either binds to it or
 * reads its work directly. Once a proxy exists, fetchWorkInfo takes the first work in the
 * service's list and shows its archive name, or closes the screen when there is none waiting. OK
 * sends setPassword for the stored workId and Cancel calls removeWork, and both then finish. The
 * bound, service and workId fields are shared between the connection callbacks, the delayed lookup
 * and the click handler.
 */
package org.test.flashtest.serviceback

import settings.AppSettings
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.customview.MyActivity
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.KeyboardUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.UIControlUtil
import org.test.flashtest.util.Util
import org.test.flashtest.util.CommonPreferenceUtil

class InputPasswordZ7V2Activity : MyActivity(), View.OnClickListener {

    private val tag: String = InputPasswordZ7V2Activity::class.java.simpleName

    private var title: String? = null
    private var messageText = ""
    private var okLabel: String? = null
    private var cancelLabel: String? = null
    /**
     * Holds the text last submitted with OK and is cleared on Cancel; it is read only inside
     * onClick.
     */
    private var inputPassword = ""

    private var currentWork: UnZipWork? = null
    /**
     * -1 means no work is selected; refreshState resets it and fetchWorkInfo sets it only from an
     * unfinished, uncancelled work.
     */
    private var workId = -1
    /**
     * True once bindService succeeds, until unbindUnZipService runs; isServiceBound also needs a
     * non-null proxy.
     */
    private var bound = false
    private var service: IUnZipService? = null
    private lateinit var containerView: ViewGroup
    private lateinit var popupTitle: TextView
    private lateinit var popupMessage: TextView
    private lateinit var popupEdit: EditText
    private lateinit var popupLeftButton: TextView
    private lateinit var popupRightButton: TextView
    private lateinit var showPasswordCheckBox: CheckBox
    private lateinit var loadingBar: View

    /**
     * Makes onResume raise the keyboard only on the first resume, not on each return to the
     * screen.
     */
    private var firstResume = true

    /**
     * Every method is empty, so progress and finish events from the service change nothing here;
     * the object is only registered and unregistered.
     */
    private val callback: IUnZipCallback = object : IUnZipCallback.Stub() {
        override fun onWorkFinished(errCode: Int, idx: Int, errorMsg: String) {}

        override fun onProgress(cmd: Int, num: Long, max: Long, speed: Long, eta: Long, windowUnZipFileCount: Int) {}

        override fun onResult(num: Int, max: Int) {}

        override fun onFileStart(name: String, fileIdx: Int) {}

        override fun onFileName(name: String, fileIdx: Int) {}

        override fun onWorkUpdated(windowUnZipFileCount: Int) {}

    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@InputPasswordZ7V2Activity.service = IUnZipService.Stub.asInterface(service)
            try {
                // The callback is removed and added again on each connect.
                this@InputPasswordZ7V2Activity.service?.unregisterCallback(callback)
                this@InputPasswordZ7V2Activity.service?.registerCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }

            // Work is read only after the proxy is stored, since fetchWorkInfo returns early while
            // service is null.
            fetchWorkInfo()
        }

        // Clearing service makes isServiceBound false, so OK and Cancel skip the remote calls;
        // bound stays true, so a later bindUnZipService goes straight to fetchWorkInfo.
        override fun onServiceDisconnected(name: ComponentName) {
            try {
                service?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }

            service = null
        }
    }

    private fun bindUnZipService() {
        synchronized(this) {
            if (!bound) {
                // The service is started as well as bound, and setPackage makes the action resolve
                // only within this app's package.
                val intent = Intent("org.test.flashtest.serviceback.UnZipService2")
                intent.setPackage(packageName)
                val svcIntent = startService(intent)
                // A null result means no matching service was found; this is only logged and
                // binding is still attempted.
                if (svcIntent == null) {
                    val msg = "startService failed"
                    LogUtil.e(tag, msg)
                }
                // With flags 0 the bind does not create the service itself and relies on the
                // startService call above.
                bound = bindService(intent, serviceConnection, 0)
            } else {
                fetchWorkInfo()
            }
        }

        // This check runs outside the lock; if binding failed there is nothing to send a password
        // to, so the dialog closes.
        if (!bound) {
            finish()
        }
    }

    private fun bindViews() {
        containerView = findViewById<ViewGroup>(R.id.containerView)
        popupTitle = findViewById<TextView>(R.id.popup_title)
        popupMessage = findViewById<TextView>(R.id.popup_message)
        popupEdit = findViewById<EditText>(R.id.popup_edit)
        popupLeftButton = findViewById<TextView>(R.id.popup_leftBtn)
        popupRightButton = findViewById<TextView>(R.id.popup_rightBtn)
        showPasswordCheckBox = findViewById<CheckBox>(R.id.showPasswordChkbx)
        loadingBar = findViewById<View>(R.id.loadingBar)
        // A failure to set the background is rethrown unchecked, so onCreate fails instead of
        // showing the dialog without it.
        try {
            val drbg = UIControlUtil.getDialogDarkBackDrawable(this)
            containerView.background = drbg
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        title = getString(R.string.title_inputpassword)
        okLabel = getString(R.string.ok)
        cancelLabel = getString(R.string.cancel)
        popupTitle.text = title
        // messageText is still empty here; the archive name is filled in later by fetchWorkInfo.
        popupMessage.text = messageText
        popupLeftButton.text = okLabel
        popupRightButton.text = cancelLabel
        popupEdit.setText("")

        val settings = AppSettings.getInstance()
        // The stored preference picks whether the field starts as plain text or as masked password
        // input.
        if (settings.showPassword) {
            showPasswordCheckBox.isChecked = true
            popupEdit.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            showPasswordCheckBox.isChecked = false
            popupEdit.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        popupLeftButton.setOnClickListener(this)
        popupRightButton.setOnClickListener(this)
        showPasswordCheckBox.setOnClickListener(this)
        popupEdit.imeOptions = EditorInfo.IME_ACTION_DONE
        // Pressing Done acts like tapping OK; returning false does not mark the action as
        // consumed.
        popupEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    popupLeftButton.performClick()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            false
        }
    }

    /**
     * Resets the selected work, then finishes at once if the unzip service is not in the running
     * list.
     */
    private fun refreshState() {
        workId = -1
        messageText = ""

        currentWork = null
        val running = isServiceRunning()
        if (!running) {
            finish()
            return
        }

        loadingBar.visibility = View.VISIBLE
        // Look up the pending work shortly after the dialog is laid out
        popupEdit.postDelayed({
                // Skips the lookup if the screen was closed during the delay.
                if (isFinishing) {
                    return@postDelayed
                }
                // Without a live proxy this binds and the work is read in onServiceConnected; with
                // one, the work is read right away.
                if (!isServiceBound()) {
                    bindUnZipService()
                } else {
                    try {
                        fetchWorkInfo()
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }

                // The bar is hidden once the bind or lookup has been started, not when the service
                // actually connects.
                loadingBar.visibility = View.INVISIBLE
            }, 300)
    }

    private fun isServiceBound(): Boolean {
        return (bound && (service != null))
    }

    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Scans every running-service entry for UnZipService2's class name; this only says the
        // service is alive, not that it has work.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (UnZipService2::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    // Shows the first waiting work; closes the screen if there is none to ask a password for
    private fun fetchWorkInfo() {
        currentWork = null
        if (service == null) {
            return
        }
        var success = false
        try {
            synchronized(this) {
                val list: List<UnZipWork?>? = service?.getCurrentWorks()
                // The result is used only if it is an ArrayList; any other list type is treated as
                // no work and the screen closes.
                val arrayList = list as? ArrayList<UnZipWork?>
                if (arrayList != null) {
                    // Only index 0 is examined: if the first work is finished and the second is
                    // waiting, success stays false and the screen closes.
                    val work: UnZipWork? = arrayList.getOrNull(0)
                    if (work != null) {
                        if (!work.finished && !work.cancelled) {
                            workId = work.taskId
                            messageText = work.archiveName
                            popupMessage.text = messageText
                            success = true
                        }
                        // currentWork is kept even for a finished or cancelled work, while workId
                        // and the message are left unchanged.
                        currentWork = work
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        // success stays false for a null proxy result, an empty list, a finished or cancelled
        // first work, or a thrown exception.
        if (!success) {
            finish()
        }
    }

    private fun focusInput(
        editText: EditText,
        showKeyboard: Boolean,
        isDelayed: Boolean
    ) {
        // With isDelayed the keyboard call runs 100 ms later on the view's queue and is skipped if
        // the activity is finishing by then.
        if (isDelayed) {
            editText.postDelayed(
                {
                    if (isFinishing) {
                        return@postDelayed
                    }
                    KeyboardUtil.showKeyBoard(this@InputPasswordZ7V2Activity, editText, showKeyboard)
                }, 100
            )
        } else {
            KeyboardUtil.showKeyBoard(this, editText, showKeyboard)
        }
    }

    /**
     * bound is cleared only when unbindService runs; unregistering the callback and clearing
     * service happen either way.
     */
    private fun unbindUnZipService(conn: ServiceConnection) {
        synchronized(this) {
            if (bound) {
                unbindService(conn)
                bound = false
            }

            try {
                service?.unregisterCallback(callback)
            } catch (e: Exception) {
                LogUtil.e(tag, e)
            }
            service = null
        }
    }

    override fun onClick(v: View) {
        if (popupLeftButton === v) {
            inputPassword = popupEdit.text.toString()
            if (isServiceBound()) {
                try {
                    // The password goes to the work chosen by fetchWorkInfo; if the service is not
                    // bound, OK only closes the screen and nothing is sent.
                    service?.setPassword(workId, inputPassword)
                    // The checkbox state becomes the saved default only when it differs from the
                    // setting and only if setPassword did not throw.
                    if (showPasswordCheckBox.isChecked != AppSettings.getInstance().showPassword) {
                        val settings = AppSettings.getInstance()
                        settings.showPassword = showPasswordCheckBox.isChecked
                        CommonPreferenceUtil.putSharedPrefValue("pref_show_password_key", AppSettings.getInstance().showPassword)
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }

            finish()
        } else if (popupRightButton === v) {
            inputPassword = ""
            if (isServiceBound()) {
                try {
                    // Cancel asks the service to remove the pending work rather than leave it
                    // waiting for a password.
                    service?.removeWork(workId)
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }

            finish()
        } else if (showPasswordCheckBox === v) {
            if (showPasswordCheckBox.isChecked) {
                popupEdit.inputType = InputType.TYPE_CLASS_TEXT
                // After each inputType change the cursor is placed at the end of the text.
                popupEdit.setSelection(popupEdit.text.length)
            } else {
                popupEdit.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                popupEdit.setSelection(popupEdit.text.length)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Util.changeLanguage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val skinType = AppSettings.getInstance().skinType
        // Skin types 0 and 1 select the dark dialog theme and any other value the light one;
        // setTheme runs before super.onCreate.
        if (skinType == 0 || skinType == 1) {
            setTheme(R.style.Theme_DialogCommonSkin_Dark)
        } else {
            setTheme(R.style.Theme_DialogCommonSkin)
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.skin_alertdialog_input)
        // Tapping outside the dialog does not close it.
        setFinishOnTouchOutside(false)
        bindViews()
        refreshState()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindUnZipService(serviceConnection)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent reuses this screen and looks the work up again, replacing workId and the
        // message.
        refreshState()
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
            // The delayed call lets the keyboard request run after the first resume has completed.
            focusInput(popupEdit, true, true)
        }
    }

    companion object {
    }
}
