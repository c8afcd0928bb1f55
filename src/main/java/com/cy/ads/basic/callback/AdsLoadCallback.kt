/*
 * Load outcome: onLoad gets the ad source as JSON, onFailed a code and message.
 */
package com.cy.ads.basic.callback

import org.json.JSONObject

interface AdsLoadCallback {
    /**
     * 加载成功回调
     */
    fun onLoad(source: JSONObject)

    /**
     * 加载失败回调
     */
    fun onFailed(code: Int, msg: String)
}
