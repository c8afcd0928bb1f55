/*
 * Declares the Retrofit endpoints of the ad exchange (SDK init, bidding, reward status checks, log
 * upload and tracking), each returning an unstarted Call whose JSON reply is wrapped in
 * BaseResult. ApiRequests supplies the signed headers and JSON bodies and enqueues the calls.
 */
package com.cy.ads.basic.api

import com.cy.ads.basic.network.model.BaseResult
import com.cy.ads.basic.network.model.MediaParamsList
import com.cy.ads.basic.network.model.RewardStatus
import com.cy.ads.basic.network.model.SdkInitEntity
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Every path starts with a slash, so it resolves against the host of ApiClient's base URL.
 * Retrofit rejects the wildcard Kotlin would put in Map<String, Any>, hence JvmSuppressWildcards.
 */
@JvmSuppressWildcards
interface AdxApi {

    @POST("/v1/adx/sdk/init")
    fun initSdk(
        @HeaderMap headers: Map<String, Any>,
        @Body body: RequestBody
    ): Call<BaseResult<SdkInitEntity>>

    @POST("/v1/adx/bid")
    fun requestBid(
        @HeaderMap headers: Map<String, Any>,
        @Body body: RequestBody
    ): Call<BaseResult<MediaParamsList>>

    @POST("/v1/adx/bid/reward/status")
    fun queryRewardStatus(
        @HeaderMap headers: Map<String, Any>,
        @Body body: RequestBody,
    ): Call<BaseResult<RewardStatus>>

    /**
     * Sends its data as query parameters and takes no header map, so only the headers added by
     * ApiClient's interceptor reach this request.
     */
    @GET("/v1/adx/track/optimize")
    fun trackOptimize(
        @QueryMap params: Map<String, String>
    ): Call<BaseResult<Any>>

    @POST("/v1/adx/sdk/log")
    fun sendLog(
        @HeaderMap headers: Map<String, Any>,
        @Body body: RequestBody
    ): Call<BaseResult<Any>>

    /**
     * With no path in the annotation, Retrofit uses an absolute url as given and resolves a
     * relative one against the base URL.
     */
    @GET
    fun fetchUrl(@Url url: String): Call<BaseResult<Any>>

}
