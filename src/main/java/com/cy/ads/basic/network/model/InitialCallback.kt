/*
 * Receives the outcome of SDK initialization as a numeric code plus message.
 */
package com.cy.ads.basic.network.model

/**
 * 初始化回调
 */
interface InitialCallback {
    fun onResult(code: Int, msg: String)
}
