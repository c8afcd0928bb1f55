/*
 * Sends SDK diagnostic messages to Logcat and, when private logging is also on, to a broadcast
 * inside this process, and can put lines at the top of an on-screen TextView. Each level method
 * (w, e, d, i, v) writes through android.util.Log with the composed tag and then passes the text
 * to broadcastLog. A receiver registered with LocalBroadcastManager for the log action therefore
 * gets the same message. Both flags are read on every call, so changing them takes effect at the
 * next message.
 */
package com.cy.track.info.utils

import android.content.Intent
import android.util.Log
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cy.track.info.config.SdkConfig
import com.cy.track.info.diagnostics.Logger

/**
 * Every method is a no-op unless SdkConfig.trackingEnabled is true. Tags take the form
 * "<prefix>-<target>".
 */
object TrackerLogger {
    private var defaultPrefix = "NovaTrackSdk"
    /**
     * A receiver must register for this action and read the text from the extra named by
     * EXTRA_LOG.
     */
    private const val ACTION = "com.cy.track.log"
    private const val EXTRA_LOG = "log"

    /**
     * Puts the new line before the existing text, so the newest entry is always first. A null view
     * does nothing.
     */
    fun printTopLog(view: TextView?, log: String) {
        if (view == null) return
        if (SdkConfig.trackingEnabled) {
            view.text = "$log\n${view.text}"
            val lineCount = view.lineCount
            // When the text is taller than the view, it scrolls back to the top so that the newest
            // line is visible.
            if (view.lineHeight * lineCount > view.height) {
                view.scrollTo(0, 0)
            }
        }

    }

    /**
     * Logcat gets the throwable with its stack trace, while the broadcast carries only its
     * message, or an empty string when the message is null.
     */
    fun w(target: String, throwable: Throwable) {
        if (SdkConfig.trackingEnabled) {
            Log.w("$defaultPrefix-$target", throwable)
            broadcastLog(target, throwable.message ?: "")
        }
    }

    fun w(target: String, message: String) {
        if (SdkConfig.trackingEnabled) {
            Log.w("$defaultPrefix-$target", message)
            broadcastLog(target, message)
        }
    }

    fun e(target: String, message: String) {
        if (SdkConfig.trackingEnabled) {
            Log.e("$defaultPrefix-$target", message)
            broadcastLog(target, message)
        }
    }

    fun d(target: String, message: String) {
        if (SdkConfig.trackingEnabled) {
            Log.d("$defaultPrefix-$target", message)
            broadcastLog(target, message)
        }
    }

    fun i(target: String, message: String) {
        if (SdkConfig.trackingEnabled) {
            Log.i("$defaultPrefix-$target", message)
            broadcastLog(target, message)
        }
    }

    fun v(target: String, message: String) {
        if (SdkConfig.trackingEnabled) {
            Log.v("$defaultPrefix-$target", message)
            broadcastLog(target, message)
        }
    }

    /**
     * Also gated by Logger.isPrivateLogEnabled(). Only the message goes into the intent, under
     * EXTRA_LOG. LocalBroadcastManager keeps it within this process.
     */
    private fun broadcastLog(tag: String = defaultPrefix, log: String, action: String = ACTION) {
        if (Logger.isPrivateLogEnabled()) {
            Intent(action).apply {
                putExtra(EXTRA_LOG, log)
                // SdkConfig.application is the context used to get the LocalBroadcastManager
                // instance.
                LocalBroadcastManager.getInstance(SdkConfig.application).sendBroadcast(this)
            }
        }
    }
}
