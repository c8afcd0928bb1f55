/*
 * Wraps each AdxApi endpoint in a fire-and-forget call: it serializes the payload to JSON with
 * Gson, attaches freshly signed headers where the endpoint takes them, and enqueues the Call so
 * the result arrives asynchronously in the given HttpCallback. The single AdxApi instance is
 * created when this object is first used, so the base URL in force at that moment serves all later
 * requests.
 */
package com.cy.ads.basic.api

import com.cy.ads.basic.callback.QuickAdsSDK
import com.cy.ads.basic.network.HttpCallback
import com.cy.ads.basic.network.model.BidParams
import com.cy.ads.basic.network.model.MediaParamsList
import com.cy.ads.basic.network.model.RewardStatus
import com.cy.ads.basic.network.model.SdkInitEntity
import com.cy.ads.basic.thread.SdkUtils
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import java.util.UUID

object ApiRequests {

    private val api: AdxApi = ApiClient.createService(AdxApi::class.java)
    private val gson = Gson()

    private fun buildHeaders(): Map<String, Any> {
        val headers = mutableMapOf<String, Any>()
        // A random UUID with its dashes removed, 32 hex characters, gives each request its own id.
        val reqId = UUID.randomUUID().toString().replace("-", "")
        // The token is read at call time, so QuickAdsSDK's initial parameters must be set before
        // any signed request.
        val reqToken = QuickAdsSDK.initialParams.appToken
        // The signature is SdkUtils.md5 of the id followed by the token, so a new id yields a new
        // signature on every call.
        val reqSign = SdkUtils.md5(reqId + reqToken)
        headers["x-req-id"] = reqId
        headers["x-req-token"] = reqToken
        headers["x-req-sign"] = reqSign
        return headers
    }

    private fun toBody(data: Any): RequestBody {
        val json = gson.toJson(data)
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
    }

    fun initSdk(
        appId: Int,
        httpCallback: HttpCallback<SdkInitEntity>,
    ) {
        // The body is a one-key JSON object mapping app_id to the given id.
        api.initSdk(buildHeaders(), toBody(mapOf("app_id" to appId)))
            .enqueue(httpCallback)
    }

    fun requestBid(
        bidParams: BidParams,
        httpCallback: HttpCallback<MediaParamsList>,
    ) {
        api.requestBid(buildHeaders(), toBody(bidParams))
            .enqueue(httpCallback)
    }

    fun queryRewardStatus(
        rewardCheckId: String,
        httpCallback: HttpCallback<RewardStatus>,
    ) {
        api.queryRewardStatus(buildHeaders(), toBody(mapOf("reward_check_uniq" to rewardCheckId)))
            .enqueue(httpCallback)
    }

    /**
     * 上报追踪数据
     */
    fun reportTrack(
        type: String,
        quickPkg: String,
        appPkg: String,
        tid: String,
        httpCallback: HttpCallback<Any>,
    ) {
        // Unlike the other requests, this one carries no signed headers; the four values go in the
        // query string under short keys.
        api.trackOptimize(mapOf("typ" to type, "pkg" to quickPkg, "apk" to appPkg, "tid" to tid))
            .enqueue(httpCallback)
    }

    /**
     * 上传sdk日志数据
     */
    fun sendDeviceLog(
        deviceInfo: String,
        logs: List<String>,
        httpCallback: HttpCallback<Any>,
    ) {
        // The logs are serialized as a JSON array under device_logs.
        api.sendLog(buildHeaders(), toBody(mapOf("device_info" to deviceInfo, "device_logs" to logs)))
            .enqueue(httpCallback)
    }

    /**
     * 访问指定地址
     */
    fun fetchUrl(url: String, httpCallback: HttpCallback<Any>) {
        api.fetchUrl(url)
            .enqueue(httpCallback)
    }

}
