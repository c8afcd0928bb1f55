/*
 * Queues apps passed to insertApp and uses worker threads to check whether each package has become
 * installed, then reports the result through MediaNetworkManager. insertApp stamps the time,
 * enqueues the app and interrupts the single scan thread. That thread's loop starts a worker when
 * the queue is non-empty and a permit is free, then sleeps for a span based on the time since the
 * last insert. Each worker rechecks one package with shrinking delays until it is found or
 * apkScanTime runs out. Nothing is scanned until startScanThread has run.
 */
package com.cy.ads.basic.server

import android.os.SystemClock
import com.cy.ads.basic.constants.MediaConstants
import com.cy.ads.basic.manager.MediaNetworkManager
import com.cy.ads.basic.message.AppInfo
import com.cy.ads.basic.util.AdLog
import com.cy.ads.basic.util.SystemInfo
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object QuickAppManager {

    private val TAG: String = QuickAppManager::class.java.simpleName

    /**
     * Holds elapsedRealtime of the latest insert. It starts at 0, so the first wait is measured
     * from device uptime, and an empty queue on a device that has been up for over five minutes
     * sleeps 300 s.
     */
    private var lastInsertTime = AtomicLong(0L)

    private const val POLL_INTERVAL_MS = 1000L      // 0~60s: 1s
    private const val SHORT_DELAY_SECONDS = 60      // 60s
    private const val MEDIUM_DELAY_SECONDS = 180    // 3min
    private const val LONG_DELAY_SECONDS = 300      // 5min

    // 根据距最近一次插入的时长及队列是否为空，计算扫描线程的休眠时间
    private fun computeWaitTime(createTime: Long, isEmpty: Boolean): Long {
        // Example: a last insert 200 s ago gives 180000 ms with an empty queue and 20000 ms with a
        // non-empty one. Within the first 60 s the result is 1000 ms either way.
        val waited = SystemClock.elapsedRealtime() - createTime
        return when {
            waited > LONG_DELAY_SECONDS * 1000L -> {
                if (isEmpty) LONG_DELAY_SECONDS * 1000L else 20 * 1000L
            }
            waited > MEDIUM_DELAY_SECONDS * 1000L -> {
                if (isEmpty) MEDIUM_DELAY_SECONDS * 1000L else 20 * 1000L
            }
            waited > SHORT_DELAY_SECONDS * 1000L -> {
                if (isEmpty) SHORT_DELAY_SECONDS * 1000L else 20 * 1000L
            }
            else -> {
                // 1min内每秒轮询
                POLL_INTERVAL_MS
            }
        }
    }

    /**
     * Maps the remaining scan budget to a worker's next sleep, shortening it near the deadline.
     * With 600 s allowed and 100 s spent, 500 s are left and the worker sleeps 60 s; with 50 s
     * left it sleeps 5 s.
     */
    private fun computeScanDelay(leftTime: Long): Long {
        return if (leftTime > LONG_DELAY_SECONDS * 1000L) {
            1 * 60 * 1000L        // 大于5min => 1min
        } else {
            if (leftTime > MEDIUM_DELAY_SECONDS * 1000L) {
                30 * 1000L        // 3min~5min => 30s
            } else if (leftTime > SHORT_DELAY_SECONDS * 1000L) {
                15 * 1000L        // 1min~3min => 15s
            } else {
                5 * 1000L         // 默认5s
            }
        }
    }

    private val pendingApps = ConcurrentLinkedQueue<AppInfo>()

    fun insertApp(appInfo: AppInfo) {
        try {
            AdLog.printAndBroadcast(TAG, "insertApp: $appInfo")
            lastInsertTime.set(SystemClock.elapsedRealtime())
            pendingApps.offer(appInfo)
            // The interrupt ends the scan thread's sleep, which can last up to 300 s, so the new
            // app is seen on the next pass.
            scanThread.interrupt()
        } catch (e: Exception) {
            AdLog.logDebug(TAG, "insertApp: ${e.printStackTrace()}")
        }
    }

    private val scanThread = ScanThread()

    /**
     * Caps concurrent workers at three. tryScanApp never blocks for a permit, and when none is
     * free the app stays queued.
     */
    private val scanPermits = Semaphore(3)

    private var started = AtomicBoolean(false)

    private fun reportInstallStatus(appInfo: AppInfo, installStatus: Boolean) {
        val optActivationStr = if (installStatus) {
            "OPT_ACTIVATION_INSTALL"
        } else {
            "OPT_ACTIVATION_FINISH"
        }
        // The app object is changed in place, so trackOptimize receives the install type when the
        // package was found and the finish type after a timeout.
        appInfo.type = optActivationStr

        AdLog.printAndBroadcast(TAG, "AppInstallStatus: $appInfo->$installStatus")
        MediaNetworkManager.trackOptimize(appInfo)
    }

    private fun tryScanApp() {
        if (scanPermits.tryAcquire()) {
            thread {
                try {
                    val maxWaitTime = MediaConstants.apkScanTime * 1000L
                    val currentTime = SystemClock.elapsedRealtime()

                    // Each worker takes one app. The queue may already be empty if another worker
                    // took it, and an app with an empty package name is dropped without a report.
                    pendingApps.poll()?.let { appInfo ->
                        if (!appInfo.packageNameValue.isNullOrEmpty()) {
                            var checkInstallApp = SystemInfo.isAnyLauncherPackageInstalled(
                                MediaConstants.application, listOf(appInfo.packageNameValue)
                            )
                            while (!checkInstallApp) {
                                checkInstallApp = SystemInfo.isAnyLauncherPackageInstalled(
                                    MediaConstants.application,
                                    listOf(appInfo.packageNameValue)
                                )
                                AdLog.logDebug(
                                    TAG,
                                    "tryScanApp:checkInstallApp: ${appInfo.packageNameValue}->$checkInstallApp"
                                )
                                val spendTime = SystemClock.elapsedRealtime() - currentTime
                                if (spendTime > maxWaitTime) {
                                    AdLog.logDebug(TAG, "tryScanApp:timeOut: ${appInfo.packageNameValue}->$checkInstallApp")
                                    break
                                } else {
                                    Thread.sleep(computeScanDelay(maxWaitTime - spendTime))
                                }
                            }

                            reportInstallStatus(appInfo, checkInstallApp)
                        }
                    }
                } catch (e: Exception) {
                    AdLog.logDebug(TAG, "tryScanApp: ${e.printStackTrace()}")
                } finally {
                    // Released in finally so a failed check cannot leak a permit and stall later
                    // scans.
                    scanPermits.release()
                }
            }
        }
    }

    fun startScanThread() {
        // Repeat calls return here, since starting the same Thread twice throws.
        if (started.getAndSet(true)) {
            return
        }
        scanThread.apply {
            isDaemon = true
        }.start()
    }

    private class ScanThread : Thread("ScanThread") {

        override fun run() {
            while (true) {
                // Only one worker starts per pass, so several queued apps are taken one per sleep
                // interval.
                if (pendingApps.isNotEmpty() && scanPermits.availablePermits() > 0) {
                    tryScanApp()
                }
                try {
                    val waitTime = computeWaitTime(lastInsertTime.get(), pendingApps.isEmpty())
                    sleep(waitTime)
                } catch (e: Exception) {
                    AdLog.logDebug(TAG, "ScanThread sleep: ${e.printStackTrace()}")
                }
            }
        }
    }

}
