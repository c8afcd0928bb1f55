/*
 * Holds the string keys and values used for SDK events and ad types, plus a process-wide test-mode
 * flag. ApiClient.getBaseUrl reads the flag to choose the test host, so it must be set before the
 * API service is built.
 */
package com.cy.ads.basic.events

object EventConstants {

    //////// 事件类型
    const val EVENT_CLICK = "click"
    const val EVENT_PAGE_SHOW = "pageShow"
    const val EVENT_PAGE_HAP = "pageHap"
    const val EVENT_SDK_SHOW = "sdkShow"
    const val EVENT_SDK_SHOW_QUICK_APP = "sdkShowQuickApp"
    const val EVENT_SDK_HIDE = "sdkHide"
    const val EVENT_REWARD_CLOSE = "reward_close" // 激励视频关闭

    //////// 事件携带的数据
    const val KEY_EVENT_TYPE = "event_type"
    const val KEY_PKG = "pkg"
    const val KEY_APP = "app"
    const val KEY_TID = "tid"
    const val KEY_DEVICE_ID = "device_id"
    const val KEY_PRIVACY_STATUS = "privacy_status"

    //////// value
    const val TYPE_QAPP = "QAPP"
    const val AD_TYPE_VIDEO = "VIDEO"
    const val AD_TYPE_INTERSTITIAL = "interstitial"
    const val REWARD_AD_TYPE = "reward"
    /**
     * Same string as REWARD_AD_TYPE.
     */
    const val REWARD_TYPE = "reward"
    const val ORIENTATION_VERTICAL = "V"
    const val ORIENTATION_HORIZONTAL = "H"

    /**
     * Defaults to false, so the production base URL is used unless setTestMode(true) runs first.
     */
    private var testMode: Boolean = false

    fun setTestMode(isTest: Boolean) {
        this.testMode = isTest
    }

    /**
     * 是否是测试模式
     */
    fun getTestMode(): Boolean = testMode

}
