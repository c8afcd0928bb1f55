/*
 * Buffers log strings in memory and sends them in batches of up to 20 through NetManager from one
 * daemon polling thread. insertLog pushes each string onto the head of logsQueue from a
 * short-lived thread and stamps lastInsertTime. LogsThread reads that stamp to decide whether to
 * flush and how long to sleep, backing off from 3 s up to 360 s as inserts go quiet. An insert
 * after more than 60 s of silence interrupts the sleeping thread so polling drops back to 3 s.
 * Nothing is sent until start has run, and release stops the loop.
 */
package com.cy.track.info.logs

import android.os.SystemClock
import com.cy.track.info.diagnostics.Logger
import com.cy.track.info.entity.EventProp
import com.cy.track.info.net.NetManager
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

internal object LogManager {
    private val TAG = LogManager::class.java.simpleName

    private const val ONE_SECOND_MS = 1000L

    private const val SHORT_INTERVAL_SEC = 3

    /**
     * These are thresholds on the time since the last insert. computeSleepInterval maps each band
     * to a sleep of the same length.
     */
    private const val MIN_INTERVAL_SEC = 60
    private const val MID_INTERVAL_SEC = 180
    private const val MAX_INTERVAL_SEC = 360

    /**
     * This is the loop flag for LogsThread. release clears it and also interrupts the sleep, so
     * the loop sees the change.
     */
    @Volatile
    private var runStatus: Boolean = false

    @Volatile
    private var isStarted: Boolean = false

    /**
     * This holds the last sleep chosen. A value of exactly 3 s means inserts were recent, which
     * lets the loop flush without waiting out the 60 s gap.
     */
    @Volatile
    private var sleepInterval: Long = 0

    /**
     * This is the elapsedRealtime of the newest insert. It starts at 0, so the first insert sees a
     * gap equal to device uptime.
     */
    @Volatile
    private var lastInsertTime: Long = 0

    /**
     * New entries go on the head and batches are polled from the head, so the newest logs go out
     * first.
     */
    private val logsQueue = ConcurrentLinkedDeque<String>()

    private val flushPermit = Semaphore(1)

    /**
     * It is set while an insert thread is adding an entry, and the loop skips flushing during that
     * window.
     */
    private var flushing = AtomicBoolean(false)

    private var logsThread: LogsThread? = null

    class LogsThread : Thread("LogsThread") {

        override fun run() {
            while (runStatus) {
                Logger.debug(
                    TAG,
                    "LogsThread.isDaemon: ${currentThread().isDaemon}, logsQueue.size=${logsQueue.size}"
                )
                val timeInterval = (SystemClock.elapsedRealtime() - lastInsertTime)
                // If inserts stopped 40 s ago and the last sleep was 3 s, the loop flushes. If a
                // long sleep was just interrupted by an insert, the gap is near 0 and the sleep is
                // not 3 s, so the loop waits one more pass.
                if (!flushing.get() && logsQueue.isNotEmpty() && (flushPermit.availablePermits() > 0)
                    && (sleepInterval == SHORT_INTERVAL_SEC * ONE_SECOND_MS || (timeInterval >= MIN_INTERVAL_SEC * ONE_SECOND_MS))
                ) {
                    flushLogs()
                }
                try {
                    sleepInterval = computeSleepInterval(lastInsertTime)
                    // An interrupt from notifyThread or release surfaces here as an exception. It
                    // is logged, and the loop re-checks runStatus at once.
                    sleep(sleepInterval)
                } catch (e: Exception) {
                    Logger.debug(TAG, "LogsThread sleep: ${e.message}")
                }
            }
        }
    }


    fun start() {
        if (isStarted) {
            return
        }
        // Any previous thread is stopped before a new one is created.
        release()
        try {
            runStatus = true
            isStarted = true
            logsThread = LogsThread().apply {
                // As a daemon, the loop does not keep the process alive.
                isDaemon = true
                start()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun notifyThread() {
        try {
            logsThread?.interrupt()
            Logger.debug(TAG, "threadNotify: thread:${logsThread?.state?.name}")
        } catch (ex: Exception) {
            Logger.debug(TAG, "threadNotify: ${ex.message}")
        }
    }

    fun release() {
        try {
            Logger.debug(TAG, "release: runStatus:$runStatus, logsThread:$logsThread")
            runStatus = false
            logsThread?.interrupt()
            logsThread = null
        } catch (ex: Exception) {
            Logger.debug(TAG, "release: error:${ex.message}")
            ex.printStackTrace()
        }
    }

    /**
     * The lock covers only launching the worker. The body runs unlocked on its own thread, so
     * concurrent inserts can interleave.
     */
    @Synchronized
    fun insertLog(content: String?) {
        if (content.isNullOrEmpty()) return
        thread(name = "InsertLogsThread") {
            try {
                flushing.set(true)
                val timeInterval = SystemClock.elapsedRealtime() - lastInsertTime
                lastInsertTime = SystemClock.elapsedRealtime()
                logsQueue.offerFirst(content)
                Logger.debug(TAG, "insertLog: timeInterval:$timeInterval, thread:${logsThread?.state?.name}")
                // A gap over 60 s means the loop may be in a long sleep. Waking it lets
                // computeSleepInterval return 3 s on the next pass.
                if (timeInterval > ONE_SECOND_MS * MIN_INTERVAL_SEC) {
                    notifyThread()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // This runs even if the insert throws, so a failing insert does not leave flushing
                // set.
                flushing.set(false)
            }
        }
    }

    private fun flushLogs() {
        // tryAcquire does not wait, so if another flush holds the permit this pass is skipped.
        if (flushPermit.tryAcquire()) {
            try {
                if (null != logsThread && logsThread!!.isAlive) {
                    uploadBatch()
                }
            } finally {
                flushPermit.release()
            }

        }
    }

    /**
     * For example, a last insert 200 s ago is over 180 s but not over 360 s, so the sleep is 180
     * s. A last insert 30 s ago gives 3 s.
     */
    private fun computeSleepInterval(lastInsertTime: Long): Long {
        val lastUpdateInterval = SystemClock.elapsedRealtime() - lastInsertTime
        return when {
            lastUpdateInterval > MAX_INTERVAL_SEC * ONE_SECOND_MS -> MAX_INTERVAL_SEC * ONE_SECOND_MS
            lastUpdateInterval > MID_INTERVAL_SEC * ONE_SECOND_MS -> MID_INTERVAL_SEC * ONE_SECOND_MS
            lastUpdateInterval > MIN_INTERVAL_SEC * ONE_SECOND_MS -> MIN_INTERVAL_SEC * ONE_SECOND_MS
            else -> SHORT_INTERVAL_SEC * ONE_SECOND_MS
        }
    }

    private fun uploadBatch() {

        try {
            val maxBatchSize = 20
            // With 35 entries queued, 20 are polled from the head and 15 remain for later passes.
            val batchSize = minOf(maxBatchSize, logsQueue.size)
            val batch = arrayListOf<String>()
            repeat(batchSize) {
                val log: String? = logsQueue.pollFirst()
                log?.let { batch.add(it) }
            }
            if (batch.isNotEmpty()) {
                // Global params from LogEvent, or an empty object when they are absent, become the
                // deviceInfo JSON with the SDK version key added.
                var globalParams = LogEvent.globalParams?.toString() ?: "{}"
                val requestLogParam = JSONObject(globalParams).apply {
                    put(EventProp.SDK_VER.value, "1.0.5.5")
                }.toString()
                NetManager.postLogs(
                    logs = batch,
                    deviceInfo = requestLogParam,
                    onError = { code: Int, msg: String ->
                        Logger.error(TAG, "loggerReport failed: code:$code,msg:$msg")
                        batch.forEach { logsQueue.offerFirst(it) }
                    },
                    onSuccess = { it: String? ->
                        Logger.info(TAG, "loggerReport success: $it")
                    }
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun formatTime(time: Long = System.currentTimeMillis(), dateFormatStr: String = "yyyy-MM-dd HH:mm:ss"): String {
        return SimpleDateFormat(dateFormatStr).format(time)
    }
}
