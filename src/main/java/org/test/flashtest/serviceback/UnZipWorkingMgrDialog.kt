/*
 * Shows, as a dialog-styled activity, the unzip works that the UnZipService2 background service is
 * running, and lets the user cancel or open them. On start it checks through ActivityManager that
 * the service is running and otherwise closes; after a 300 ms delay it starts and binds the
 * service. On connection it registers an IUnZipCallback and loads the list of unfinished works
 * into workList, which WorkingListAdapter reads directly. Callback events locate rows by taskId to
 * redraw, scroll and update their state. onDestroy unbinds and nulls the adapter and list, so
 * callbacks that arrive later do nothing.
 */
package org.test.flashtest.serviceback

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher
import app.dialog.DialogHelper2
import text.StringFormatter
import java.io.File
import java.util.Vector
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.ScrollMain
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.UIControlUtil
import org.test.flashtest.util.Util
import settings.AppSettings

class UnZipWorkingMgrDialog : GalaxyMenuAppCompatActivity(), View.OnClickListener {
	private val tag = javaClass.simpleName

	private lateinit var rootView: ViewGroup
	private lateinit var workingList: ListView
	private lateinit var cancelAllBtn: Button
	private lateinit var closeBtn: Button
	private lateinit var loadingProgressBar: ProgressBar

	/**
	 * Nulled in onDestroy; every callback handler reads it first and returns when it is null.
	 */
	private var adapter: WorkingListAdapter? = null
	private var service: IUnZipService? = null
	/**
	 * Holds only works that were neither cancelled nor finished when loadWorkList last ran;
	 * cleared and refilled under a lock on the activity.
	 */
	private var workList: Vector<UnZipWork>? = null

	/**
	 * Result of bindService, so true does not yet mean connected; isServiceBound also requires
	 * service to be set.
	 */
	private var bound = false
	/**
	 * Holds a task id, not a list position; -1 means no scroll has happened yet.
	 */
	private var lastScrollPosition = -1

	private val serviceConnection = object : ServiceConnection {
		// Converts the binder to the AIDL interface, registers the callback, then loads the list,
		// which may finish the activity if nothing is running.
		override fun onServiceConnected(name: ComponentName, service_: IBinder) {
			service = IUnZipService.Stub.asInterface(service_)
			try {
				// Unregister first so the callback is never registered twice
				service?.unregisterCallback(callback)
				service?.registerCallback(callback)
			} catch (e: RemoteException) {
				LogUtil.e(tag, "RemoteException", e)
			}
			loadWorkList()
		}

		// Only service is cleared here and bound stays true, so a later bindUnZipService call only
		// reloads the list instead of binding again.
		override fun onServiceDisconnected(name: ComponentName) {
			try {
				service?.unregisterCallback(callback)
			} catch (e: RemoteException) {
				LogUtil.e(tag, "RemoteException", e)
			}
			service = null
		}
	}

	/**
	 * Each handler scans the adapter for the row whose taskId equals id, acts on the first match
	 * and stops; ids not in the list are ignored.
	 */
	private val callback = object : IUnZipCallback.Stub() {
		override fun onFileStart(name: String, id: Int) {
			val adapter = adapter ?: return
			for (position in 0 until adapter.count) {
				val item = adapter.getItem(position)
				if(item !is UnZipWork)
					continue
				val work = item
				if (work.taskId != id)
					continue
				try {
					adapter.notifyDataSetChanged()
					// A second call for the same task id does nothing, so only the first event of
					// a task scrolls the list.
					postScrollList(work.taskId, position)
				} catch (e: Exception) {
					LogUtil.e(e)
				}
				break
			}
		}

		override fun onFileName(name: String, id: Int) {
			val adapter = adapter ?: return
			for (position in 0 until adapter.count) {
				val item = adapter.getItem(position)
				if(item !is UnZipWork)
					continue
				val work = item
				if (work.taskId != id)
					continue
				try {
					adapter.notifyDataSetChanged()
				} catch (e: Exception) {
					LogUtil.e(e)
				}
				break
			}
		}

		override fun onWorkUpdated(id: Int) {
			val adapter = adapter ?: return
			for (position in 0 until adapter.count) {
				val item = adapter.getItem(position)
				if(item !is UnZipWork)
					continue
				val work = item
				if (work.taskId != id)
					continue
				try {
					adapter.notifyDataSetChanged()
					postScrollList(work.taskId, position)
				} catch (e: Exception) {
					LogUtil.e(e)
				}
				break
			}
		}

		override fun onProgress(
			id: Int,
			pos: Long,
			total: Long,
			allPos: Long,
			allTotal: Long,
			type: Int,
		) {
			val adapter = adapter ?: return
			for (position in 0 until adapter.count) {
				val item = adapter.getItem(position)
				if(item !is UnZipWork)
					continue
				val work = item
				if (work.taskId != id)
					continue
				try {
					// Stores the new byte and count figures in the work so getView computes
					// percentages from them; progress events never scroll.
					work.updateProgress(pos, total, allPos, allTotal, type)
					adapter.notifyDataSetChanged()
				} catch (e: Exception) {
					LogUtil.e(e)
				}
				break
			}
		}

		override fun onWorkFinished(id: Int, status: Int, errorMsg: String) {
			val adapter = adapter
			if (adapter != null) {
				for (position in 0 until adapter.count) {
					val work = adapter.getItem(position) as UnZipWork
					if (work.taskId != id)
						continue
					work.finished = true
					// Status 1 marks success, 2 marks cancellation, and any other value marks
					// failure and keeps errorMsg for the result button's dialog.
					when (status) {
						1 -> work.succeeded = true
						2 -> {
							work.cancelled = true
							work.succeeded = false
						}
						else -> {
							work.failed = true
							work.succeeded = false
							work.errorMessage = errorMsg
						}
					}
					adapter.notifyDataSetChanged()
					postScrollList(work.taskId, position)
					break
				}
			}

			// Hide the "cancel all" button once no work is still running
			val list = workList
			// Returns at the first work that is neither finished nor cancelled; with one finished
			// and one running work the button stays, and an empty list hides it.
			if (list != null) {
				for (i in 0 until list.size) {
					if(!list[i].finished && !list[i].cancelled){
						return
					}
				}
				cancelAllBtn.visibility = View.GONE
			}
		}

		// Results are not shown in this dialog.
		override fun onResult(id: Int, lastSaveTime: Int) {}
	}

	override fun onCreate(savedInstanceState: Bundle?) {

		// The theme must be set before super.onCreate and setContentView to take effect; theme
		// values 0 and 1 choose the dark style.
		when (AppSettings.getInstance().appTheme) {
			0, 1 -> setTheme(R.style.Theme_UnZipWorkingMgrDialog_Dark)
			else -> setTheme(R.style.Theme_UnZipWorkingMgrDialog)
		}
		super.onCreate(savedInstanceState)
		setContentView(R.layout.services_working_mgr_dialog)
		// Only the close button or a finishing event ends the dialog; outside taps are ignored.
		setFinishOnTouchOutside(false)

		rootView = findViewById<View>(R.id.cvRootView) as ViewGroup
		workingList = findViewById<View>(R.id.workingList) as ListView
		cancelAllBtn = findViewById<View>(R.id.cancelAllBtn) as Button
		closeBtn = findViewById<View>(R.id.closeBtn) as Button
		loadingProgressBar = findViewById<View>(R.id.loadingProgressBar) as ProgressBar

		val drawable = UIControlUtil.getDialogDarkBackDrawable(this)
		if (drawable != null) {
			rootView.background = drawable
		}
		workList = Vector()
		adapter = WorkingListAdapter()
		workingList.adapter = adapter
		cancelAllBtn.setOnClickListener(this)
		closeBtn.setOnClickListener(this)

		// The delayed bind is skipped if the activity is finishing by then or is already bound and
		// connected.
		if (!isServiceRunning) {
			finish()
		} else {
			workingList.postDelayed(
				{
					if (!isFinishing && !isServiceBound) {
						bindUnZipService()
					}
				},
				300L
			)
		}

		initGalaxyMenu()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Unbinding also unregisters the callback before the adapter and list are dropped.
		try {
			unbindUnZipService(serviceConnection)
		} catch (e: Exception) {
			LogUtil.e(e)
		}
		workingList.adapter = null
		adapter = null
		workList?.clear()
		workList = null
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		Util.changeLanguage(this)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// A relaunch repeats the running check and the delayed bind, so a reused instance
		// reconnects if it lost the service.
		if (!isServiceRunning) {
			finish()
			return
		}
		workingList.postDelayed(
			{
				if (!isFinishing && !isServiceBound) {
					bindUnZipService()
				}
			},
			300L
		)
	}

	/**
	 * super is not called, so nothing is written to outState.
	 */
	override fun onSaveInstanceState(outState: Bundle) {}

	override fun onResume() {
		super.onResume()
	}

	override fun onClick(v: View) {
		when (v.id) {
			R.id.cancelAllBtn -> showCancelAllDialog()
			R.id.closeBtn -> finish()
		}
	}

	private val isServiceBound: Boolean
		get() = bound && service != null

	private val isServiceRunning: Boolean
		get() {
			// Compares the class name of every running service reported by ActivityManager with
			// UnZipService2.
			val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
				if (UnZipService2::class.java.name == service.service.className) {
					return true
				}
			}
			return false
		}

	private fun openFolder(file: File) {
		var path = file.absolutePath
		// A plain file opens its parent folder; the same path is passed as both start path and
		// browser root.
		if (!file.isDirectory) {
			path = file.parent!!
		}
		val intent = Intent()
		intent.setClass(applicationContext, ScrollMain::class.java)
		intent.putExtra("startpath", path)
		intent.putExtra("browserroot", path)
		startActivity(intent)
	}

	private fun postScrollList(id: Int, position: Int) {
		if (lastScrollPosition == id) {
			return
		}
		lastScrollPosition = id
		// Posted so the scroll runs on the list's thread after pending layout, and skipped once
		// the activity is finishing.
		workingList.post {
			if (isFinishing) {
				return@post
			}
			workingList.smoothScrollToPosition(position)
		}
	}

	private fun showCancelAllDialog() {
		val dialog = RoundCornerAlertBuilder(this)
			.setTitle(getString(R.string.notice_caption))
			.setMessage(getString(R.string.msg_cancel_all_job))
			.setPositiveButton(getString(R.string.ok_btn)) { di, _ ->
				try {
					di.dismiss()
				} catch (e: Exception) {
					LogUtil.e(e)
				}
				// Without a connected service the OK button only dismisses the dialog.
				val currentService = service ?: return@setPositiveButton
				try {
					currentService.cancelAllWork()
					// Reloading drops cancelled works; if none remain running, loadWorkList closes
					// the activity.
					loadWorkList()
				} catch (e: Exception) {
					LogUtil.e(e)
				}
			}
			.setNegativeButton(getString(R.string.cancel_btn)) { di, _ ->
				try {
					di.dismiss()
				} catch (e: Exception) {
					LogUtil.e(e)
				}
			}
			.create()
		if (ThemeUtil.isUsingLightTheme(this)) {
			dialog.setIcon(DialogHelper2.getAlertIcon(2))
		} else {
			dialog.setIcon(DialogHelper2.getAlertIcon(0))
		}
		dialog.show()
	}

	/**
	 * When a service is connected and the fetch yields no running work, throws, or returns
	 * something other than an ArrayList, the activity finishes; with no service it only hides the
	 * loading bar. Example: three fetched works, one finished, give two rows.
	 */
	private fun loadWorkList() {
		val currentService = service
		var hasItems = false
		if (currentService != null) {
			try {
				synchronized(this) {
					workList?.clear()

					val fetchedList = service?.getCurrentWorks() as? ArrayList<*>
					if (fetchedList != null) {
						val filteredList = fetchedList.filterIsInstance<UnZipWork>().filter { work ->
							!work.cancelled && !work.finished
						}
						workList?.addAll(filteredList)
						adapter?.notifyDataSetChanged()
						hasItems = filteredList.isNotEmpty()
					}
				}
			} catch (e: Exception) {
				LogUtil.e(e)
			}
			if (!hasItems) {
				finish()
				return
			}
		}
		loadingProgressBar.visibility = View.GONE
	}

	private fun bindUnZipService() {
		if (!bound) {
			// startService runs first because bindService with flags 0 does not create the service
			// by itself.
			val intent = Intent("org.test.flashtest.serviceback.UnZipService2")
			intent.setPackage(packageName)
			if (startService(intent) == null) {
				LogUtil.e(tag, "startService failed")
			}
			bound = bindService(intent, serviceConnection, 0)
		} else {
			loadWorkList()
		}
		// A failed bind closes the dialog, since it has nothing to show.
		if (!bound) {
			finish()
		}
	}

	private fun unbindUnZipService(serviceConnection: ServiceConnection) {
		// unbindService is only called while bound; the callback is unregistered in either case.
		if (bound) {
			unbindService(serviceConnection)
			bound = false
		}
		try {
			service?.unregisterCallback(callback)
		} catch (e: RemoteException) {
			LogUtil.e(tag, "RemoteException", e)
		}
		service = null
	}

	/**
	 * Row views are found again on every getView call and kept in fields, so they are valid only
	 * for the row being drawn.
	 */
	private inner class WorkingListAdapter : BaseAdapter(), View.OnClickListener {
		private lateinit var fileOneTitle: TextView
		private lateinit var fileOneProgress: ProgressBar
		private lateinit var fileAllTitle: TextView
		private lateinit var fileAllProgress: ProgressBar
		private lateinit var viewSwitcher: ViewSwitcher
		private lateinit var deleteBtn: ImageView
		private lateinit var resultBtn: Button

		private val inflater =
			this@UnZipWorkingMgrDialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		private val cancelLabel = getString(R.string.cancel)
		private val openLabel = getString(com.dalvero.myedit.R.string.open)
		private val failLabel = getString(R.string.fail)

		override fun getCount(): Int {
			return workList?.size ?: 0
		}

		override fun getItem(position: Int): Any? {
			return workList?.getOrNull(position)
		}

		override fun getItemId(position: Int): Long {
			return position.toLong()
		}

		/**
		 * Rows are not selectable; the buttons inside them still receive clicks.
		 */
		override fun isEnabled(position: Int): Boolean {
			return false
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val v = (convertView
				?: inflater.inflate(
					R.layout.services_working_mgr_dialog_listrow,
					parent,
					false
				)) as LinearLayout
			fileOneTitle = v.findViewById<View>(R.id.fileOneTitle) as TextView
			fileOneProgress = v.findViewById<View>(R.id.fileOneProgress) as ProgressBar
			fileAllTitle = v.findViewById<View>(R.id.fileAllTitle) as TextView
			fileAllProgress = v.findViewById<View>(R.id.fileAllProgress) as ProgressBar
			viewSwitcher = v.findViewById<View>(R.id.viewSwitcher) as ViewSwitcher
			deleteBtn = v.findViewById<View>(R.id.deleteBtn) as ImageView
			resultBtn = v.findViewById<View>(R.id.resultBtn) as Button
			val item = getItem(position)
			if (item is UnZipWork) {
				val work = item
				// For works with mode 2 and kind 86, the per-file bar is hidden, the first line
				// shows currentIndex in brackets, and the overall bar uses work.percent.
				if (work.mode == 2 && work.kind == 86) {
					val fileOneTitleLabel = StringBuilder()
						.append("[ ")
						.append(work.currentIndex)
						.append(" ] ")
					val fileOneTitleText: String = if (!work.finished) {
						work.currentName?.let { StringFormatter.format(it) } ?: "Waiting..."
					} else {
						work.currentName?.let { StringFormatter.format(it) } ?: ""
					}
					fileOneTitle.setText("$fileOneTitleLabel$fileOneTitleText")
					val progressPercent = work.percent
					fileOneTitle.setSelected(true)
					fileOneProgress.visibility = View.INVISIBLE
					fileAllTitle.setText("[$progressPercent%]" + StringFormatter.format(work.sourcePath))
					fileAllTitle.setSelected(true)
					fileAllProgress.progress = progressPercent
				} else {
					var progressPercent = ""
					var fileOneProgressValue = 0
					if (work.totalBytes > 0) {
						// Example: doneBytes 512 of totalBytes 2048 gives 25 and the label "[25%]
						// "; when totalBytes is 0, the bar stays at 0 and no label is added.
						fileOneProgressValue = ((work.doneBytes.toDouble() / work.totalBytes) * 100).toInt()
						progressPercent = "[$fileOneProgressValue%] "
					}
					var fileAllProgressValue = 0
					if (work.totalCount > 0) {
						// Example: currentIndex 3 of totalCount 12 gives 25; when totalCount is 0,
						// the bar stays at 0.
						fileAllProgressValue = ((work.currentIndex.toDouble() / work.totalCount) * 100).toInt()
					}
					val fileOneTitleLabel = StringBuilder()
						.append(progressPercent)
						.append(' ')
					val fileOneTitleText: String = if (!work.finished) {
						work.currentName?.let { StringFormatter.format(it) } ?: "Waiting..."
					} else {
						work.currentName?.let { StringFormatter.format(it) } ?: ""
					}
					fileOneTitle.setText(fileOneTitleLabel.toString() + fileOneTitleText)
					fileOneTitle.setSelected(true)
					fileOneProgress.visibility = View.VISIBLE
					fileOneProgress.progress = fileOneProgressValue
					fileAllTitle.setText(
						"[${work.currentIndex}/${work.totalCount}] " + StringFormatter.format(work.sourcePath)
					)
					fileAllTitle.setSelected(true)
					fileAllProgress.progress = fileAllProgressValue
				}
				// Overrides the text set above: cancelled or failed rows show only the source
				// path, with both bars at 0.
				if (work.cancelled || work.failed) {
					fileOneProgress.progress = 0
					fileOneTitle.setText("")
					fileAllProgress.progress = 0
					fileAllTitle.setText(work.sourcePath)
				}

				// The row position is kept in the tag so the adapter's shared onClick can look up
				// the work.
				deleteBtn.tag = position
				deleteBtn.setOnClickListener(this)
				resultBtn.tag = position
				resultBtn.setOnClickListener(this)
				if (work.finished) {
					// Finished rows switch to the result button, and unfinished rows show child 0;
					// a cancelled result button is labelled but not clickable.
					viewSwitcher.displayedChild = 1
					resultBtn.setClickable(true)
					if (work.cancelled) {
						resultBtn.text = cancelLabel
						resultBtn.setClickable(false)
					} else if (work.failed) {
						resultBtn.text = failLabel
					} else {
						resultBtn.text = openLabel
					}
				} else {
					viewSwitcher.displayedChild = 0
				}
			}
			return v
		}

		override fun onClick(v: View) {
			if (v.id == R.id.deleteBtn) {
				if (v.tag != null) {
					try {
						val position = v.tag as Int
						// Marks the work cancelled locally and asks the service to remove it; the
						// row itself is not redrawn here, and nothing happens when the service is
						// not connected.
						if (isServiceBound) {
							val work = getItem(position) as UnZipWork
							work.cancelled = true
							service?.removeWork(work.taskId)
						}
					} catch (e: Exception) {
						LogUtil.e(e)
					}
				}
				return
			}
			if (v.id == R.id.resultBtn) {
				if (v.tag != null) {
					try {
						val work = getItem((v.tag as Int)) as UnZipWork
						// Cancelled works ignore the click, and failed works show the stored error
						// message under the archive name.
						if (work.cancelled) {
							return
						}
						if (work.failed) {
							(v as Button).text = failLabel
							DialogHelper2.showMessageDialog(this@UnZipWorkingMgrDialog, work.archiveName, work.errorMessage)
							return
						}
						(v as Button).text = openLabel
						work.destFile = File(work.destPath)
						// The destination opens only if it exists and is a directory; the dialog
						// then closes, and in any other case nothing happens.
						if (work.destFile.exists()) {
							if (work.destFile.isDirectory) {
								openFolder(work.destFile)
								finish()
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
