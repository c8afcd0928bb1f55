/*
 * Initializes the ad SDK once per process and reports each outcome through the params' callback
 * and an SDK_INIT log event. init stores the params, then rejects a missing app id or token with
 * code -1. On success it sets the init flag and answers code 0. Only then does it run privacy
 * setup, pass the params to MediaConstants.initSdk and start the message, log and scan managers. A
 * repeat call after success returns early without redoing any of this, and release shuts down only
 * the message manager.
 */
package com.cy.ads.basic.callback

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.cy.ads.basic.constants.MediaConstants
import com.cy.ads.basic.logs.LogEvent
import com.cy.ads.basic.logs.LogManager
import com.cy.ads.basic.network.model.InitialParams
import com.cy.ads.basic.server.QuickAppManager
import com.cy.ads.basic.message.MessageManager
import com.cy.ads.basic.util.CrashHandler
import kotlin.properties.Delegates

object QuickAdsSDK {
    const val TAG = "QuickAdsSDK"

    /**
     * Reading this before init has assigned it throws IllegalStateException, so initPrivacy must
     * not run before init.
     */
    var initialParams by Delegates.notNull<InitialParams>()
        private set

    private fun initManager() {
        MessageManager.initialize()
        LogManager.startThread()
        QuickAppManager.startScanThread()
    }

    /**
     * 获取SDK初始化状态
     *
     * @return 初始化状态
     */
    fun getInitStatus(): Boolean {
        // Becomes true only after both the app id and the token pass the checks in init.
        return MediaConstants.quickInitEnabled
    }

    /**
     * 初始化
     *
     * @param context 全局上下文
     * @param params  初始化参数
     */
    fun init(context: Application, params: InitialParams) {
        // Set before the repeat check, so every call replaces the stored application, even a
        // repeat or rejected one.
        MediaConstants.application = context
        if (MediaConstants.quickInitEnabled) {
            // The params stored by the earlier successful call are kept; the callback in the
            // params passed now gets the answer.
            params.callback?.onResult(0, "SDK Initialization has been successful, do not repeat calls!")
            LogEvent.logEvent(
                LogEvent.EVENT.SDK_INIT, LogEvent.STATUS.SUCCESS, mapOf(
                    "code" to "0",
                    "msg" to "SDK Initialization has been successful, do not repeat calls!"
                )
            )
            return
        }
        // This is stored before validation, so a rejected call still replaces the params.
        initialParams = params

        val appId = initialParams.appId
        // Only null or zero-length values fail; a token such as " " has length 1 and passes.
        if (appId == null || appId.isEmpty()) {
            initialParams.callback?.onResult(-1, "APP_ID is empty!")
            LogEvent.logEvent(
                LogEvent.EVENT.SDK_INIT, LogEvent.STATUS.FAILURE, mapOf(
                    "code" to "-1",
                    "msg" to "APP_ID is empty!"
                )
            )
            return
        }
        val appToken = initialParams.appToken
        if (appToken == null || appToken.isEmpty()) {
            initialParams.callback?.onResult(-1, "APP_TOKEN is empty!")
            LogEvent.logEvent(
                LogEvent.EVENT.SDK_INIT, LogEvent.STATUS.FAILURE, mapOf(
                    "code" to "-1",
                    "msg" to "APP_TOKEN is empty!"
                )
            )
            return
        }
        // 初始化研发配置: device data is collected only when the user allows it
        if (initialParams.allowUserPrivacy) MediaConstants.initBidParams(context)
        // 设置CrashHandler
        CrashHandler.getInstance()
            .setSdkVersionName("1.0.6")
            .setExceptionFilter("com.cy.ads.basic")
            .init(context)

        // Set before the callback fires, so a callback that calls getInitStatus already sees true.
        MediaConstants.quickInitEnabled = true
        initialParams.callback?.onResult(
            0,
            "Initialization successful! SDK_VERSION:V1.0.6"
        )
        LogEvent.logEvent(
            LogEvent.EVENT.SDK_INIT, LogEvent.STATUS.SUCCESS, mapOf(
                "code" to "0",
                "msg" to "Initialization successful! SDK_VERSION:V1.0.6"
            )
        )
        // Checks allowUserPrivacy again and, when allowed, also logs SDK_PRIVACY_INIT.
        initPrivacy(context)
        MediaConstants.initSdk(initialParams, context)
        initManager()
    }

    @SuppressLint("HardwareIds")
    fun initPrivacy(context: Context) {
        if (initialParams.allowUserPrivacy) {
            // 初始化研发配置
            MediaConstants.initBidParams(context)
            LogEvent.logEvent(LogEvent.EVENT.SDK_PRIVACY_INIT)
        }
    }

    /**
     * 释放SDK
     */
    fun release() {
        // Logs the release under SDK_INIT with SUCCESS status.
        MessageManager.shutdown()
        LogEvent.logEvent(
            LogEvent.EVENT.SDK_INIT, LogEvent.STATUS.SUCCESS, mapOf(
                "code" to "0",
                "msg" to "SDK Release"
            )
        )
    }
}
