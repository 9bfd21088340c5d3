/*
 * Runs extraction and compression jobs one at a time on a dedicated thread that serves
 * UnZipService2. Callers build UnZipWork items through createWork or createWorkFromList, which
 * stamp each with the service's counter and add it to both the pending queue and the history list.
 * The run loop takes the head of the queue under this object's monitor and hands it to processWork
 * outside the lock, which dispatches to the service's extract or archive call. When the loop finds
 * the queue empty it clears running and stops the service. All lists and flags are guarded by
 * synchronizing on this thread object, which is also the monitor used by waitWorker, notifyWorker
 * and stopWorker, and a daemon Timer stored on the service re-shows a password notification while
 * retry mode is on.
 */
package org.test.flashtest.serviceback

import android.content.Intent
import android.os.Bundle
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.util.LogUtil

class UnZipWorkThread(
    private val service: UnZipService2
) : Thread() {

    /** 작업 큐 */
    private val queuedWorks = ArrayList<UnZipWork>()

    /** 전체 작업 기록 */
    private val historyWorks = ArrayList<UnZipWork>()

    /** 스레드 실행 상태 */
    private val running = AtomicBoolean(true)

    /** 스레드 대기 상태 */
    private val waiting = AtomicBoolean(false)

    /** 비밀번호 재시도 활성화 상태 */
    private val retryEnabled = AtomicBoolean(false)

    /** retry 활성화 시작 시간 */
    private var lastEnableTime = 0L

    /** 비밀번호 재시도 횟수 */
    private var retryCount = 0

    // ========================================
    // 공개 API
    // ========================================

    /**
     * 작업 생성 및 큐에 추가
     * [type] 작업 타입 (EXTRACT 또는 ARCHIVE)
     * [archivePath] 압축 파일 또는 대상 파일 경로
     * [target] 대상 경로
     * [pathtype] 파일 선택 방식
     * [pwd] 압축 비밀번호
     * [return] 생성된 작업 객체
     */
    fun createWork(type: Int, archivePath: String, target: String?, pathtype: Int, pwd: String?): UnZipWork {
        // The id is the pre-incremented shared counter, so with counter at 0 the first work gets
        // taskId 1; incrementing under this lock keeps ids distinct among callers of this thread.
        synchronized(this) {
            val work = UnZipWork(++UnZipService2.counter, type, archivePath, target, pathtype, pwd)
            enqueue(work)
            return work
        }
    }

    /**
     * 선택된 파일 목록으로 작업 생성 및 큐에 추가
     * [type] 작업 타입 (EXTRACT 또는 ARCHIVE)
     * [path] 압축 파일 또는 베이스 경로
     * [target] 대상 경로
     * [fileNames] 선택된 파일 이름 목록
     * [pathtype] 파일 선택 방식
     * [pwd] 압축 비밀번호
     * [rootPath] 루트 경로
     * [return] 생성된 작업 객체
     */
    fun createWorkFromList(type: Int, path: String?, target: String?, fileNames: List<String>?, pathtype: Int, pwd: String?, rootPath: String?, skipcount: Int, deleteOnExit: Long, splited: Boolean): UnZipWork {
        synchronized(this) {
            // fileNames must be null or an actual ArrayList; any other List implementation makes
            // this cast throw ClassCastException.
            val work = UnZipWork(++UnZipService2.counter, type, path, target, fileNames as ArrayList<String>?, pathtype, pwd, rootPath, skipcount, deleteOnExit, splited)
            enqueue(work)
            return work
        }
    }

    /**
     * 작업 기록 정리
     */
    fun pruneHistory() {
        synchronized(this) {
            try {
                // Keeps a history entry only if it is still queued or it is the service's current
                // work that is neither cancelled nor finished; e.g. with work 5 running and 6
                // queued, entries 3, 5 and 6 shrink to 5 and 6, and once 5 finishes it is dropped
                // too.
                historyWorks.removeAll { wk: UnZipWork ->
                    val active = service.currentWork
                    (active == null || active.cancelled || active.finished || active != wk) && !getQueuedWorks().contains(wk)
                }
            } catch (e: Exception) {
                // Any exception from the filter is logged and not rethrown.
                LogUtil.e(e)
            }
        }
    }

    /**
     * 스레드 종료
     */
    fun stopWorker() {
        synchronized(this) {
            LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            LogUtil.d("UnZipService", "🛑 [Thread] endWorker() 호출")
            LogUtil.d("UnZipService", "   - mbWork 변경: ${running.get()} -> false")
            LogUtil.d("UnZipService", "   - mWorks 크기: " + queuedWorks.size)
            LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            // Clearing running makes the run loop leave at its next check; removeAllWork wakes one
            // waiter, and notifyAll below wakes every thread blocked in waitWorker.
            running.set(false)
            waiting.set(false)
            retryEnabled.set(false)
            removeAllWork()
            (this as java.lang.Object).notifyAll()
        }
    }

    /**
     * 작업 기록 목록 반환
     * [return] 작업 기록 목록
     */
    fun getHistoryWorks(): ArrayList<UnZipWork> = historyWorks

    /**
     * 작업 큐 반환
     * [return] 작업 큐
     */
    fun getQueuedWorks(): ArrayList<UnZipWork> = queuedWorks

    /**
     * 대기 중인 작업 개수
     * [return] 개수
     */
    fun getQueuedCount(): Int = synchronized(this) { queuedWorks.size }

    /**
     * 실행 중 여부
     * [return] 실행 여부
     */
    fun isRunning(): Boolean = running.get()

    /**
     * 대기 중 여부
     * [return] 대기 여부
     */
    fun isWaiting(): Boolean = waiting.get()

    // ========================================
    // Thread.run() 오버라이드
    // ========================================

    override fun run() {
        // shouldExit is the loop's exit flag; it is set under the lock either because running was
        // cleared by stopWorker or because the queue ran dry.
        var shouldExit = false
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        LogUtil.d("UnZipService", "🚀 [Thread Lifecycle] UnZipThread.run() 시작")
        LogUtil.d("UnZipService", "   - Thread ID: ${currentThread().id}")
        LogUtil.d("UnZipService", "   - Thread Name: ${currentThread().name}")
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")

        // Declared outside the loop so the work taken under the lock is still visible to the
        // unlocked processing step.
        var work: UnZipWork? = null

        while (!shouldExit) {
            // The queue is read and its head removed while holding the monitor, so enqueue and
            // removeWork cannot change the list mid-step, while processWork runs after the lock is
            // released so callers can keep adding or cancelling work meanwhile.
            synchronized(this) {
                shouldExit = !running.get()
                if (shouldExit) {
                    return@synchronized
                }

                if (queuedWorks.isEmpty()) {
                    LogUtil.d("UnZipService", "📭 [Thread] mWorks가 비어있음 - stopService() 호출하여 서비스 종료")
                    shouldExit = true
                    // not running from here on, so a caller that adds work starts a new thread
                    running.set(false)
                    // stopService only posts an intent and calls stopSelf, so the loop then ends
                    // on the shouldExit set above.
                    stopService()
                    return@synchronized
                }

                shouldExit = !running.get()
                if (!shouldExit) {
                    if (!queuedWorks.isEmpty()) {
                        // Works are taken in FIFO order from index 0; a work cancelled through
                        // removeWork is still dequeued here and skipped inside processWork.
                        work = queuedWorks.removeAt(0)
                        LogUtil.d("UnZipService", "📤 [Work] 작업 큐에서 꺼냄 - index: ${work?.taskId}, 남은 작업: ${queuedWorks.size}")
                    } else {
                        work = null
                    }
                }
            }

            if (shouldExit) {
                LogUtil.d("UnZipService", "⏹️ [Thread] shouldExit=true, 루프 종료")
            } else if (work != null) {
                LogUtil.d("UnZipService", "[workProcess] start")
                processWork(work)
                LogUtil.d("UnZipService", "[workProcess] end")
            }
        }

        // 스레드 종료
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        LogUtil.d("UnZipService", "🏁 [Thread Lifecycle] UnZipThread.run() 종료")
        LogUtil.d("UnZipService", "   - shouldExit: $shouldExit")
        LogUtil.d("UnZipService", "   - mbWork: ${running.get()}")
        LogUtil.d("UnZipService", "   - mWorks.size: ${queuedWorks.size}")
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        // Cleared on every exit path, including the one where stopWorker already cleared it.
        running.set(false)
    }

    // ========================================
    // Private 메서드
    // ========================================

    /**
     * 작업을 큐에 추가
     * [work] 추가할 작업
     */
    private fun enqueue(work: UnZipWork) {
        synchronized(this) {
            // Every new work goes to both lists; history keeps it after it leaves the queue until
            // pruneHistory or a clear drops it.
            queuedWorks.add(work)
            historyWorks.add(work)
            // While retry mode is on, a work added within 10 seconds of setRetryEnabled(true) is
            // only queued and the thread is not woken; after that (e.g. enabled at t=0, enqueued
            // at t=12000 ms) the current work is cancelled, retry and its timer are stopped, and
            // both lists are reset to hold only this work, earlier entries being dropped without a
            // cancelled flag.
            if (retryEnabled.get()) {
                val elapsed = System.currentTimeMillis() - lastEnableTime
                if (elapsed > 10 * 1000L) {
                    service.currentWork?.cancelled = true
                    retryEnabled.set(false)
                    service.timer?.cancel()
                    queuedWorks.clear()
                    historyWorks.clear()
                    queuedWorks.add(work)
                    historyWorks.add(work)
                    notifyWorker()
                }
            } else {
                notifyWorker()
            }
        }
    }

    /**
     * 작업 처리 (압축 풀기, 압축하기)
     * [work] 처리할 작업
     */
    fun processWork(work: UnZipWork) {
        LogUtil.d("UnZipService", "🔧 [Work] workProcess 시작 - index: ${work.taskId}, type: ${work.mode}, canceled: ${work.cancelled}")

        // A cancelled work is not started but still reaches work.reset() below.
        if (!work.cancelled) {
            try {
                // Mode 1 extracts and mode 2 archives; any other mode does nothing here and the
                // work is only reset.
                if (work.mode == 1) { // WORKTYPE_EXTRACT
                    service.startExtract(work)
                } else if (work.mode == 2) { // WORKTYPE_ARCHIVE
                    service.startArchive(work)
                }
            } catch (e: Exception) {
                LogUtil.e(e)
                // The service is put back in the foreground before the error notification is
                // shown, and the service's current work, not necessarily the parameter, is marked
                // finished with an error before a progress update is sent.
                service.ensureForegroundService()
                val errorMsg = "zipper error:${e.message}"
                service.showErrorNotification(errorMsg)
                service.currentWork?.apply {
                    finished = true
                    hasError = true
                    service.sendProgressUpdate()
                }
            } finally {
                // The service's current work is marked finished whether the call returned or
                // threw; throwables that are not Exception skip the catch but still pass through
                // here.
                val active = service.currentWork
                active?.finished = true
                LogUtil.d("UnZipService", "✅ [Work] workProcess 완료 - index: ${work.taskId}, completed: ${active?.finished}, hasError: ${active?.hasError}")
            }
        }
        // reset runs for every work, cancelled or processed.
        work.reset()
    }

    // ========================================
    // 작업 제어 메서드
    // ========================================

    /**
     * 작업 스레드 깨우기
     */
    fun notifyWorker() {
        synchronized(this) {
            // notify wakes a single thread blocked in waitWorker; waiting is cleared first so
            // isWaiting reads false once the wake-up is sent, and retry mode is switched off on
            // every wake-up, including those from enqueue, removeWork and removeAllWork.
            waiting.set(false)
            LogUtil.d("UnZipService", "[UnZipThread] notify")
            (this as java.lang.Object).notify()
            retryEnabled.set(false)
        }
    }

    /**
     * 모든 작업 제거
     */
    fun removeAllWork() {
        synchronized(this) {
            LogUtil.d("UnZipService", "removeAllWork")
            // Works in both lists are flagged cancelled before clearing, so code still holding one
            // sees the flag; the current work and retry timer are stopped too, and lastEnableTime
            // is reset.
            for (wk in queuedWorks) {
                wk.cancelled = true
            }
            for (wk in historyWorks) {
                wk.cancelled = true
            }
            queuedWorks.clear()
            historyWorks.clear()
            service.currentWork?.cancelled = true
            service.timer?.cancel()
            lastEnableTime = 0L
            notifyWorker()
        }
    }

    /**
     * 특정 인덱스 작업 제거
     * [index] 제거할 작업 인덱스
     */
    fun removeWork(index: Int) {
        // index is matched against taskId, not a list position; curInx stays -1 when neither a
        // queued work nor the current work has that id, and then nothing is logged or removed from
        // the handler.
        var curInx = -1
        synchronized(this) {
            // A matching queued work is only flagged and left in the queue; the run loop later
            // dequeues it and processWork skips it.
            for (wk in queuedWorks) {
                if (wk.taskId == index) {
                    curInx = wk.taskId
                    wk.cancelled = true
                    break
                }
            }
            val active = service.currentWork
            // For the running work, the monitor is notified so a call blocked in waitWorker
            // returns, and the service's extract worker is asked to cancel.
            if (active != null && active.taskId == index) {
                curInx = active.taskId
                active.cancelled = true
                notifyWorker()
                service.extractWorker?.cancelExtraction()
            }
            if (curInx > -1) {
                LogUtil.d("UnZipService", "[removeWork]$index")
                LogUtil.d("UnZipService", "curIndex=$curInx")
                service.uiHandler?.removeMessages(2)
            }
        }
    }

    /**
     * 비밀번호 재시도 활성화 여부 설정
     * [enable] 활성화 여부
     */
    fun setRetryEnabled(enable: Boolean) {
        synchronized(this) {
            // Enabling records the start time used by enqueue's 10-second check and arms the first
            // reminder; retryCount is reset after arming, which still precedes the first run
            // because the task fires 10 seconds later.
            retryEnabled.set(enable)
            if (enable) {
                lastEnableTime = System.currentTimeMillis()
                armRetryTimer()
                retryCount = 0
            } else {
                // Disabling resets the time and cancels any pending reminder; a task already
                // running checks retryEnabled under the same lock and then does nothing.
                lastEnableTime = 0L
                service.timer?.cancel()
            }
        }
    }

    /**
     * 재시도 타이머 설정
     */
    private fun armRetryTimer() {
        // Each arming cancels the service's timer and replaces it with a new daemon Timer, so only
        // one reminder chain is pending.
        if (retryEnabled.get()) {
            service.timer?.cancel()
            service.timer = Timer(true)
            service.timer?.schedule(object : TimerTask() {
                override fun run() {
                    synchronized(this@UnZipWorkThread) {
                        if (retryEnabled.get()) {
                            // Reminders fire 10, 20 and 30 seconds after enabling: retryCount
                            // reaches 1 and 2 and re-arms each time, and at 3 the chain stops.
                            retryCount++
                            service.cancelPasswordNotification()
                            service.showPasswordNotification()
                            if (retryCount < 3 && retryEnabled.get()) {
                                armRetryTimer()
                            }
                        }
                    }
                }
            }, 10 * 1000L)
        }
    }

    /**
     * 서비스 중지
     */
    fun stopService() {
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        LogUtil.d("UnZipService", "🛑 [Service] stopService() 호출")
        LogUtil.d("UnZipService", "   - mWorks.size: ${queuedWorks.size}")
        LogUtil.d("UnZipService", "   - mActiveWork: ${service.currentWork?.taskId}")
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        try {
            // Sends the service an intent carrying stop=true, limited to its own package, then
            // calls stopSelf; each step has its own catch so a failure in the first still lets the
            // second run.
            val newIntent = Intent("org.test.flashtest.serviceback.UnZipService2")
            newIntent.setPackage(service.packageName)
            val b = Bundle()
            b.putBoolean("stop", true)
            newIntent.putExtras(b)
            service.startService(newIntent)
        } catch (th: Throwable) {
            LogUtil.e(th)
        }
        try {
            service.stopSelf()
        } catch (th2: Throwable) {
            LogUtil.e(th2)
        }
        LogUtil.d("UnZipThread", "stopService()를 실행해서, UnZipService 작업 종료")
    }

    /**
     * 작업 스레드 대기
     */
    fun waitWorker() {
        synchronized(this) {
            // waiting is true only while blocked; the wait is not in a loop, so the call returns
            // on any notify, on an interrupt (which is logged) or on a spurious wake-up, and the
            // caller must recheck its own condition.
            waiting.set(true)
            try {
                LogUtil.d("UnZipService", "[UnZipThread] wait")
                (this as java.lang.Object).wait()
            } catch (e: InterruptedException) {
                LogUtil.e(e)
            }
            waiting.set(false)
        }
    }
}
