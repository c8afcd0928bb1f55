/*
 * Receives the result of initialization as a numeric code and a message.
 */
package com.cy.track.info.sdk

// 初始化回调
interface InitialCallback {
    fun onResult(code: Int, msg: String)
}
