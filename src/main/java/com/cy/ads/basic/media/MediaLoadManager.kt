/*
 * Serves ad bids for each placement from an in-memory cache keyed by placement id and ads type,
 * and refills it from the network when it runs dry. loadAdSource first takes one cached bid and
 * delivers it at once. If that leaves the list empty or absent, it requests new bids. The response
 * is sorted by descending bidPrice. Its first entry goes to the caller and the rest is cached, or
 * the whole list is cached when a cached bid was already delivered.
 */
package com.cy.ads.basic.media

import com.cy.ads.basic.callback.SourceCallback
import com.cy.ads.basic.thread.toJson
import com.cy.ads.basic.logs.LogEvent
import com.cy.ads.basic.manager.MediaNetworkManager
import com.cy.ads.basic.network.model.MediaParams
import com.cy.ads.basic.util.AdLog

object MediaLoadManager {

    /**
     * Holds the sorted bid lists still waiting to be served, for example under the key
     * "12-banner".
     */
    private const val TAG = "MediaLoadManager"
    /**
     * ads cache data.
     */
    private val bidCache = HashMap<String, ArrayList<MediaParams>>()

    /**
     * load ad.
     */
    fun loadAdSource(impId: Int, adsType: String, limit: Int = 1, sourceCallback: SourceCallback? = null) {
        val key = buildCacheKey(impId, adsType)
        val bidModels = bidCache[key]
        AdLog.logDebug(TAG, "loadAdSource:$key, ${bidModels?.size}")
        // Takes the first surviving cached bid out of the list, so the bid is handed out once and
        // not served again.
        val cachedBid = pollValidBidSource(key, bidModels)
        if (cachedBid != null) {
            sourceCallback?.onSuccess(listOf(cachedBid))
        }
        // Reads the map again after polling: with one cached bid, it is served and the list
        // becomes empty, so a refill is requested; with three, two remain and no request is made.
        if (bidCache[key].isNullOrEmpty()) {
            MediaNetworkManager.requestAdxBidList(impId, limit, object : SourceCallback {
                override fun onFailed(errorCode: Int, errorMsg: String) {
                    // Reports failure only when the cache delivered nothing, so the caller never
                    // gets both a success and a failure from this call.
                    if (cachedBid == null) sourceCallback?.onFailed(errorCode, errorMsg)
                    LogEvent.logEvent(
                        LogEvent.EVENT.REQUEST_AD,
                        LogEvent.STATUS.FAILURE,
                        mapOf("impId" to impId.toString(), "tag" to TAG, "code" to errorCode.toString(), "msg" to errorMsg)
                    )
                }

                override fun onSuccess(bidList: List<MediaParams>) {
                    val sortList = ArrayList<MediaParams>().apply {
                        addAll(bidList)
                    }
                    // Sorts by bidPrice from high to low: prices 2, 5, 3 become 5, 3, 2.
                    if (sortList.size > 1) {
                        // highest bid first
                        sortList.sortWith { o1, o2 -> compareValues(o2.bidPrice, o1.bidPrice) }
                    }
                    // When nothing was served from the cache, the highest bid is removed and
                    // delivered, and the remainder is cached. Otherwise the whole sorted list is
                    // kept for later calls.
                    if (cachedBid == null) {
                        val firstBidAdParams = getCachedBidAdSource(key, sortList)
                        sourceCallback?.onSuccess(listOf(firstBidAdParams))
                        LogEvent.logEvent(
                            LogEvent.EVENT.REQUEST_AD,
                            params = mapOf("impId" to impId.toString(), "tag" to TAG, "adInfo" to firstBidAdParams.toJson())
                        )
                    } else {
                        cacheBidAdSource(key, sortList)
                    }
                }
            })
        }
    }

    /**
     * peek at the first cached source of the slot.
     */
    fun checkCachedSource(impId: Int, adsType: String) {
        val key = buildCacheKey(impId, adsType)
        bidCache[key]?.firstOrNull()
    }

    /**
     * cache ad source.
     */
    private fun cacheBidAdSource(cacheKey: String, bidModels: ArrayList<MediaParams>) {
        bidCache[cacheKey] = bidModels
        AdLog.logDebug(TAG, "cacheBidAdSource:$cacheKey,cacheSize:${bidModels.size}")
    }

    private fun isInvalid(bidModel: MediaParams): Boolean {
        return false
    }

    /**
     * Removes the head of the list and stores the same list object back under the key, so the map
     * holds only what is left.
     */
    private fun getCachedBidAdSource(cacheKey: String, cachedBids: ArrayList<MediaParams>): MediaParams {
        val first = cachedBids.removeFirst()
        cachedBids.firstOrNull()
        cacheBidAdSource(cacheKey, cachedBids)
        AdLog.logDebug(TAG, "cacheGetBidAdSource:$cacheKey,cacheSize:${cachedBids.size}")
        return first
    }

    /**
     * Joins the placement id and the ads type with a dash, so one id used with two ad types keeps
     * two separate caches.
     */
    private fun buildCacheKey(impId: Int, adsType: String): String {
        return "$impId-$adsType"
    }

    private fun pollValidBidSource(cacheKey: String, cachedBids: ArrayList<MediaParams>?): MediaParams? {
        if (cachedBids.isNullOrEmpty()) {
            return null
        }
        // Drops entries that isInvalid flags, in place, before the head is taken.
        val iterator = cachedBids.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            if (isInvalid(element)) {
                iterator.remove()
            }
        }
        val result = if (cachedBids.isNotEmpty()) {
            getCachedBidAdSource(cacheKey, cachedBids)
        } else {
            null
        }
        AdLog.logDebug(TAG, "checkCacheInvalid:${cachedBids.size}")
        return result
    }
}
