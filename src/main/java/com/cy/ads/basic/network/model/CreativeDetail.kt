/*
 * Carries one ad creative's titles, image, cover and video strings and its action label, mapped by
 * Gson and Serializable for passing whole.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter has a default, so omitted values become empty lists or a fixed label.
 */
data class CreativeDetail(
    val titles: ArrayList<String> = arrayListOf(),
    @SerializedName("images") val images: ArrayList<String> = arrayListOf(),
    @SerializedName("covers") val covers: ArrayList<String> = arrayListOf(),
    @SerializedName("videos") val videos: ArrayList<String> = arrayListOf(),
    @SerializedName("action_text") val actionText: String = "立即查看"
) : Serializable
