/*
 * Holds the ad entries parsed from the JSON "list" array.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaParamsList(

    @SerializedName("list")
    val mediaList: ArrayList<MediaParams> = arrayListOf()

) : Serializable {

    /**
     * Returns false when the list is empty, including when the key was absent.
     */
    fun checkParamsValidity() = mediaList.isNotEmpty()

}
