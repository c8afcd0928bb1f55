/*
 * Records SDK events by merging an event name, a status and optional params into one map. The map
 * is serialized to JSON, written to Logger and passed to LogManager.insertLog. logJson first
 * parses a JSON string into params, and eventCrash reports a stored crash log. Failures are caught
 * and printed rather than thrown.
 */
package com.cy.track.info.logs

import com.cy.track.info.crash.CrashHandler
import com.cy.track.info.diagnostics.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.concurrent.thread
import org.json.JSONObject

object LogEvent {
    private val TAG = LogEvent::class.java.simpleName

    private val gson = Gson()

    // Reports a stored SDK crash log on a background thread
    fun eventCrash() {
        // readCrashLog and the logging both run on a new thread, not the caller's.
        thread {
            val crash = CrashHandler.getInstance().readCrashLog()
            if (crash.isNotEmpty()) {
                this.log(EVENT.SDK_CRASH, params = mapOf("sdk_crash_info" to crash))
            }
        }
    }

    /**
     * map.toJson() in log resolves to this member, which uses a default Gson with HTML escaping
     * on.
     */
    fun Any.toJson(): String = gson.toJson(this)

    fun logJson(event: EVENT, status: STATUS = STATUS.SUCCESS, params: String? = null) {
        try {
            // Null or empty params log nothing at all, unlike log with null params.
            if(params.isNullOrEmpty()){
                return
            }
            val type = object : TypeToken<Map<String, Any>>() {}.type
            val map: Map<String, Any> = gson.fromJson(params, type)
            this.log(event, status, map)
        }catch (e:Exception){
            e.printStackTrace()
        }

    }
    var globalParams : JSONObject? = null
    fun log(event: EVENT, params: Map<String, Any>?) = log(event, STATUS.SUCCESS, params)

    fun log(event: EVENT, status: STATUS = STATUS.SUCCESS, params: Map<String, Any>? = null) {
        try {
            // event and status are inserted first, so a param keyed "event" or "status" overwrites
            // them.
            val map = hashMapOf<String, Any>()
            map["event"] = event.name
            map["status"] = status.name
            if(params !=null){
                for (param in params) {
                    map[param.key] = param.value
                }
            }
            val json = map.toJson()
            Logger.info(TAG, "event: $json")
            this.writeLog(json)
        } catch (error: Exception) {
            Logger.error(TAG, "event: ${error.message}")
        }
    }

    private fun writeLog(log: String) {
        LogManager.insertLog(log)
    }


    enum class STATUS {
        SUCCESS,
        FAILURE
    }

    enum class EVENT {
        TRACKER,
        SDK_CRASH,
        SDK_INIT,
        REQUEST_CONFIG,
        LOG_CLIENT,
        LOG_THREAD
    }
}
