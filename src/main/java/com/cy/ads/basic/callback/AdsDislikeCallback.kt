/*
 * Callback reporting either a dislike selection or a failure with its message.
 */
package com.cy.ads.basic.callback

interface AdsDislikeCallback {
    /**
     * 不喜欢回调
     */
    fun onSelect()

    fun onFailed(msg: String)
}
