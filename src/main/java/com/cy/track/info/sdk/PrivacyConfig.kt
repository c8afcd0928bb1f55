/*
 * Holds the device, location and user values passed to TrackerInstant.initPrivacy; each one
 * defaults to empty.
 */
package com.cy.track.info.sdk

import java.io.Serializable

// 初始化隐私权限数据
class PrivacyConfig : Serializable {
    var oaid = ""
    var imei = ""
    var province = ""
    var city = ""
    var latitude = ""
    var longitude = ""
    var userId = ""
    var deviceId = ""
}
