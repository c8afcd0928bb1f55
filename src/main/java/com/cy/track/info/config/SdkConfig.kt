/*
 * Holds the SDK's process-wide settings in one mutable singleton. The host assigns the
 * application, credentials and mode, and other code reads the fields directly; for example,
 * request headers are built from appId and appToken. The SDK counts as ready only once the
 * application is assigned and appId is non-empty.
 */
package com.cy.track.info.config

import android.app.Application

import com.cy.track.info.entity.SdkMode

/**
 * Setting sdkMode also rewrites debugEnabled, which becomes true only for TEST, so a debugEnabled
 * value assigned before sdkMode is overwritten.
 */
object SdkConfig {

    /**
     * Application实例
     */
    lateinit var application: Application

    /**
     * 是否在Debug与Release版本中运行
     */
    var debugEnabled: Boolean = false

    /**
     * 是否启用基础统计
     */
    var trackingEnabled: Boolean = false

    /**
     * 注册的应用ID
     */
    var appId: String = ""

    /**
     * 注册的应用密钥
     */
    var appToken: String = ""

    /**
     * Sdk运行模式
     */
    var sdkMode: SdkMode = SdkMode.PROD
        set(value) { field = value; debugEnabled = value == SdkMode.TEST }

    /**
     * 接入方设置的用户ID
     */
    var customUserId: String = ""

    /**
     * Sdk版本
     */
    var sdkVersion: String = "1.0.5.5"

    /**
     * 城市
     */
    var city: String = ""

    /**
     * 接入方设置的设备ID
     */
    var customDeviceId : String = ""

    /**
     * 设备ID
     */
    var deviceId: String = ""

    /**
     * 用户ID
     */
    var userId: String = ""

    /**
     * OAID
     */
    var oaid: String = ""

    /**
     * 应用版本
     */
    var appVersion: String = ""

    /**
     * 应用包名
     */
    var packageName: String = ""

    /**
     * IMEI
     */
    var imei: String = ""

    /**
     * 省份
     */
    var province: String = ""

    /**
     * 纬度
     */
    var latitude: String = ""

    /**
     * 经度
     */
    var longitude: String = ""

    /**
     * Uses the lateinit check because reading application before it is assigned throws instead of
     * returning null.
     */
    fun isInitialized(): Boolean = ::application.isInitialized

    /**
     * 检查进程是否被NovaTracker初始化
     * @param callback 处理回调
     */
    fun checkInitialized(callback: ((code:Int, msg:String) -> Unit)? = null) : Boolean {
        // Both parts must hold, so an assigned application with an empty appId still fails, and
        // the optional callback receives -1.
        val check = isInitialized() && appId.isNotEmpty()
        if (!check) {
            callback?.invoke(-1, "NovaTracker Sdk 没有初始化!")
        }
        return check
    }
}
