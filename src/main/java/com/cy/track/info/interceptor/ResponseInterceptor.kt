/*
 * Unwraps the server's JSON envelope on successful responses. It reads the body, checks the code
 * field, and hands callers a new body that holds only the data element. Any other envelope, or a
 * body that cannot be parsed, surfaces as an IOException carrying the raw body text. Non-2xx
 * responses pass through unchanged.
 */
package com.cy.track.info.interceptor

import com.cy.track.info.diagnostics.Logger

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlin.io.readText

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealResponseBody

import okio.Okio

class ResponseInterceptor : Interceptor {

    private val tag = ResponseInterceptor::class.java.simpleName

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        var response = chain.proceed(request)
        if (response.isSuccessful && response.body() != null) {
            val oldBody = response.body() //原body
            // The original stream is consumed here, which is why a new body has to be built before
            // the response is returned.
            val bodyString = oldBody?.byteStream()?.let { InputStreamReader(it, Charsets.UTF_8).readText() }

            try {
                val responseData = Gson().fromJson(
                    bodyString,
                    JsonObject::class.java
                )
                // A missing code or message field makes these accessors throw, and the catch below
                // turns that into an IOException.
                val code = responseData["code"].asInt
                val msg: String = responseData["message"].asString
                Logger.debug(tag, "Response Result:\ncode:${code}, msg:${msg}")
                if (code == 0 && responseData.has("data")) {
                    // Example: {"code":0,"message":"ok","data":{"id":1}} becomes the new body
                    // {"id":1}.
                    val dataBody = responseData["data"].toString()
                    val mediaType = "application/json"
                    val bytes = dataBody.toByteArray(Charsets.UTF_8)
                    // Create a new ResponseBody with the updated data
                    val newBody = RealResponseBody(
                        mediaType,
                        bytes.size.toLong(),
                        Okio.buffer(Okio.source(ByteArrayInputStream(bytes)))
                    )
                    // Create a new Response with the updated body
                    response = response.newBuilder()
                        .body(newBody)
                        .build()
                } else {
                    // The handler below catches this and rethrows it wrapped, so callers see the
                    // parse message with this exception as its cause.
                    throw IOException(
                        "接口返回数据异常: ${msg} \r\n ${responseData}"
                    )
                }
            } catch (e:Throwable) {
                e.printStackTrace()
                Logger.debug(tag, "Http response error: ${e.message}")
                throw IOException("无法解析接口返回数据: $bodyString", e)
            }
        }
        return response
    }
}
