/*
 * Holds one ad entry mapped from snake_case JSON keys through Gson's SerializedName annotations:
 * bid, advertiser and ad identifiers, creative, tracker, link and video details, slot placement
 * and price, and reward-check settings. The class is Serializable so a parsed instance can go
 * through Java serialization.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use; keys missing from the JSON then keep these defaults, e.g. rewardCheckTime stays 60 and
 * nested objects stay null.
 */
data class MediaParams(

    @SerializedName("bid_id")
    val bidId    : String             = "",
    @SerializedName("bid_price")
    val bidPrice : Float             = 0f,

    @SerializedName("adv_id")
    val advId    : String             = "",
    @SerializedName("adn_id")
    val adnId    : String             = "",
    @SerializedName("ad_id")
    val adId     : String             = "",
    @SerializedName("ad_style")
    val adStyle  : String             = "",

    @SerializedName("creative_id")
    val creativeId     : String             = "",
    @SerializedName("creative_detail")
    val creativeDetail : CreativeDetail? = null,

    @SerializedName("trackers")
    val trackers       : Trackers?       = null,
    @SerializedName("link")
    val link           : Link?           = null,
    @SerializedName("video_option")
    val videoOption    : VideoOption?    = null,

    @SerializedName("slot_id")
    val slotId        : String         = "",
    @SerializedName("slot_type")
    val slotType      : String         = "",
    @SerializedName("slot_price")
    val slotPrice     : Int            = 0,
    @SerializedName("slot_platform")
    val slotPlatform  : String         = "",

    @SerializedName("reward_check_uniq")
    val rewardCheckId   : String = "",
    @SerializedName("reward_check_time")
    val rewardCheckTime : Int    = 60

): Serializable
