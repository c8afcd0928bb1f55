/*
 * Manages one loopback-bound MessageHttpServer and a HandlerThread that owns its lifecycle.
 * initialize picks a bindable port, starting at 8011, creates the server and posts startServer
 * onto the handler thread. startServer installs a callback that turns onRequest calls into
 * in-process broadcasts, starts the server and arms a two-minute alive check. Each check logs the
 * server status, restarts the server if it is not running and then arms the next check. shutdown
 * stops the server, clears pending handler work and quits the thread.
 */
package com.cy.ads.basic.message

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cy.ads.basic.constants.MediaConstants
import com.cy.ads.basic.logs.LogEvent
import com.cy.ads.basic.util.AdLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object MessageManager {
    /**
     * Broadcast actions used by the server for rewardInfo and pageInfo requests; receivers
     * register for these actions and read the event type from EXTRA_MSG.
     */
    const val MSG_ACTION = "com.cy.ads.http.msg"
    const val PAGE_MSG_ACTION = "com.cy.ads.http.page.msg"
    const val TAG = "MessageManager"
    const val EXTRA_MSG = "msg"
    /**
     * The message "what" code for the periodic alive check; one pending message at a time.
     */
    const val CHECK_ALIVE_WHAT = 100

    /**
     * The server, thread and handler are all null until initialize runs.
     */
    private var server: MessageHttpServer? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Starting point of the port search; it is replaced by the port found.
     */
    private var port = 8011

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

    fun initialize() {
        val port = findAvailablePort(this.port)
        // Stored so getPort reports the port that was actually chosen.
        this.port = port
        // Binding to the loopback address means only clients on the device can connect.
        server = MessageHttpServer(InetAddress.getLoopbackAddress().hostAddress, port)
        handlerThread = HandlerThread("HttpMessageHandler").apply {
            start()
            // The callback returns false, so the message then also reaches Handler.handleMessage,
            // which does nothing by default.
            handler = Handler(looper) {
                when (it.what) {
                    CHECK_ALIVE_WHAT -> {
                        logServerStatus()
                        // Rescheduling after each check keeps the loop running until stopServer
                        // removes pending messages.
                        scheduleAliveCheck()
                    }
                }
                false
            }
            // The server starts on the handler thread, not on the caller's thread.
            handler?.post { startServer() }
        }
    }

    fun getPort(): Int {
        return port
    }

    private fun checkServerAlive() {
        try {
            // Restarts when the server was never started or is no longer alive.
            if (server?.wasStarted() != true || !(server?.isAlive() ?: false))
                startServer()
        } catch (e: Exception) {
            e.printStackTrace()
            logFailure(msg = "checkServerAlive: error:${e.message}")
        }
    }

    // Triggers the next alive check in two minutes, replacing one already pending.
    private fun scheduleAliveCheck() {
        handler?.removeMessages(CHECK_ALIVE_WHAT)
        handler?.sendEmptyMessageDelayed(CHECK_ALIVE_WHAT, 2 * 60 * 1000L)
    }

    // Returns the first port from defPort upwards that can be bound.
    private fun findAvailablePort(defPort: Int): Int {
        // Each failed attempt moves up by one; for example, if 8011 is busy, 8012 is tried next.
        var port = defPort
        try {
            while (!isPortBindable(port)) {
                ++port
            }
            AdLog.logDebug(TAG, "bindPort:success:$port")
            return port
        } catch (e: Exception) {
            e.printStackTrace()
            AdLog.logDebug(TAG, "bindPort:failure:$port, error:${e.message}")
            logFailure(msg = "bindPort:failure:$port, error:${e.message}")
        }
        return -1
    }

    private fun isPortBindable(port: Int): Boolean {
        try {
            AdLog.logDebug(TAG, "bindPort:tryBind:$port")
            // Binds a throwaway client socket on all addresses and closes it at once. Success only
            // means the port was free at that moment.
            Socket().use { socket ->
                socket.bind(InetSocketAddress(port))
            }
            return true
        } catch (e: Exception) {
            AdLog.logDebug(TAG, "bindPort:${e.message}")
            // Every failure, of any kind, counts as "not bindable" and is logged.
            logFailure(msg = "bindPort:${e.message}")
        }
        return false
    }

    fun shutdown() {
        stopServer()
        // quitSafely lets messages that are already due run, then stops the looper.
        handlerThread?.quitSafely()
    }

    private fun startServer() {
        try {
            AdLog.logDebug(
                TAG, "start:status:${
                    server?.wasStarted() == true && (server?.isAlive() ?: false)
                }"
            )
            // The callback is reinstalled on every start, including restarts from the alive check.
            server?.setCallback(object : MessageHttpServer.MessageCallback {
                override fun onMessage(msg: String?) {
                    AdLog.logDebug(
                        TAG, "thread:${handlerThread?.name}, onMessage: ${msg}"
                    )
                }

                override fun onRequest(action: String, params: Map<String, List<String>>?) {
                    try {
                        // Only the first event_type value is sent on; it is null if the name is
                        // absent.
                        val eventType = params?.get("event_type")?.firstOrNull()
                        AdLog.logDebug(
                            TAG, "onRequest: eventType: ${eventType}"
                        )
                        sendBroadcast(action, eventType)
                        LogEvent.logEvent(
                            LogEvent.EVENT.NANO_HTTP_SERVER, params = mapOf(
                                "tag" to TAG,
                                "eventType" to eventType.toString()
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logFailure(msg = "onRequest: error:${e.message}")
                    }
                }
            })
            server?.start()
            // Each start arms a fresh check and replaces any that is pending.
            scheduleAliveCheck()
            AdLog.logDebug(
                TAG, "started:${
                    (server?.wasStarted() ?: false) && (server?.isAlive() ?: false)
                }"
            )
        } catch (e: Exception) {
            e.printStackTrace()
            logFailure(msg = "handleStart: error:${e.message}")
        }
    }

    private fun stopServer() {
        try {
            AdLog.logDebug(TAG, "stop:")
            server?.stop()
            // Clearing everything, posted runnables included, stops any pending alive check from
            // restarting the server after stop.
            handler?.removeCallbacksAndMessages(null)
            AdLog.logDebug(
                TAG, "stop:status:${
                    server?.wasStarted() == true && (server?.isAlive() ?: false)
                }"
            )
        } catch (e: Exception) {
            e.printStackTrace()
            logFailure(msg = "handleStop: error:${e.message}")
        }
    }

    internal fun logServerStatus() {
        AdLog.logDebug(
            TAG, "checkServerAlive:status:${
                server?.wasStarted() == true && (server?.isAlive() ?: false)
            }"
        )
        checkServerAlive()
    }

    /**
     * The intent is limited to this app's package and delivered in-process through
     * LocalBroadcastManager; the "msg" extra holds the event type, which may be null.
     */
    private fun sendBroadcast(action: String, msg: String?) {
        try {
            val intent = Intent(action)
            intent.setPackage(MediaConstants.application.packageName)
            intent.putExtra(EXTRA_MSG, msg)
            LocalBroadcastManager.getInstance(MediaConstants.application).sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            logFailure(msg = "sendMsg: error:${e.message}")
        }
    }
}
