package com.cy.ads.basic.result.ads.reward

import android.app.Activity
import android.os.SystemClock
import com.cy.ads.basic.callback.MediaCallback
import com.cy.ads.basic.callback.SourceCallback
import com.cy.ads.basic.constants.MediaConstants
import com.cy.ads.basic.display.BaseAdDisplay
import com.cy.ads.basic.logs.LogEvent
import com.cy.ads.basic.media.MediaLoadManager
import com.cy.ads.basic.media.MediaRegistry
import com.cy.ads.basic.network.model.MediaParams
import com.cy.ads.basic.thread.ThreadUtils
import com.cy.ads.basic.ui.reward.QuickRewardVideoActivity
import org.json.JSONObject

/**
 * Loads a bid through MediaLoadManager, keeps the first result in mBidModel and, on show, passes
 * it to QuickRewardVideoActivity. Listeners are looked up in MediaRegistry under callbackKey each
 * time a result is reported.
 */
class RewardVideoAd : BaseAdDisplay() {
    private var impId: Int = 0
    /**
     * Starts at construction time, so a show within 1.5 seconds of creating the object is also
     * ignored silently.
     */
    private var lastShowTime = SystemClock.elapsedRealtime()
    private var mBidModel: MediaParams? = null
    /**
     * Replaced on each setCallback; destroy removes only the entry under whatever key is current
     * at that moment.
     */
    private var callbackKey = "reward"
    /**
     * Logs a FAILURE event carrying impId and the package name and version; the event defaults to
     * SHOW_QUICK_REWARD and the code to "-1", so the show paths pass only msg.
     */
    private fun eventFailed(
        name: LogEvent.EVENT = LogEvent.EVENT.SHOW_QUICK_REWARD,
        code: String = "-1", msg: String
    ) {
        val params = mapOf(
            "impId" to impId.toString(),
            "tag" to "RewardVideoAd",
            "code" to code,
            "msg" to msg,
            "quickLauncherPackage" to MediaConstants.getPackageName(),
            "quickLauncherVersion" to MediaConstants.getPackageVersion(),
        )
        LogEvent.logEvent(name, LogEvent.STATUS.FAILURE, params)
    }

    /**
     * Looked up anew on every report, so a callback registered after load still receives results
     * posted later.
     */
    fun mediaCallback(): MediaCallback? {
        return MediaRegistry.getCallback(callbackKey)
    }

    override fun destroy() {
        MediaRegistry.removeCallback(callbackKey)
        mBidModel = null
    }

    override fun load(impId: Int, limit: Int) {
        // Stored first so that failure events and keys built by setCallback carry this id.
        this.impId = impId
        if (!MediaConstants.quickInitEnabled) {
            mediaCallback()?.adsLoadCallback?.onFailed(-1, "SDK is not initialized!")
            eventFailed(LogEvent.EVENT.LOAD_QUICK_REWARD, msg = "SDK is not initialized!")
            return
        }
        MediaLoadManager.loadAdSource(impId, "reward", limit,
            object : SourceCallback {
                override fun onFailed(code: Int, msg: String) {
                    // The listener is told on the main thread, while the event is logged on the
                    // loader's callback thread.
                    ThreadUtils.postToMain {
                        mediaCallback()?.adsLoadCallback?.onFailed(code, msg)
                    }
                    eventFailed(LogEvent.EVENT.LOAD_QUICK_REWARD, code.toString(), msg)
                }

                override fun onSuccess(bidList: List<MediaParams>) {
                    // Only the first bid is kept; an empty list throws IndexOutOfBoundsException
                    // here.
                    val bidModel = bidList[0]
                    // Cached before the post, so show can use the bid even before the listener
                    // hears of the load.
                    mBidModel = bidModel
                    ThreadUtils.postToMain {
                        // The listener receives only ad_id, bid_id and bid_price.
                        val obj = JSONObject()
                        obj.put("ad_id", bidModel.adId)
                        obj.put("bid_id", bidModel.bidId)
                        obj.put("bid_price", bidModel.bidPrice)
                        mediaCallback()?.adsLoadCallback?.onLoad(obj)
                    }
                    val params = mapOf(
                        "quickLauncherPackage" to MediaConstants.getPackageName(),
                        "quickLauncherVersion" to MediaConstants.getPackageVersion(),
                    )
                    LogEvent.logEvent(LogEvent.EVENT.LOAD_QUICK_REWARD, params = params)
                }
            })
    }

    fun setCallback(mediaCallback: MediaCallback?) {
        // The key grows from the current one, so each registration gets its own entry
        val key = callbackKey + "_${impId}_${System.currentTimeMillis()}"
        callbackKey = key
        MediaRegistry.putCallback(key, mediaCallback)
    }

    override fun show(activity: Activity) {
        try {
            // Ignore repeated show calls within 1.5 seconds
            if (SystemClock.elapsedRealtime() - lastShowTime <= 1500) return
            // Reset only when a call passes the gate: after a show at 10000, a call at 11000 is
            // dropped and a call at 11600 proceeds and sets 11600.
            lastShowTime = SystemClock.elapsedRealtime()
            val bidModel = mBidModel
            if (bidModel != null) {
                // Only ad styles containing "QAPP" can be launched.
                if (bidModel.adStyle.contains("QAPP")) {
                    val url = bidModel.link?.url
                    // A null URL and an empty URL both take the failure branch.
                    if (url?.takeIf { it.isNotEmpty() } != null) {
                        QuickRewardVideoActivity.launch(
                            activity,
                            bidModel.link!!.url,
                            bidModel.link!!.fallbackType ?: "",
                            bidModel.link!!.fallbackUrl ?: "",
                            bidModel.rewardCheckId,
                            bidModel.rewardCheckTime,
                            bidModel.trackers?.sdkShow,
                            bidModel.trackers?.sdkBackground,
                            bidModel.trackers?.quickReady,
                            bidModel.trackers?.quickShow,
                            activity.requestedOrientation,
                            callbackKey
                        )
                    } else {
                        mediaCallback()?.adsShowCallback?.onFailed("Deep link is empty")
                        eventFailed(msg = "Deep link is empty")
                    }
                } else {
                    mediaCallback()?.adsShowCallback?.onFailed("AdStyle is invalid")
                    eventFailed(msg = "AdStyle is invalid")
                }
                // Cleared after a launch or a style or link failure, so a later show reports an
                // empty cache; if the launch throws, the bid stays cached.
                this.mBidModel = null
            } else {
                mediaCallback()?.adsShowCallback?.onFailed("Ads resource cache is empty")
                eventFailed(msg = "Ads resource cache is empty")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The listener gets a fixed message, while the logged event also carries the exception
            // message.
            mediaCallback()?.adsShowCallback?.onFailed("Open quick reward ad failed")
            eventFailed(msg = StringBuilder("Open quick reward ad failed:").append(e.message).toString())
        }
    }
}
