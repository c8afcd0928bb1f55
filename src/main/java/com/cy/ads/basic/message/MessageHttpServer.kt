/*
 * Runs a small NanoHTTPD server that answers CORS preflights on any path and GET requests on three
 * paths. The pageInfo and rewardInfo paths pass the query parameters to the callback's onRequest,
 * each with an action constant from MessageManager. The queryApp path registers an AppInfo with
 * QuickAppManager. Every response built here carries a wildcard allow-origin header, and each JSON
 * body is also handed to the callback's onMessage. Failures go through errorResponse, which logs a
 * failure event before building the JSON reply.
 */
package com.cy.ads.basic.message

import com.cy.ads.basic.logs.LogEvent
import com.cy.ads.basic.network.model.BaseResult
import com.cy.ads.basic.server.QuickAppManager
import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD

class MessageHttpServer : NanoHTTPD {
    companion object {
        const val PATH_PAGE_INFO = "/pageInfo"
        const val PATH_QUERY_APP = "/queryApp"
        const val PATH_REWARD_INFO = "/rewardInfo"
        private const val TAG = "MessageNanoHttpServer"
    }

    /**
     * Content type used for every JSON reply from jsonResponse.
     */
    private val contentType = "application/json; charset=utf-8"
    /**
     * Null until setCallback is called; while null, valid requests still get an "ok" reply but
     * nothing is forwarded.
     */
    private var callback: MessageCallback? = null

    constructor(port: Int) : super(port)
    constructor(hostname: String?, port: Int) : super(hostname, port)

    /**
     * onMessage receives each JSON reply text; onRequest receives an action string and the raw
     * query map, where each name maps to all of its values.
     */
    interface MessageCallback {
        fun onMessage(msg: String?)
        fun onRequest(action: String, params: Map<String, List<String>>?)
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method
        // Preflights are answered before any path check, so they succeed for unknown paths too.
        if (method == Method.OPTIONS) {
            dispatchMessage(TAG, "serve:response: \nCORS")
            return newFixedLengthResponse(
                Response.Status.OK,
                NanoHTTPD.MIME_PLAINTEXT, "CORS"
            ).apply {
                addAllowOriginHeader(this)
                addHeader("Access-Control-Allow-Headers", "Content-Type")
                addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
            }
        }
        try {
            return when (method) {
                Method.GET -> {
                    // Only the presence of event_type is checked here; its value is read by the
                    // callback.
                    val params = session.parameters
                    when (uri) {
                        PATH_PAGE_INFO -> {
                            if (params.containsKey("event_type")) {
                                // The callback runs on the request thread before the reply is
                                // built; an exception it throws becomes a 500 reply through the
                                // catch below.
                                callback?.onRequest(MessageManager.PAGE_MSG_ACTION, params)
                                jsonResponse(Response.Status.OK, BaseResult(0, "ok", ""))
                            } else
                                errorResponse("Params error: Not find event_type")
                        }

                        PATH_REWARD_INFO -> {
                            if (params.containsKey("event_type")) {
                                callback?.onRequest(MessageManager.MSG_ACTION, params)
                                jsonResponse(Response.Status.OK, BaseResult(0, "ok", ""))
                            } else
                                errorResponse("Params error: Not find event_type")
                        }

                        PATH_QUERY_APP -> {
                            // Only the first value of each name is used; for example ?app=a&app=b
                            // gives "a".
                            val appPkg = params["app"]?.firstOrNull()
                            val quickPkg = params["pkg"]?.firstOrNull()
                            val tid = params["tid"]?.firstOrNull()
                            // All three values must be non-empty; a request with no tid gets a 400
                            // reply reading "Quick params is empty". The AppInfo type keeps its
                            // default.
                            if (!appPkg.isNullOrEmpty() && !quickPkg.isNullOrEmpty() && !tid.isNullOrEmpty()) {
                                QuickAppManager.insertApp(AppInfo(appPkg, quickPkg, tid))
                                jsonResponse(Response.Status.OK, BaseResult(0, "ok", ""))
                            } else
                                errorResponse("Params error: Quick params is empty")
                        }

                        else -> errorResponse(
                            "Not implemented",
                            "501",
                            Response.Status.NOT_IMPLEMENTED
                        )
                    }
                }

                else -> errorResponse("Server error", "500", Response.Status.INTERNAL_ERROR)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception message is placed in the JSON body sent to the client.
            return errorResponse("Server error:${e.message}", "500", Response.Status.INTERNAL_ERROR)
        }
    }

    /**
     * Serializes with a new Gson on each call and reports the JSON through dispatchMessage before
     * returning it.
     */
    private fun <T> jsonResponse(
        status: Response.Status,
        result: BaseResult<T>
    ): Response {
        val json = Gson().toJson(result)
        dispatchMessage(TAG, "serve:response: \n$json")
        return newFixedLengthResponse(
            status,
            contentType,
            json
        ).apply {
            addAllowOriginHeader(this)
        }
    }

    /**
     * The code string goes only into the failure log; the JSON body carries -1 as its code, plus
     * the message.
     */
    private fun errorResponse(
        errorMsg: String,
        code: String = "400",
        status: Response.Status = Response.Status.BAD_REQUEST
    ): Response {
        logFailure(code = code, msg = errorMsg)
        return jsonResponse(status, BaseResult<String>(-1, errorMsg))
    }

    private fun logFailure(
        name: LogEvent.EVENT = LogEvent.EVENT.NANO_HTTP_SERVER,
        code: String = "-1",
        msg: String
    ) {
        LogEvent.logEvent(
            event = name, status = LogEvent.STATUS.FAILURE, params = mapOf(
                "tag" to TAG,
                "code" to code,
                "msg" to msg
            )
        )
    }

    fun setCallback(callback: MessageCallback?) {
        this.callback = callback
    }

    private fun addAllowOriginHeader(response: Response) {
        response.addHeader("Access-Control-Allow-Origin", "*")
    }

    /**
     * The tag is ignored; only the message reaches the callback.
     */
    fun dispatchMessage(tag: String, message: String) {
        callback?.onMessage(message)
    }
}
