/*
 * Display lifecycle callback: show, click, reward with a success flag, finish, and failure with a
 * message.
 */
package com.cy.ads.basic.callback

interface AdsShowCallback {
    /**
     * 奖励回调
     */
    fun onReward(status: Boolean)

    /**
     * 展示完成回调
     */
    fun onFinish()

    /**
     * 展示成功回调
     */
    fun onShow()

    /**
     * 错误回调
     */
    fun onFailed(msg: String)

    /**
     * 点击事件回调
     */
    fun onClick()
}
