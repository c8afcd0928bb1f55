/*
 * Wraps the ApiRequests calls in one singleton: each method sends one request with an HttpCallback
 * whose handlers log through AdLog under TAG. Bid and init results go back to the caller's
 * callback, reward checks become a Boolean, and tracking and log uploads only log their outcome.
 * The object keeps no state of its own, but the bid path writes into MediaConstants.bidParams when
 * that shared object is set.
 */
package com.cy.ads.basic.manager

import com.cy.ads.basic.api.ApiRequests
import com.cy.ads.basic.message.AppInfo
import com.cy.ads.basic.callback.QuickAdsSDK
import com.cy.ads.basic.callback.SourceCallback
import com.cy.ads.basic.constants.MediaConstants
import com.cy.ads.basic.network.HttpCallback
import com.cy.ads.basic.network.model.BidParams
import com.cy.ads.basic.network.model.MediaParamsList
import com.cy.ads.basic.network.model.RewardStatus
import com.cy.ads.basic.network.model.SdkInitEntity
import com.cy.ads.basic.util.AdLog

object MediaNetworkManager {

    const val TAG = "MediaNetworkManager"

    /**
     * limit defaults to 1, and impId and limit are written onto the params on every call, so
     * values left on the shared object by an earlier call are replaced.
     */
    fun requestAdxBidList(impId: Int, limit: Int = 1, sourceCallback: SourceCallback) {
        // When MediaConstants.bidParams is set, that shared object is reused, so the field writes
        // below carry over into every later request. Otherwise a fresh object is built, and a
        // non-numeric appId gives mediaId 0.
        val bidParams = MediaConstants.bidParams ?: BidParams(
            -1, QuickAdsSDK.initialParams.appId.toIntOrNull() ?: 0,
            QuickAdsSDK.initialParams.userId
        )
        bidParams.impId = impId
        bidParams.limit = limit
        // The hapEnabled flag is sent as 1 when true and 0 when false.
        bidParams.blackPackageStatus = if (MediaConstants.hapEnabled) 1 else 0
        bidParams.quickLauncherPackage = MediaConstants.getPackageName()
        bidParams.quickLauncherVersion = MediaConstants.getPackageVersion()
        // Each response ends in exactly one sourceCallback call, and a null or empty list becomes
        // onFailed(-1, ...).
        ApiRequests.requestBid(bidParams, HttpCallback(
            onFailed = { code, msg ->
                AdLog.logDebug(TAG, "requestAdxBidList_onFailed: $code, $msg")
                sourceCallback.onFailed(code, msg)
            },
            onSuccess = { mediaParamsList: MediaParamsList? ->
                AdLog.logDebug(TAG, "requestAdxBidList_onSuccess: $mediaParamsList")
                if (mediaParamsList != null && mediaParamsList.checkParamsValidity())
                    sourceCallback.onSuccess(mediaParamsList.mediaList)
                else
                    sourceCallback.onFailed(-1, "AD source is empty!")
            }
        ))
    }

    /**
     * statusCallback gets one value per response: the entity, which may itself be null, or null on
     * failure. A null therefore cannot tell a failed request from an empty reply. type is passed
     * straight to ApiRequests.initSdk.
     */
    fun requestSdkInit(type: Int, statusCallback: (sdkInitEntity: SdkInitEntity?) -> Unit) {
        ApiRequests.initSdk(type, HttpCallback(
            onFailed = { code, msg ->
                AdLog.logDebug(TAG, "queryRewardStatus_onFailed: $code, $msg")
                statusCallback(null)
            },
            onSuccess = { sdkInitEntity: SdkInitEntity? ->
                AdLog.logDebug(TAG, "queryRewardStatus_onSuccess: $sdkInitEntity")
                statusCallback(sdkInitEntity)
            }
        ))
    }

    /**
     * Each null field of appInfo is replaced with an empty string, so reportTrack always gets four
     * non-null strings. Only the outcome is logged, and nothing is returned to the caller.
     */
    fun trackOptimize(appInfo: AppInfo) {
        AdLog.logDebug(TAG, "trackOptimize: $appInfo")
        val typeValue = appInfo.typeValue ?: ""
        val quickPackageNameValue = appInfo.quickPackageNameValue ?: ""
        val packageNameValue = appInfo.packageNameValue ?: ""
        val tid = appInfo.tid ?: ""
        ApiRequests.reportTrack(typeValue, quickPackageNameValue, packageNameValue, tid, HttpCallback(
            onFailed = { code, msg ->
                AdLog.logDebug(TAG, "trackOptimize_onFailed: $code, $msg")
            },
            onSuccess = {
                AdLog.logDebug(TAG, "trackOptimize_onSuccess: $it")
            }
        ))
    }

    /**
     * The url is fetched as given, and its result is only logged.
     */
    fun trackEvent(url: String) {
        ApiRequests.fetchUrl(url, HttpCallback(
            onFailed = { code, msg ->
                AdLog.logDebug(TAG, "trackEvent_onFailed: $code, $msg")
            },
            onSuccess = {
                AdLog.logDebug(TAG, "trackEvent_onSuccess: $it")
            }
        ))
    }

    /**
     * isRewarded is true only when a non-null RewardStatus reports success(). A failed request, a
     * null body or an unsuccessful status all give false.
     */
    fun queryRewardStatus(rewardCheckId: String, statusCallback: (isRewarded: Boolean) -> Unit) {
        ApiRequests.queryRewardStatus(rewardCheckId, HttpCallback(
            onFailed = { code, msg ->
                AdLog.logDebug(TAG, "queryRewardStatus_onFailed: $code, $msg")
                statusCallback(false)
            },
            onSuccess = { rewardStatus: RewardStatus? ->
                AdLog.logDebug(TAG, "queryRewardStatus_onSuccess: $rewardStatus")
                statusCallback(rewardStatus?.success() == true)
            }
        ))
    }

    fun reportLogs(logs: List<String>) {
        // Device info is read fresh on each call and sent along with the whole list of log lines
        // in one request.
        val deviceInfo = MediaConstants.getDeviceInfo()
        AdLog.logDebug(TAG, "reportLogs: $deviceInfo \n $logs")
        ApiRequests.sendDeviceLog(deviceInfo, logs, HttpCallback(
            onFailed = { code, msg ->
                AdLog.logDebug(TAG, "reportLogs_onFailed: $code, $msg")
            },
            onSuccess = {
                AdLog.logDebug(TAG, "reportLogs_onSuccess: $it")
            }
        ))
    }

}
