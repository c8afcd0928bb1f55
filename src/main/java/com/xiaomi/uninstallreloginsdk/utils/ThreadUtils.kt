/*
 * Runs callbacks on the UI thread through a shared main-looper Handler.
 */
package com.xiaomi.uninstallreloginsdk.utils

import android.os.Handler
import android.os.Looper

internal object ThreadUtils {

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 在主线程执行回调
     */
    fun runOnMainThread(runnable: Runnable) {
        // Posting queues the callback even on the main thread.
        mainHandler.post(runnable)
    }
}
