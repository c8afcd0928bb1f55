package com.cy.ads.basic.network.model

import com.cy.ads.basic.events.EventConstants

import java.io.Serializable

/**
 * 广告SDK初始化参数
 */
class InitialParams(
    appId: String,
    val appToken: String
) : Serializable {
    /** The numeric media id the SDK parses; the setting com.cy.ads.basic.appId supplies it for a placeholder. */
    val appId: String = System.getProperty("com.cy.ads.basic.appId", appId)

    /**
     * SDK开启测试环境
     */
    var testEnv: Boolean = false
        set(value) {
            field = value
            // Keeps EventConstants' test mode in step with testEnv. The initial false value does
            // not run this setter, so test mode is only pushed once testEnv is assigned.
            EventConstants.setTestMode(value)
        }

    /**
     * 用户Id
     */
    var userId: String? = null

    /**
     * 获取OAID
     */
    var oaid: String? = null

    /**
     * 获取IMEI
     */
    var imei: String? = null

    /**
     * 获取VAID
     */
    var vaid: String? = null

    /**
     * 允许获取用户隐私信息
     * */
    var allowUserPrivacy: Boolean = false

    var aList: Boolean = true

    /**
     * 广告SDK初始化回调
     */
    var callback: InitialCallback? = null

}
