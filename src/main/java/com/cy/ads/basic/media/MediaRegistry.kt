/*
 * Keeps two process-wide lookup tables: one maps a string key to a media callback, and one maps an
 * ad id to its bid parameters. Each table has its own put, get and remove methods. Entries stay
 * until they are removed explicitly.
 */
package com.cy.ads.basic.media

import com.cy.ads.basic.callback.MediaCallback
import com.cy.ads.basic.network.model.MediaParams

object MediaRegistry {

    /**
     * ad module callback map.
     */
    private val callbacks = HashMap<String, MediaCallback?>()

    /**
     * ad params map.
     */
    private val adParams = HashMap<String, MediaParams?>()

    /**
     * get ad callback.
     */
    fun getCallback(adsCallbackKey: String?): MediaCallback? {
        // A null or empty key returns null without a lookup.
        if (adsCallbackKey.isNullOrEmpty()) {
            return null
        }
        return callbacks[adsCallbackKey]
    }

    /**
     * put ad callback.
     */
    fun putCallback(adsCallbackKey: String, mediaCallback: MediaCallback?) {
        // A null callback can be stored, and a later get then returns null, the same as for an
        // absent key.
        callbacks[adsCallbackKey] = mediaCallback
    }

    /**
     * put ad params.
     */
    fun putAdParams(adId: String, bidModel: MediaParams?) {
        adParams[adId] = bidModel
    }

    /**
     * get ad params.
     */
    fun getAdParams(adId: String?): MediaParams? {
        // A null or empty id returns null without a lookup.
        if (adId.isNullOrEmpty()) {
            return null
        }
        return adParams[adId]
    }

    /**
     * remove ad callback.
     */
    fun removeCallback(adsCallbackKey: String) {
        callbacks.remove(adsCallbackKey)
    }

    /**
     * remove adParams.
     */
    fun removeAdParams(adId: String) {
        adParams.remove(adId)
    }
}
