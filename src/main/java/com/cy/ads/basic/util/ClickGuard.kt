/*
 * Blocks repeated taps by storing the last tap time on the view itself, under the
 * R.id.mob_nova_fast_click tag, and comparing the next tap against it; the default window is 800
 * ms.
 */
package com.cy.ads.basic.util

import android.view.View
import com.cy.ads.basic.R

internal object ClickGuard {

    const val FAST_CLICK_INTERVAL = 800

    internal fun isFastClick(view: View?): Boolean {
        return isFastClick(view, FAST_CLICK_INTERVAL)
    }

    /**
     * Stores the time on every call, even one judged fast, so a run of taps each within the window
     * of the one before is rejected throughout. A null view or a non-positive window returns false
     * and records nothing.
     */
    internal fun isFastClick(view: View?, millis: Int): Boolean {
        if (millis <= 0 || view == null) return false
        val currentTime = System.currentTimeMillis()
        val tag = view.getTag(R.id.mob_nova_fast_click)
        view.setTag(R.id.mob_nova_fast_click, currentTime)
        return if (tag is Long && currentTime - tag <= millis) /* 快速点击判断 */ true
        else false
    }
}
