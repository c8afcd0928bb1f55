/*
 * Wraps Android logging and an on-screen log view for the ads SDK. A single debug flag gates every
 * Log call and the broadcast, so nothing is printed or sent while it is false. printAndBroadcast
 * also sends each message as a local broadcast, which a debug screen can pick up and pass to
 * appendLog or prependLog to show it in a TextView.
 */
package com.cy.ads.basic.util

import android.content.Intent
import android.util.Log
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cy.ads.basic.constants.MediaConstants

object AdLog {

    /**
     * Starts false, so all logging here is silent until a caller sets it to true.
     */
    var debug = false
    const val DEFAULT_TAG = "ADS_SDK_TAG"

    /**
     * Receivers register for this action and read the message text from the LOG_EXTRA string
     * extra.
     */
    const val LOG_ACTION = "com.cy.ads.log"
    const val LOG_EXTRA = "log"

    fun logInfo(tag: String, msg: String) {
        if (this.debug) {
            Log.i(tag, msg)
        }
    }

    fun info(msg: String) = logInfo(DEFAULT_TAG, msg)

    fun logDebug(tag: String, msg: String) {
        if (this.debug) {
            Log.d(tag, msg)
        }
    }

    fun debug(msg: String) = logDebug(DEFAULT_TAG, msg)


    fun logWarn(tag: String, msg: String) {
        if (this.debug) {
            Log.w(tag, msg)
        }
    }

    fun warn(msg: String) = logWarn(DEFAULT_TAG, msg)

    fun logError(tag: String, msg: String) {
        if (this.debug) {
            Log.e(tag, msg)
        }
    }

    fun error(msg: String) = logError(DEFAULT_TAG, msg)

    /**
     * Logs at info level, then sends the same text through LocalBroadcastManager, using
     * MediaConstants.application as its context. Both steps happen only when debug is true.
     */
    fun printAndBroadcast(tag: String = DEFAULT_TAG, log: String) {
        logInfo(tag, log)
        if (this.debug) {
            val broadcast = Intent(LOG_ACTION)
            broadcast.putExtra(LOG_EXTRA, log)
            LocalBroadcastManager.getInstance(MediaConstants.application).sendBroadcast(broadcast)
        }
    }

    /**
     * Adds the text at the bottom and scrolls so the last line sits at the bottom edge. For
     * example, 10 lines of height 40 give 400 px; in a 300 px view it scrolls to y = 100. Content
     * shorter than the view is not scrolled.
     */
    fun appendLog(view: TextView?, log: String) {
        view ?: return
        view.text = view.text.toString() + log + "\n"
        val lineCount = view.lineCount
        val targetScrollY = lineCount * view.lineHeight
        if (targetScrollY > view.height) {
            view.scrollTo(0, targetScrollY - view.height)
        }
    }


    /**
     * Puts the newest text first and resets the scroll to the top, but only once the text is
     * taller than the view.
     */
    fun prependLog(view: TextView?, log: String) {
        view ?: return
        view.text = log + "\n" + view.text
        val lineCount = view.lineCount
        val targetScrollY = lineCount * view.lineHeight
        if (targetScrollY > view.height) {
            view.scrollTo(0, 0) // 💡 滚动到顶部，显示最新日志
        }
    }


}
