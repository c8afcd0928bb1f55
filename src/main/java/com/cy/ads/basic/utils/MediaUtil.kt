/*
 * Holds process-wide debug and initialization flags, plus a helper that shows a short toast only
 * when MediaConstants.quickInitEnabled is set.
 */
package com.cy.ads.basic.utils

import android.widget.Toast
import com.cy.ads.basic.constants.MediaConstants
import com.cy.ads.basic.thread.ThreadUtils

object MediaUtil {
    @JvmField
    val TAG = MediaUtil::class.java.simpleName
    @JvmField
    var isInitialized: Boolean = false
    @JvmField
    var isDebug: Boolean = false
    fun showToast(message: String) {
        if (!MediaConstants.quickInitEnabled) {
            return
        }
        // Posting to the main thread lets callers on any thread request a toast.
        ThreadUtils.postToMain {
            Toast.makeText(
                MediaConstants.application, message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
