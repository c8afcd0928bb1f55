/*
 * Builds one log record per SDK event and hands it to LogManager. logEvent puts the event name,
 * status, formatted time and app id into a string map, adds any caller params, turns the map into
 * JSON with SdkUtils.toJson and queues it through insertLog. logTrackers writes tracker URLs as
 * one such record, while sendTrackers only passes the URLs to LogManager to be requested.
 */
package com.cy.ads.basic.logs

import com.cy.ads.basic.callback.QuickAdsSDK
import com.cy.ads.basic.thread.SdkUtils
import com.cy.ads.basic.util.AdLog

object LogEvent {

    private val TAG = LogEvent::class.java.simpleName

    fun logEvent(
        event: EVENT,
        status: STATUS = STATUS.SUCCESS,
        params: Map<String, String>? = null
    ) {
        // Any exception while building the record, including reading QuickAdsSDK.initialParams, is
        // caught here, so logging never throws into the caller.
        try {
            val logHashMap = hashMapOf<String, String>()
            logHashMap["event"] = event.name
            logHashMap["status"] = status.name
            logHashMap["time"] = LogManager.formatTime()
            logHashMap["appId"] = QuickAdsSDK.initialParams.appId

            // Params are merged after the fixed keys, so a param named "event", "status", "time"
            // or "appId" replaces the built-in value.
            params?.forEach { param ->
                logHashMap[param.key] = param.value
            }
            val log = SdkUtils.toJson(logHashMap)
            AdLog.logDebug(TAG, "event: $log")
            insertLog(log)
        } catch (ex: Exception) {
            AdLog.logDebug(TAG, "event: ${ex.printStackTrace()}")
        }
    }

    fun sendTrackers(event: EVENT, trackers: List<String>?) {
        // Writes no log record; call logTrackers as well if the URLs should be logged.
        LogManager.trackerEvent(event.name, trackers)
    }

    /**
     *
     * 插入log
     * @param log
     *
     */
    fun insertLog(log: String?) {
        LogManager.insertLog(log)
    }


    /**
     *
     * 记录log
     *
     * @param event     事件名
     * @param trackers     tracker链接
     *
     */
    fun logTrackers(event: EVENT, trackers: List<String>?) {
        val logHashMap = hashMapOf<String, String>()
        logHashMap["tag"] = "Tracker"
        // Keys follow list position: two trackers give "tracker0" and "tracker1". A null list
        // leaves only the "tag" entry.
        trackers?.forEachIndexed { index, info ->
            logHashMap["tracker$index"] = info
        }
        logEvent(event, STATUS.SUCCESS, logHashMap)
    }

    /**
     *
     * log状态
     *
     */
    enum class STATUS {
        SUCCESS,
        FAILURE
    }

    /**
     *
     * log事件
     *
     */
    enum class EVENT {
        SDK_INIT,
        SDK_PRIVACY_INIT,
        NANO_HTTP_SERVER,
        REQUEST_AD,
        LOAD_QUICK_REWARD,
        SHOW_QUICK_REWARD,
        SHOW_QUICK_REWARD_SUCCESS,
        SHOW_QUICK_REWARD_TIMEOUT,
        CLICK_QUICK_REWARD,
        FINISH_QUICK_REWARD,
        QUICK_REWARD_READY,
        QUICK_REWARD_STATUS,
        QUICK_REWARD_WEB
    }
}
