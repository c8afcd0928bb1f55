/*
 * Carries the settings passed to TrackerInstant.init: the required app id and mode, plus defaulted
 * flags, DNS, callback, and device, location and user values.
 */
package com.cy.track.info.sdk

import com.cy.track.info.entity.SdkMode
import java.io.Serializable
import okhttp3.Dns

// 初始化需要的参数
class InitConfig(val appId: String, val sdkMode: SdkMode) : Serializable {

    // 初始化回调
    var callback: InitialCallback? = null
    var debugMode = false
    var testMode = false
    var okhttpDNS: Dns? = null
    var oaid = ""
    var imei = ""
    var province = ""
    var city = ""
    var latitude = ""
    var longitude = ""
    var userId = ""
    var deviceId = ""
    var agreePrivacy = true

}
