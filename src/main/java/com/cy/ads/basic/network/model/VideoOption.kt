/*
 * Carries video playback options that Gson maps from snake_case JSON keys to integer flags, and is
 * Serializable so instances can be passed as serialized objects.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VideoOption(
    @SerializedName("mute")
    val mute: Int = 0,
    @SerializedName("direction")
    val direction: Int = 0,
    @SerializedName("auto_play")
    val autoPlay: Int = 1,
    @SerializedName("next")
    val next: Int = 0,
    @SerializedName("skip")
    val skip: Int = 1,
    @SerializedName("skip_time")
    val skipTime: Int = 1
) : Serializable{

}
