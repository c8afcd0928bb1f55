/*
 * Sends JSON POST requests through the shared OkHttp client in ApiService and turns each outcome
 * into either a success callback or an (Int, String) error callback. postAppId posts to the config
 * URL only after SdkConfig.checkInitialized passes and parses the reply into SlsEntity; postLogs
 * posts device info and logs to the log URL and hands back the raw body text. Both use enqueue, so
 * callbacks run on OkHttp worker threads, not the caller's thread. Every error path funnels into
 * reportError, which defaults the code to -1.
 */
package com.cy.track.info.net

import com.cy.track.info.config.SdkConfig
import com.cy.track.info.entity.SlsEntity
import com.cy.track.info.ext.gson
import com.cy.track.info.ext.toJson
import com.cy.track.info.net.api.ApiService
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

object NetManager {
    const val LOG_TAG = "NetManager"
    /**
     * Passes the body text on to onSuccess for HTTP 200, even when it is empty; on any other
     * status that text becomes the error message with code -1.
     */
    internal class StringCallback(private val onError: ((Int, String) -> Unit)?, private val onSuccess: (String) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            reportError(e = e, onError = onError)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val dataString:String = response.body()?.byteStream()?.reader(Charsets.UTF_8)?.readText() ?: ""
                if (isSuccess(response)) {
                    onSuccess(dataString)
                } else {
                    onError?.invoke(-1, dataString)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                reportError(e = e, onError = onError)
            }
        }
    }

    /**
     * Its type is the SlsEntity Type handed to gson.fromJson.
     */
    private class EntityTypeToken: TypeToken<SlsEntity>()

    internal class EntityCallback(private val onError: ((Int, String) -> Unit)?, private val onSuccess: (SlsEntity) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            reportError(e = e, onError = onError)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val dataString = response.body()?.byteStream()?.reader(Charsets.UTF_8)?.readText()
                // Success needs both status 200 and a non-empty body; an empty 200 reply is
                // reported as "Response data error!". A malformed body makes gson throw, and the
                // catch turns that into an error callback carrying the parser's message.
                if (isSuccess(response) && !dataString.isNullOrEmpty()) {
                    val slsEntity: SlsEntity = gson.fromJson<SlsEntity>(dataString, EntityTypeToken().type)
                    onSuccess(slsEntity)
                } else {
                    onDataError(onError)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                reportError(e = e, onError = onError)
            }
        }
    }

    /**
     * Only exactly 200 counts: a 201 or 204 reply goes to the error path.
     */
    private fun isSuccess(response: Response): Boolean {
        return response.code() == 200
    }

    private fun onDataError(onError: ((Int, String) -> Unit)?) {
        reportError(e = Exception("Response data error!"), onError = onError)
    }

    fun onResponseFailed(onError: ((Int, String) -> Unit)?) {
        reportError(e = Exception("Response Failed!"), onError = onError)
    }

    /**
     * With a null onError the error is dropped silently; a null exception message is replaced by
     * "Request error".
     */
    fun reportError(code: Int = -1, e: Exception, onError: ((Int, String) -> Unit)?) {
        onError?.invoke(code, e.message ?: "Request error")
    }

    fun postAppId(appId: String, onError: ((Int, String) -> Unit)? = null, onSuccess: (SlsEntity) -> Unit) {
        if (!SdkConfig.checkInitialized(onError)) {
            return
        }

        val postBodyMap = mutableMapOf<String, String>()
        postBodyMap["app_id"] = appId

        val request = Request.Builder()
            .url(ApiService.configUrl)
            .post(RequestBody.create(ApiService.jsonMediaType, postBodyMap.toJson()))
            .build()
        ApiService.httpClient.newCall(request).enqueue(EntityCallback(onError = onError, onSuccess = onSuccess))
    }

    /**
     * Unlike postAppId, this sends without the SdkConfig initialization check.
     */
    fun postLogs(logs : List<String>, deviceInfo : String, onError: ((Int, String) -> Unit)? = null, onSuccess: (String) -> Unit) {
        val postBodyMap = mapOf("device_info" to deviceInfo, "device_logs" to logs)

        val request = Request.Builder()
            .url(ApiService.logUrl)
            .post(RequestBody.create(ApiService.jsonMediaType, postBodyMap.toJson()))
            .build()
        ApiService.httpClient.newCall(request).enqueue(StringCallback(onError = onError, onSuccess = onSuccess))
    }
}
