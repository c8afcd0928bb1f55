/*
 * Buffers JSON log strings in an in-memory queue and uploads them in batches of at most 20 through
 * MediaNetworkManager.reportLogs. Each insertLog starts a short thread that enqueues under a
 * one-permit semaphore. A daemon LogThread, started once by startThread, flushes when no insert is
 * running and either 20 records wait or 60 s have passed since the last insert. The same permit
 * keeps a flush and an enqueue from overlapping. The loop sleeps longer the longer inserts stay
 * idle, and an insert after more than 60 s of quiet interrupts that sleep so the loop checks again
 * at once.
 */
package com.cy.ads.basic.logs

import android.os.SystemClock
import com.cy.ads.basic.manager.MediaNetworkManager
import com.cy.ads.basic.thread.ThreadUtils
import com.cy.ads.basic.util.AdLog
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object LogManager {

    private val TAG = LogManager::class.java.simpleName

    private const val SHORT_SLEEP_SEC = 60
    private const val MEDIUM_SLEEP_SEC = 180
    private const val LONG_SLEEP_SEC = 300
    private const val MIN_SLEEP_MS = 1000L

    private val logQueue = ConcurrentLinkedQueue<String>()
    private val logThread = LogThread()
    private val insertSemaphore = Semaphore(1)
    private val threadStarted = AtomicBoolean(false)
    private val inserting = AtomicBoolean(false)
    private val lastInsertTime = AtomicLong(0)

    /**
     *
     * 线程睡眠时间计算
     *
     * @param startTime     开始时间
     *
     */
    fun calcSleepTime(startTime: Long): Long {
        // Idle time since the last insert picks the sleep: up to 60 s gives 1 s, up to 180 s gives
        // 60 s, up to 300 s gives 180 s, beyond that 300 s. For example, 200 s idle gives 180000
        // ms.
        val elapsedMs = SystemClock.elapsedRealtime() - startTime
        return when {
            elapsedMs <= LONG_SLEEP_SEC * 1000L -> {
                when {
                    elapsedMs > MEDIUM_SLEEP_SEC * 1000L -> {
                        MEDIUM_SLEEP_SEC * 1000L
                    }

                    elapsedMs > SHORT_SLEEP_SEC * 1000L -> {
                        SHORT_SLEEP_SEC * 1000L
                    }

                    else -> MIN_SLEEP_MS
                }
            }

            else -> LONG_SLEEP_SEC * 1000L
        }
    }

    /**
     *
     * 格式化时间
     *
     * @param time     时间
     * @param dateFormatStr  格式
     *
     */
    fun formatTime(
        time: Long = System.currentTimeMillis(),
        dateFormatStr: String = "yyyy-MM-dd HH:mm:ss"
    ): String {
        // A new SimpleDateFormat on each call keeps one instance from being shared between the
        // insert threads. It uses the device's default locale and time zone.
        val format = SimpleDateFormat(dateFormatStr)
        return format.format(time)
    }

    /**
     *
     * 插入log
     * @param log
     *
     */
    fun insertLog(log: String?) {
        if (log.isNullOrEmpty()) {
            return
        }
        thread(name = "InsertLogsThread") {
            var acquired = false
            try {
                inserting.set(true)
                // Waits while another insert or a flush holds the permit, so no record is lost.
                if (insertSemaphore.tryAcquire(Long.MAX_VALUE, TimeUnit.MILLISECONDS)) {
                    acquired = true
                    // The gap is measured before lastInsertTime is updated. For the first insert,
                    // lastInsertTime is 0, so the gap equals device uptime.
                    val timeInterval = SystemClock.elapsedRealtime() - lastInsertTime.get()
                    lastInsertTime.set(SystemClock.elapsedRealtime())
                    logQueue.offer(log)
                    AdLog.logDebug(
                        TAG, "insertLog: timeInterval:" +
                                "$timeInterval, thread:${logThread.state.name}"
                    )
                    // LONG_SLEEP_SEC * 1000 / 5 is 60000 ms, so only an insert after a quiet
                    // minute wakes the flush thread. During bursts the loop already sleeps 1 s.
                    if (timeInterval > LONG_SLEEP_SEC * 1000L / 5) {
                        threadNotify()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                inserting.set(false)
                // The permit is released only if this thread took it, so the semaphore never holds
                // more than one permit.
                if (acquired) {
                    insertSemaphore.release()
                }
            }
        }
    }

    /**
     *
     * tracker
     *
     *      @param event    事件名
     *      @param trackers    tracker链接集
     *
     */
    fun trackerEvent(
        event: String, trackers: List<String>?
    ) {
        // Trackers are requested off the calling thread. An exception skips the rest of the list.
        ThreadUtils.executeAsync {
            try {
                trackers?.forEach { tracker ->
                    MediaNetworkManager.trackEvent(
                        tracker
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun startThread() {
        // getAndSet makes repeat calls return early; calling start twice on a Thread throws
        // IllegalThreadStateException.
        if (threadStarted.getAndSet(true)) {
            return
        }
        // As a daemon, the loop does not keep the process alive.
        logThread.isDaemon = true
        logThread.start()
    }

    private fun tryFlush() {
        // Non-blocking: if an insert holds the permit, this round is skipped and the loop tries
        // again after its next sleep.
        if (insertSemaphore.tryAcquire()) {
            try {
                sendBatch()
            } finally {
                insertSemaphore.release()
            }
        }
    }

    private fun sendBatch() {
        // The size is read once and capped at 20. Records added after that wait for a later flush.
        val batchSize = logQueue.size.coerceAtMost(20)
        val logs = mutableListOf<String>()
        repeat(batchSize) {
            logQueue.poll()?.let { record ->
                logs.add(record)
            }
        }
        if (logs.isNotEmpty()) {
            MediaNetworkManager.reportLogs(logs)
        }
    }

    private class LogThread : Thread("LogsThread") {
        override fun run() {
            while (true) {
                // All four checks must hold. Two of them, no insert running and a free permit,
                // make tryFlush less likely to be skipped.
                if (!inserting.get() && logQueue.isNotEmpty() && insertSemaphore.availablePermits() > 0 &&
                    (logQueue.size >= 20 || SystemClock.elapsedRealtime() -
                            lastInsertTime.get() >= SHORT_SLEEP_SEC * 1000L)
                ) {
                    tryFlush()
                }
                // An interrupt from threadNotify ends this sleep early. The catch keeps the loop
                // running, so the conditions are re-checked right away.
                try {
                    sleep(
                        calcSleepTime(
                            lastInsertTime.get()
                        )
                    )
                } catch (e: Exception) {
                    AdLog.logDebug(TAG, "LogsThread sleep: ${e.printStackTrace()}")
                }
            }
        }
    }

    private fun threadNotify() {
        try {
            // The loop waits in sleep rather than on a monitor, so interrupt is what cuts the wait
            // short.
            logThread.interrupt()
            AdLog.logDebug(TAG, "threadNotify: thread:${logThread.state.name}")
        } catch (e: Exception) {
            AdLog.logDebug(TAG, "threadNotify: ${e.printStackTrace()}")
        }
    }
}
