/*
 * Runs archive extraction and compression inside an Android service that clients bind to. Binder
 * calls queue works on an UnZipWorkThread under `lock`. startExtract and startArchive set
 * currentWork and run one work on the calling thread through UnZipTask or ZipWorker. Progress goes
 * out through the throttled sendUiMessage to UiUpdateHandler. On the main thread, that handler
 * finds the work by task id in the thread's history and turns each message into notification
 * updates and RemoteCallbackList broadcasts. The progress notification (id 200) promotes the
 * service to the foreground once, and stopForegroundSafely ends that state on a stop extra,
 * stopWork, onTimeout, cancelNotifications or onDestroy.
 */
package org.test.flashtest.serviceback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat

import foreground.ForegroundHelper

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean

import org.dalvero.zipperplus7v2.R
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.BusProvider
import org.test.flashtest.util.DeprecationApiUtil
import org.test.flashtest.util.FgsTimeoutApi35
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ToastUtil

/**
 * Tag for every LogUtil call in this file, including the nested handlers.
 */
private const val TAG = "UnZipService"

class UnZipService2 : Service() {
    @JvmField
    var toastHandler: ToastHandler? = null
    @JvmField
    var uiHandler: UiUpdateHandler? = null
    /**
     * Replaced under lock by compress and extract when it is null or not running; onDestroy stops
     * it and joins it.
     */
    private var zipThread: UnZipWorkThread? = null
    @JvmField
    var extractWorker: UnZipTask? = null
    /**
     * startArchive hands each compression work to it.
     */
    private var archiveWorker: ZipWorker? = null
    private var serviceHelper: ServiceHelper? = null
    @JvmField
    var timer: Timer? = null
    @JvmField
    var currentWork: UnZipWork? = null

    /**
     * The progress notification uses the literal id 200, kept apart from these three ids. After a
     * timeout, cancelNotifications removes exactly those four ids.
     */
    private val resultErrorNotifyId = 201 // 결과(오류) 노피케이션
    /**
     * showResultNotification posts completed, cancelled and error results under this single id, so
     * each new result replaces the previous one.
     */
    private val resultFinishedNotifyId = 202 // 결과(완료) 노피케이션
    private val inputPasswordNotifyId = 203 // 암호입력 노피케이션
    /**
     * Shared by every message kind except 5. A message of any other kind sent within 500 ms of the
     * last one that passed is dropped.
     */
    private var lastSendTime: Long = 0 // UI 업데이트를 위해 메시지를 보낸 시간
    /**
     * Zero means nothing has been posted yet, so the first progress update always calls notify.
     */
    private var lastNotifyTime: Long = 0 // 노피케이션 업데이트 시간
    /**
     * When true, startForegroundNotification and stopForegroundSafely both do nothing. Nothing in
     * this class assigns it.
     */
    private var keepForeground = false
    /**
     * Guards zipThread replacement and currentWork access, because binder methods run on binder
     * threads while the worker and main threads touch the same fields.
     */
    private val lock = Any()
    /**
     * One builder reused by every progress update; each call builds a new Notification from it.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Holds the remote clients. Every broadcast must pair beginBroadcast with finishBroadcast, and
     * dead client processes drop out of the list.
     */
    private val callbacks = RemoteCallbackList<IUnZipCallback>()
    /**
     * Stays null until onCreate; string lookups through it fall back to an empty string.
     */
    private var appResources: Resources? = null
    /**
     * Makes updateProgressNotification apply ticker, alert-once and visibility settings to the
     * shared builder only on its first call.
     */
    private var firstNotification = true

    // Foreground 서비스 시작 여부 추적 및 타임아웃(Api 35+) 처리 여부 플래그
    private val foregroundStarted = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Set only by onTimeout and never reset. Once it is true, cancelNotifications removes only ids
     * 200 to 203 instead of calling cancelAll.
     */
    private val timedOut = java.util.concurrent.atomic.AtomicBoolean(false)

    companion object {
        @JvmField
        var counter = 0
    }

    /**
     * Builds everything the binder, handlers and notifications rely on. The channel must exist
     * before any notification uses "7zipper_channel_id" on API 26 and later.
     */
    override fun onCreate() {
        super.onCreate()
        LogUtil.d(TAG, "═══════════════════════════════════════")
        LogUtil.d(TAG, "📌 [Service Lifecycle] UnZipService.onCreate() - 서비스 생성됨")
        LogUtil.d(TAG, "═══════════════════════════════════════")

        appResources = getResources()
        // Runs on the main thread, so both Handler() constructors bind to the main looper, and all
        // UI and toast messages are handled there.
        initHandlers() // 핸들러 초기화

        // 스레드 생성
        LogUtil.d(TAG, "🔄 [Thread] UnZipThread 생성 및 시작")
        zipThread = UnZipWorkThread(this)
        // started by extract/compress with its first work: started empty, it ends and loses a work queued meanwhile
        LogUtil.d(TAG, "✅ [Thread] UnZipThread 시작 완료 - isAlive: ${zipThread?.isAlive}")

        // The workers get the service itself, so they can call back into the send*Update,
        // notification and password methods that are public here.
        extractWorker = UnZipTask(this, applicationContext)
        archiveWorker = ZipWorker(this, applicationContext)
        serviceHelper = ServiceHelper(this, applicationContext)

        // 노피케이션 채널 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel with an existing id does not reset settings the user has changed;
            // IMPORTANCE_LOW keeps progress updates silent.
            val channel = NotificationChannel("7zipper_channel_id", "7Zipper Channel", NotificationManager.IMPORTANCE_LOW)
            manager.createNotificationChannel(channel)
        }

        // Below API 26 the channel id passed here is ignored by NotificationCompat.
        notificationBuilder = NotificationCompat.Builder(this, "7zipper_channel_id")
            .setSmallIcon(R.drawable.zipper_icon)

        notificationBuilder?.setColor(32768)
    }

    /**
     * Every bind gets the same binder object, so all clients share one queue and one set of
     * callbacks.
     */
    override fun onBind(arg0: Intent?): IBinder? {
        return binder
    }

    /**
     * Teardown order: remove notifications, drop currentWork, stop and join the thread, and kill
     * the callbacks. The foreground state is stopped on both the normal path and the error path.
     */
    override fun onDestroy() {
        LogUtil.d(TAG, "═══════════════════════════════════════")
        LogUtil.d(TAG, "🛑 [Service Lifecycle] UnZipService.onDestroy() - 서비스 종료 시작")
        LogUtil.d(TAG, "   - mZipThread isRun: ${zipThread?.isRunning()}")
        LogUtil.d(TAG, "   - mZipThread isAlive: ${zipThread?.isAlive}")
        LogUtil.d(TAG, "═══════════════════════════════════════")

        try {
            cancelNotifications() // 서비스 종료시 노피케이션 제거
            // With currentWork null, later send*Update calls do nothing and getCurrentWorks
            // returns null.
            currentWork = null

            // 스레드 종료
            if (zipThread != null) {
                LogUtil.d(TAG, "🔄 [Thread] endWorker() 호출 및 thread.join() 대기")
                zipThread!!.stopWorker()

                // onDestroy runs on the main thread, so this join can block it for up to 5000 ms.
                zipThread!!.join(5000) // Thread 종료 대기
                if (zipThread!!.isAlive) {
                    LogUtil.w(TAG, "⚠️ [Thread] 5초 대기 후에도 thread가 살아있어 interrupt() 호출")
                    // There is no join after the interrupt, so the thread may still be running
                    // when onDestroy returns.
                    zipThread!!.interrupt()
                }
                LogUtil.d(TAG, "✅ [Thread] UnZipThread 종료 완료")
            }

            // After kill, beginBroadcast finds no clients, so any later broadcast reaches nobody.
            callbacks.kill()
            stopForegroundSafely(true)
        } catch (e: Exception) {
            LogUtil.e(e)
            stopForegroundSafely(true)
        } finally {
            LogUtil.d(TAG, "✅ [Service Lifecycle] UnZipService.onDestroy() - 서비스 종료 완료")
            super.onDestroy()
        }
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        handleStopRequest(intent, startId)
    }

    /**
     * Both branches return START_NOT_STICKY, so the system does not restart the service after
     * killing it. Work arrives only through the binder, and a start intent matters only for its
     * "stop" extra.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (handleStopRequest(intent, startId)) {
            return START_NOT_STICKY
        }
        return START_NOT_STICKY
    }

    /**
     * 포그라운드 서비스 시간 제한(API 35+)에 도달하면 작업을 중단하고 서비스를 종료한다.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        // onTimeout is a platform callback only from API 35, which this check matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            LogUtil.w(TAG, "⏰ [Service Lifecycle] onTimeout() - 포그라운드 서비스 시간 제한 도달 (startId=$startId, fgsType=$fgsType)")

            // 이미 처리된 경우(중복 호출) 방어
            if (!timedOut.compareAndSet(false, true)) {
                LogUtil.d(TAG, "⏰ [Service Lifecycle] onTimeout() - 이미 처리됨, 무시")
                return
            }

            // 스레드 종료 및 내부 상태 정리
            try {
                // Each step has its own try, so a failure stopping the thread still lets
                // cancelAllWork, the foreground stop, the timeout notice and stopSelf run.
                zipThread?.stopWorker()
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            try {
                // timedOut is already true here, so the cancelNotifications call inside
                // cancelAllWork takes the narrow path and removes only ids 200 to 203.
                binder.cancelAllWork()
            } catch (e: Exception) {
                LogUtil.e(e)
            }

            // 포그라운드 서비스 종료 (알림 제거)
            stopForegroundSafely(true)

            // 타임아웃 안내
            FgsTimeoutApi35.notifyTimeout(this)

            // 서비스 종료
            stopSelf()
        }
    }

    // Handler 초기화 메소드
    private fun initHandlers() {
        uiHandler = UiUpdateHandler(this)
        toastHandler = ToastHandler(this)
    }

    /**
     * 중지 요청을 처리하는 공통 메서드
     * @param intent 인텐트
     * @param startId 시작 ID
     * @return 중지 요청이 처리되었는지 여부
     */
    private fun handleStopRequest(intent: Intent?, startId: Int): Boolean {
        // stop 플래그 확인
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val stop = extras.getBoolean("stop", false)
                if (stop) {
                    // Leaves the foreground state and removes the notification before stopSelf, so
                    // the notification does not outlive the stop request.
                    stopForegroundSafely(true)
                    stopSelf()
                    return true
                }
            }
        }

        return false
    }

    //////////////////////////////////////////////////
    // UI 업데이트를 담당하는 핸들러
    //////////////////////////////////////////////////
    class UiUpdateHandler(activity: UnZipService2) : Handler() {
        /**
         * The weak reference keeps messages still queued from holding a destroyed service; once
         * the service is collected, handleMessage returns at once.
         */
        private val activityRef: WeakReference<UnZipService2> = WeakReference(activity)


        override fun handleMessage(msg: Message) {
            val that = activityRef.get()
            if (that == null) {
                return
            }

            var work: UnZipWork? = null
            if (that.zipThread != null) {
                try {
                    // 작업 객체 검색
                    for (w in that.zipThread!!.getHistoryWorks()) {
                        if (w.taskId == msg.arg1) {
                            work = w
                            break
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            LogUtil.d(TAG, "[handleMessage] msg.what=" + msg.what)
            if (work == null) {
                return
            }
            try {
                when (msg.what) {
                    0 -> { // 작업 대기
                        that.ensureForegroundService()
                        // The task id is passed as the state argument of onWorkUpdated.
                        that.broadcastState(work.taskId)
                        // ensureForegroundService runs first, then the progress notification is
                        // posted with the archive-header text before any file is processed.
                        that.updateProgressNotification(work, that.getString(R.string.msg_read_archive_header))
                    }
                    1 -> { // 작업 시작
                        that.broadcastFileStart(work.currentName, work.taskId)
                        that.showStartNotification(work)
                    }
                    2 -> { // 진행 상태 갱신
                        that.showStartNotification(work)
                    }
                    3 -> { // 파일 이름 갱신
                        val fileName: String = work.currentName
                        that.broadcastFileName(fileName, work.taskId)
                        that.showStartNotification(work)
                    }
                    4 -> { // 작업 결과 전달
                        // totalCount is a Long; toInt wraps values above Int.MAX_VALUE.
                        that.broadcastResult(work.taskId, work.totalCount.toInt())
                    }
                    5 -> { // 작업 종료(완료/취소/오류)
                        // Makes sure the service is in the foreground before the result
                        // notification and the onWorkFinished broadcast go out.
                        that.ensureForegroundService()
                        that.showResultNotification(work, msg.arg2)
                        // Only kind 5 gets obj set by sendUiMessage; any other type of obj falls
                        // back to an empty string.
                        val errorMsg = if (msg.obj is String) msg.obj as String else ""
                        that.broadcastError(work.taskId, msg.arg2, errorMsg)
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    //////////////////////////////////////////////////
    // 토스트 팝업을 담당하는 핸들러
    //////////////////////////////////////////////////
    class ToastHandler(activity: UnZipService2) : Handler() {
        private val activityRef: WeakReference<UnZipService2> = WeakReference(activity)


        override fun handleMessage(msg: Message) {
            val that = activityRef.get()
            if (that == null) {
                return
            }

            if (msg.arg1 != 0) {
                ToastUtil.show(that, msg.arg1, Toast.LENGTH_LONG)
            } else {
                ToastUtil.show(that, msg.obj as String, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * 바인더 인터페이스
     */
    private val binder: IUnZipService.Stub = object : IUnZipService.Stub() {

        override fun isThreadRunning(): Boolean {
            return zipThread != null && zipThread!!.isRunning()
        }

        // 지정한 파일 이름으로 압축 파일 생성
        @Throws(RemoteException::class)
        override fun compress(archivePath: String, outputPath: String, files: MutableList<*>?, level: Int, password: String?,
                              comment: String?, volume: Int, dictSize: Long, solid: Boolean): Int {
            // Holding the lock keeps a concurrent extract from also replacing the thread between
            // the check and createWorkFromList.
            synchronized(lock) {
                // 스레드 검증 및 생성
                if (zipThread == null || !zipThread!!.isRunning()) {
                    if (zipThread != null) {
                        zipThread!!.stopWorker()
                    }
                    // The old thread is asked to stop and is then dropped; works queued on it are
                    // not moved to the new thread.
                    zipThread = UnZipWorkThread(this@UnZipService2)
                }

                // 작업 생성
                val work = zipThread?.createWorkFromList(
                    2,
                    outputPath, archivePath, files as List<String>?, volume, password, comment, level, dictSize, solid
                )
                    ?: throw RemoteException("mZipThread is Null")
                // started once its work is queued: a worker that finds its queue empty ends at once
                if (zipThread!!.state == Thread.State.NEW) zipThread!!.start()
                // Callers use this task id with removeWork, setPassword, cancelPassword and to
                // match callback events.
                return work.taskId
            }
        }

        @Throws(RemoteException::class)
        override fun extract(archivePath: String, outputPath: String, depth: Int, password: String?): Int {
            // Same thread check and replacement as compress, but builds a mode 1 (extraction) work
            // with a depth and an optional password.
            synchronized(lock) {
                // 스레드 검증 및 생성
                if (zipThread == null || !zipThread!!.isRunning()) {
                    if (zipThread != null) {
                        zipThread!!.stopWorker()
                    }
                    zipThread = UnZipWorkThread(this@UnZipService2)
                }

                // 작업 생성
                val work = zipThread?.createWork(
                    1,
                    archivePath, outputPath, depth, password
                ) ?: throw RemoteException("mZipThread is Null")
                // A running or finished thread is not NEW, so start is called only once per thread
                // object, after its first work is queued.
                if (zipThread!!.state == Thread.State.NEW) zipThread!!.start()
                return work.taskId
            }
        }

        // Does nothing when the thread is missing or not running.
        override fun removeWork(id: Int) {
            synchronized(lock) {
                if (zipThread == null || !zipThread!!.isRunning()) {
                    return
                }
                zipThread!!.removeWork(id)
            }
        }

        // Returns a one-element list with the running work, or null when there is no thread or no
        // current work; it never returns an empty list.
        override fun getCurrentWorks(): MutableList<UnZipWork>? {
            // 현재 작업을 목록으로 리턴함
            synchronized(lock) {
                val work = currentWork
                return if (zipThread == null || work == null) {
                    null
                } else mutableListOf(work)
            }
        }

        override fun getQueuedWorks(): MutableList<UnZipWork>? {
            // Both return null when there is no thread; otherwise they return whatever the thread
            // gives.
            synchronized(lock) { return zipThread?.getQueuedWorks() }
        }

        override fun getHistoryWorks(): MutableList<UnZipWork>? {
            synchronized(lock) { return zipThread?.getHistoryWorks() }
        }

        override fun pruneHistory() {
            synchronized(lock) {
                zipThread?.pruneHistory()
            }
        }

        // Order: flag the running work as cancelled, empty the queue, ask UnZipTask to stop, then
        // clear notifications. cancelExtraction is called even for a compression work.
        override fun cancelAllWork() {
            synchronized(lock) {
                // 현재 작업 취소 요청
                if (currentWork != null) {
                    currentWork!!.cancelled = true
                }
                zipThread?.removeAllWork()
                extractWorker?.cancelExtraction()
                cancelNotifications() // 작업 취소 시 알림 제거
            }
        }

        override fun unregisterCallback(callback: IUnZipCallback?) {
            if (callback != null) {
                callbacks.unregister(callback)
            }
            zipThread?.isRunning()
        }

        // Example: the thread is running, the queue count is 0 and currentWork is finished, so the
        // result is false. With one queued work it is true whatever the state of currentWork.
        override fun isRunning(): Boolean {
            synchronized(lock) {
                try {
                    val srv = isThreadRunning()
                    if (srv) {
                        // 현재 실행 중인 작업 확인
                        val work: UnZipWork? = currentWork

                        // 대기 중인 작업 수 확인
                        val cnt: Int = zipThread?.getQueuedCount() ?: 0

                        // 대기 중인 작업이 있거나 현재 작업이 취소/완료되지 않았으면 true
                        return (cnt > 0 || (work != null && !work.cancelled && !work.finished))
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
                return false
            }
        }

        override fun clearNotifications() {
            synchronized(lock) { cancelNotifications() }
        }

        // The result comes from the thread's own isWaiting, but only after isThreadRunning is
        // true; an exception is logged and gives false.
        override fun isWaiting(): Boolean {
            synchronized(lock) {
                try {
                    // 먼저 서비스와 스레드가 실행 중인지 확인
                    val srv = isThreadRunning()
                    if (srv) {
                        return zipThread != null && zipThread!!.isWaiting()
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
                return false
            }
        }

        // Removes the foreground notification, stops the worker, then stops the service. The
        // worker is not joined here; onDestroy joins it.
        override fun stopWork() {
            synchronized(lock) {
                LogUtil.d(TAG, "🛑 [IUnZipService] stopWork() 호출됨")
                try {
                    stopForegroundSafely(true)
                    // ZIP 작업 스레드가 있다면 종료
                    zipThread?.stopWorker()
                    // 서비스 종료
                    stopSelf()
                    LogUtil.d(TAG, "✅ [IUnZipService] stopWork() 완료")
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
        }

        // Cancels only if id matches the running work; the thread is woken either way, so a
        // waiting worker sees passwordEntered false.
        override fun cancelPassword(id: Int) {
            synchronized(lock) {
                // 암호 입력 알림 제거
                cancelPasswordNotification()

                // 암호 입력 취소 처리
                if (currentWork != null && currentWork!!.taskId == id) {
                    currentWork!!.passwordEntered = false
                    currentWork!!.password = ""
                }
            }
            // setRetryEnabled and notifyWorker run after the lock is released. requestPassword
            // also waits outside the lock, so this call can take the lock while the worker is
            // blocked.
            zipThread?.setRetryEnabled(false)
            zipThread?.notifyWorker()
        }

        // The password fields are written under the lock before notifyWorker, so the woken worker
        // reads the new values.
        override fun setPassword(id: Int, password: String) {
            synchronized(lock) {
                // 암호 입력 알림 제거
                cancelPasswordNotification()

                // 입력한 암호 저장
                if (currentWork != null && currentWork!!.taskId == id) {
                    currentWork!!.passwordEntered = true
                    currentWork!!.password = password
                }
            }
            zipThread?.setRetryEnabled(false)
            zipThread?.notifyWorker()
        }

        override fun registerCallback(cb: IUnZipCallback?) {
            // Registration happens only while the thread is running; otherwise the callback is
            // ignored without an error.
            if (zipThread != null && zipThread!!.isRunning() && cb != null) {
                callbacks.register(cb)
            }
        }
    }

    /**
     * All broadcast methods follow the same pattern: snapshot the clients with beginBroadcast,
     * call each one, log a RemoteException and continue with the next client, then
     * finishBroadcast.
     */
    private fun broadcastProgress(workId: Int, total: Long, done: Long, totalCount: Long, doneCount: Long, percentThis: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onProgress(workId, total, done, totalCount, doneCount, percentThis)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    private fun broadcastFileName(name: String?, workId: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onFileName(name, workId)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    fun broadcastFileStart(name: String?, workId: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onFileStart(name, workId)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    /**
     * Delivers onWorkFinished, where errType is the result state from sendProgressUpdate: 1 done,
     * 2 cancelled, 3 error.
     */
    private fun broadcastError(workId: Int, errType: Int, message: String?) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onWorkFinished(workId, errType, message)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    private fun broadcastState(state: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onWorkUpdated(state)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    private fun broadcastResult(workId: Int, result: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onResult(workId, result)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    //////////////////////////////////////////////////
    // UI 업데이트 메시지 전송 공통 메서드
    //////////////////////////////////////////////////
    private fun sendUiMessage(what: Int, arg1: Int, arg2: Int, msg: String?) {
        var message: String? = msg
        // 종료(5) 메시지 외에는 500ms 간격으로 제한
        if (5 != what) {
            if (System.currentTimeMillis() - lastSendTime < 500L) {
                return
            }
            lastSendTime = System.currentTimeMillis()
        }
        // 핸들러를 통해 메시지 전송
        LogUtil.d(TAG, "[__sendMessageToUiHandler] msg.what=$what")

        // A 45-character message keeps only its last 30 characters behind "...", giving 33.
        if (message != null && message.length > 30) {
            val t = message.substring(message.length - 30)
            message = "...$t"
        }

        val msgObj = Message()
        msgObj.what = what
        msgObj.arg1 = arg1
        msgObj.arg2 = arg2
        if (2 == what) {
            uiHandler?.sendMessage(msgObj)
        } else {
            // Only the result message carries text; the other kinds look the work up by task id
            // instead.
            if (5 == what) {
                msgObj.obj = message
            }
            // 대기 중인 진행 갱신 메시지를 제거하고 전송
            uiHandler?.removeMessages(2)
            uiHandler?.sendMessage(msgObj)
        }
    }

    /**
     * 작업 대기 상태를 UI에 전송
     */
    fun sendPendingUpdate() {
        if (currentWork != null) {
            // Sends kind 0, which the handler turns into a foreground check, an onWorkUpdated
            // broadcast and the archive-header notification.
            sendUiMessage(0, currentWork!!.taskId, 0, "")
        }
    }

    //////////////////////////////////////////////////
    // 작업 시작 상태를 UI에 전송
    fun sendStartedUpdate() {
        if (currentWork != null) {
            sendUiMessage(1, currentWork!!.taskId, 0, "")
        }
    }

    //////////////////////////////////////////////////
    // 작업 결과 전송
    fun sendProgressUpdate() {
        // Sends the final result as kind 5. A cancelled flag wins over failed, so a work that is
        // both cancelled and failed reports 2.
        if (currentWork != null) {
            val state: Int
            if (currentWork!!.cancelled) state = 2 // 작업취소
            else if (!currentWork!!.failed) state = 1 // 완료
            else state = 3 // 오류

            sendUiMessage(5, currentWork!!.taskId, state, currentWork!!.errorMessage)
        }
    }

    //////////////////////////////////////////////////
    // 진행 상태 업데이트
    fun sendCancelUpdate() {
        // Sends kind 2, a plain refresh of the progress notification for the current work.
        if (currentWork != null) {
            sendUiMessage(2, currentWork!!.taskId, 0, "")
        }
    }

    //////////////////////////////////////////////////
    // 파일 이름 업데이트
    fun sendFinishedUpdate() {
        // Sends kind 3, which broadcasts work.currentName and refreshes the progress notification.
        if (currentWork != null) {
            sendUiMessage(3, currentWork!!.taskId, 0, "")
        }
    }

    // 알림 숨기기
    fun cancelNotifications() {
        // Calls ensureForegroundService and then leaves the foreground state at once, removing
        // notification 200.
        ensureForegroundService()
        stopForegroundSafely(true)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (timedOut.get()) {
            // 타임아웃 후에는 이 서비스의 알림만 제거
            manager.cancel(200) // 진행 알림
            manager.cancel(resultErrorNotifyId)
            manager.cancel(resultFinishedNotifyId)
            manager.cancel(inputPasswordNotifyId)
            return
        }
        // cancelAll removes every notification posted by this app, not only the ones from this
        // service.
        manager.cancelAll()
    }

    // 암호 입력 알림 숨기기
    fun cancelPasswordNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(inputPasswordNotifyId)
    }

    // 작업 결과 노피케이션 표시 및 완료 이벤트 전송
    private fun showResultNotification(work: UnZipWork?, resultType: Int) {
        // A resultType other than 1, 2 or 3 leaves the title empty, so the text reads "name ()".
        if (work == null) return

        var title = ""
        when (resultType) {
            1 -> {
                title = appResources?.getString(R.string.finished2) ?: ""
            }

            2 -> {
                title = appResources?.getString(R.string.canceled2) ?: ""
            }

            3 -> {
                title = appResources?.getString(R.string.error_title) ?: ""
            }
        }

        var workName = ""
        if (work.mode == 2) workName = getString(R.string.do_archive)
        else if (work.mode == 1) workName = getString(R.string.unzip)

        val appName = appResources?.getString(com.dalvero.myedit.R.string.app_name) ?: ""
        val fname = work.archiveName
        val contents = "$fname ($title)"

        // 탭 시 작업 관리 액티비티로 이동하는 Intent 생성
        val notificationIntent = Intent(this, UnZipWorkingMgrZ7V2Activity::class.java)
        // API 31 and later require an explicit mutability flag. Request code 0 with the same
        // activity intent is shared with the progress notification, so FLAG_UPDATE_CURRENT updates
        // that one PendingIntent.
        var pending: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val rbuilder = NotificationCompat.Builder(this, "7zipper_channel_id")
            .setContentTitle(appName)
            .setContentText(contents)
            .setSmallIcon(R.drawable.zipper_icon)
            .setContentIntent(pending)
            .setWhen(System.currentTimeMillis())
        rbuilder.setColor(32768)
        rbuilder.setAutoCancel(true)
        rbuilder.setPriority(NotificationCompat.PRIORITY_MAX)
        rbuilder.setVibrate(LongArray(0))
        rbuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notify = rbuilder.build()
        DeprecationApiUtil.setLatestEventInfo(notify, applicationContext, appName, contents, pending)
        manager.notify(resultFinishedNotifyId, notify)

        // 압축/압축 해제 완료 시 결과 폴더 경로를 이벤트로 전송
        val workType = work.mode
        // The folder event is posted for every result type, including cancel and error.
        // Compression reports the source file's parent, extraction the destination's parent, and
        // an empty path posts nothing.
        if (workType == 2 || workType == 1) {
            try {
                var parentPath = ""
                val purpose: BusProvider.Purpose
                if (workType == 2) {
                    purpose = BusProvider.Purpose.ArchiveCompleted
                    val parentFile = work.sourceFile?.parentFile
                    if (parentFile != null) {
                        parentPath = parentFile.absolutePath
                    }
                } else {
                    purpose = BusProvider.Purpose.UnZipCompleted
                    val parentFile = work.destFile?.parentFile
                    if (parentFile != null) {
                        parentPath = parentFile.absolutePath
                    }
                }
                if (StringUtils.isNotNull(parentPath)) {
                    BusProvider.post(BusProvider.MessageEvent(purpose, parentPath))
                    return
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    // 압축 해제 오류 노피케이션 표시 및 토스트 출력
    fun showErrorNotification(message: String?) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val title = appResources?.getString(R.string.msg_occur_error_unzip) ?: ""

        val notificationIntent = Intent(this, UnZipWorkingMgrZ7V2Activity::class.java)
        // FLAG_ONE_SHOT makes this PendingIntent usable only once.
        val pending: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ONE_SHOT
            )
        } else {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT
            )
        }

        val ebuilder = NotificationCompat.Builder(this, "7zipper_channel_id")
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentIntent(pending)
            .setWhen(System.currentTimeMillis())
        ebuilder.setColor(32768)

        val notify = ebuilder.build()
        // Assigning flags replaces every flag the builder set with auto-cancel alone.
        notify.flags = Notification.FLAG_AUTO_CANCEL
        DeprecationApiUtil.setLatestEventInfo(notify, applicationContext, title, message, pending)
        manager.notify(resultErrorNotifyId, notify)

        val handler = toastHandler
        if (handler != null) {
            // obtainMessage(0, message) leaves arg1 at 0, so ToastHandler shows the message text.
            handler.sendMessage(handler.obtainMessage(0, message))
        }
    }

    // 암호 입력 요청 노피케이션 표시
    fun showPasswordNotification() {
        // Without a current work, neither the archive name nor the notification exists, so nothing
        // is posted.
        val work = currentWork ?: return

        val message = appResources?.getString(R.string.msg_inputpassword) ?: ""
        val appName = appResources?.getString(com.dalvero.myedit.R.string.app_name) ?: ""
        val contents = message + " (" + work.archiveName + ")"

        val notificationIntent = Intent(baseContext, InputPasswordZ7V2Activity::class.java)
        val pending: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val pbuilder = NotificationCompat.Builder(this, "7zipper_channel_id")
            .setContentTitle(appName)
            .setContentText(contents)
            .setSmallIcon(R.drawable.zipper_icon)
            .setContentIntent(pending)
            .setWhen(System.currentTimeMillis())
        pbuilder.setColor(32768)
        pbuilder.setAutoCancel(true)

        val notify = pbuilder.build()
        DeprecationApiUtil.setLatestEventInfo(notify, applicationContext, appName, contents, pending)
        manager.notify(inputPasswordNotifyId, notify)
    }

    // 포그라운드 서비스 보장을 위한 공통 메소드
    fun ensureForegroundService() {
        // Delegates to ForegroundHelper, which receives the service itself.
        ForegroundHelper.ensureForeground(this)
    }

    /**
     * 진행 알림(ID 200)으로 포그라운드 서비스를 1회 시작한다.
     */
    fun startForegroundNotification(notif: Notification) {
        // foregroundStarted allows a single startForeground call until stopForegroundSafely clears
        // it; later progress updates only call notify.
        if (keepForeground) return

        val sdk = Build.VERSION.SDK_INT
        if (!foregroundStarted.get()) {
            foregroundStarted.set(true)
            // Up to API 33 the two-argument form is used. From API 34 a foreground service type is
            // required, and dataSync is the type given here.
            if (sdk <= Build.VERSION_CODES.TIRAMISU) {
                startForeground(200, notif)
                return
            }
            startForeground(200, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
    }

    // 시작 알림 표시
    fun showStartNotification(work: UnZipWork?) {
        val title = getString(R.string.unzip)
        // Builds "<archive> (<started>)" as the text; updateProgressNotification passes it only to
        // the ticker on its first call.
        val content = if (work != null) work.archiveName + " (" + getString(R.string.started) + ")" else title
        updateProgressNotification(work!!, content)
    }

    // 진행 알림 업데이트
    fun updateProgressNotification(work: UnZipWork?, contents: String?) {
        val builder = notificationBuilder
        if (builder == null) return
        if (work == null) return
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val remoteViews = RemoteViews(packageName, R.layout.services_notification)

        if (firstNotification) {
            builder.setOnlyAlertOnce(true)
            builder.setTicker(contents)
            builder.setSmallIcon(R.drawable.zipper_icon)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            firstNotification = false
        }

        // Each call builds a new Notification and gives it a fresh RemoteViews, so no text or
        // progress carries over from the previous update.
        val notification = builder.build()

        notification.contentView = remoteViews

        // 확장 레이아웃에도 같은 RemoteViews 지정
        try {
            // 동적으로 bigContentView 필드에 접근
            val bigContentViewField = notification.javaClass.getField("bigContentView")
            bigContentViewField.isAccessible = true
            bigContentViewField.set(notification, remoteViews)
        } catch (e: Exception) {
            LogUtil.e(e)
        } catch (e: OutOfMemoryError) {
            LogUtil.e(e)
        }

        // Overwrites the builder's flags with ongoing plus auto-cancel.
        notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_AUTO_CANCEL

        // 탭 시 작업 관리 액티비티로 이동하는 Intent 생성
        val notificationIntent = Intent(this, UnZipWorkingMgrZ7V2Activity::class.java)
        notification.contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // 진행 텍스트 구성
        val sb = StringBuilder()
        val percent: Int
        // Compression with status 86 shows work.percent and the index only. Otherwise, for
        // doneBytes 250 of totalBytes 1000 at index 3 of 10, the text is "[3/10] 25% name". With
        // totalBytes 0 the division gives 0 for doneBytes 0 and Int.MAX_VALUE for any positive
        // doneBytes.
        if (work.mode == 2 && work.status == 86) {
            // 압축 진행률
            percent = work.percent
            sb.append("[" + work.currentIndex + "]")
            sb.append(" ")
            sb.append("$percent%")
            sb.append(" ")
            sb.append(if (work.currentName != null) work.currentName else "")
        } else {
            // 처리한 크기 기준 진행률
            val fileLength = work.totalBytes
            percent = if (work.currentIndex > 0) ((work.doneBytes.toDouble() / fileLength) * 100).toInt() else 0
            sb.append("[" + work.currentIndex + "/" + work.totalCount + "]")
            sb.append(" ")
            sb.append("$percent%")
            sb.append(" ")
            sb.append(if (work.currentName != null) work.currentName else "")
        }
        remoteViews.setTextViewText(R.id.notificationTitleText, work.archiveName)
        remoteViews.setTextViewText(R.id.notificationFileOneInfo, sb.toString())
        remoteViews.setProgressBar(R.id.notificationFileOneProgressBar, 100, percent, false)

        // 포그라운드 시작
        startForegroundNotification(notification)

        // 알림 업데이트 최소 간격(500ms)
        val now = System.currentTimeMillis()
        // Example: updates at 1000, 1300 and 1600 ms post the first and third; the broadcast below
        // still runs on all three.
        if (lastNotifyTime == 0L || now - lastNotifyTime >= 500) {
            lastNotifyTime = now
            notificationManager.notify(200, notification)
        }

        // 진행 상태 브로드캐스트
        broadcastProgress(
            work.taskId, work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex, work.percent
        )
    }

    /**
     * Runs on the calling thread: kind 0 before extraction, then the blocking extraction, then the
     * kind 5 result. currentWork keeps the finished work afterwards, and a null work only clears
     * currentWork.
     */
    fun startExtract(work: UnZipWork?) {
        LogUtil.d(TAG, "[extract]" + work?.sourcePath + ",[output]" + work?.destPath)
        currentWork = work
        if (work != null) {
            LogUtil.d(TAG, "[unZip] start")
            sendPendingUpdate()

            extractWorker?.startExtraction(work)

            // 작업 결과를 UI 업데이트
            sendProgressUpdate()

            LogUtil.d(TAG, "[unZip] end")
        }
    }

    /**
     * Same sequence as startExtract, but hands the work to ZipWorker.
     */
    fun startArchive(work: UnZipWork?) {
        LogUtil.d(TAG, "[archive]" + work?.sourcePath)
        currentWork = work
        if (work != null) {
            LogUtil.d(TAG, "[zip] start")
            sendPendingUpdate()

            archiveWorker?.start(work)

            // 작업 결과를 UI 업데이트
            sendProgressUpdate()

            LogUtil.d(TAG, "[zip] end")
        }
    }

    // 압축파일비번 다이얼로그 실행
    fun requestPassword() {
        try {
            synchronized(lock) {
                val intent = Intent(baseContext, InputPasswordZ7V2Activity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(intent)

                cancelPasswordNotification()
                showPasswordNotification()
            }
            // 암호 입력을 기다림
            zipThread?.setRetryEnabled(true)
            zipThread?.waitWorker()
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    // 포그라운드 서비스 종료
    private fun stopForegroundSafely(removeNotification: Boolean) {
        // Resets foregroundStarted, so the next progress update calls startForeground again.
        if (!keepForeground) {
            stopForeground(removeNotification)
            foregroundStarted.set(false)
        }
    }

}
