package com.cy.ads.basic.display

/**
 * 广告控制接口
 */
interface AdController {

    /**
     * 加载广告
     */
    fun load(impId: Int, limit: Int)

    /**
     * 销毁广告
     */
    fun destroy()

}
