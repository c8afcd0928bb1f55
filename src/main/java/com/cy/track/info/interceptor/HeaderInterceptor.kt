/*
 * Adds signed authentication headers to each request passing through an OkHttp chain. buildHeaders
 * reads appId and appToken from SdkConfig, stamps the current time and signs the three values
 * together. interceptWithHeaders then places the headers on the request before passing it on.
 */
package com.cy.track.info.interceptor

import com.cy.track.info.config.SdkConfig
import com.cy.track.info.diagnostics.Logger
import com.cy.track.info.ext.md5
import com.cy.track.info.diagnostics.NetworkMonitor
import com.cy.track.info.net.api.ApiService

import java.io.IOException

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    private val tag = HeaderInterceptor::class.java.simpleName

    override fun intercept(chain: Interceptor.Chain): Response {
        return interceptWithHeaders(chain)
    }

    private fun buildHeaders(): Headers {
        val headers: MutableMap<String, String> = mutableMapOf()

        val xAppId: String = SdkConfig.appId
        val xAppToken: String = SdkConfig.appToken
        val xTimestamp: String = System.currentTimeMillis().toString()
        // Signs the concatenation of id, token and timestamp in that order, so the x-timestamp
        // value sent is exactly the string that was signed.
        val xSignature: String =  (xAppId + xAppToken + xTimestamp).md5().lowercase()
        headers["x-app-id"] = xAppId
        headers["x-app-token"] = xAppToken
        headers["x-timestamp"] = xTimestamp
        headers["x-signature"] = xSignature
        return Headers.of(headers)
    }

    private fun interceptWithHeaders(chain: Interceptor.Chain): Response {
        var request = chain.request()
        try {
            // Fails before proceeding when the network check reports the device offline, so no
            // request is sent.
            if (NetworkMonitor.isNetworkUnavailable()) {
                throw IOException("当前设备网络异常")
            }
            var isConfigure = false
            val url = request.url().toString()
            if (url == ApiService.configUrl) {
                isConfigure = true
            }
            val headers = buildHeaders()
            // The app token is masked before the headers are logged
            val loggedHeaders = headers.newBuilder().set("x-app-token", "***").build()
            Logger.debug(tag, "Request Headers:\n${loggedHeaders}")
            val requestBuilder: okhttp3.Request.Builder = request.newBuilder()
            // Request.Builder.headers replaces every header already on the request with this set.
            requestBuilder.headers(headers)
            request = requestBuilder.build()
        } catch (e:Exception) {
            e.printStackTrace()
            Logger.debug(tag, "Http request error: ${e.message}")
            // Non-IO exceptions are wrapped, so the chain only ever sees an IOException from this
            // step.
            throw e as? IOException ?: IOException(e)
        }
        return chain.proceed(request)
    }
}
