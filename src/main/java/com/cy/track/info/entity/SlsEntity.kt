/*
 * Holds the endpoint, region, credentials and project/store names for a log service. Gson maps the
 * fields from the snake_case JSON names given in each SerializedName annotation.
 */
package com.cy.track.info.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor. Gson can then build
 * the object, and any field absent from the JSON stays an empty string.
 */
data class SlsEntity(


    @SerializedName("endpoint")
    val endpoint: String = "",
    @SerializedName("region")
    val region: String = "",
    @SerializedName("access_key_id")
    val accessKey: String = "",
    @SerializedName("access_key_secret")
    val accessSecret: String = "",
    @SerializedName("security_token")
    val securityToken: String = "",
    @SerializedName("sls_project")
    val project: String = "",
    @SerializedName("sls_store")
    val store: String = ""

) : Serializable {
    override fun toString(): String {
        return "SlsEntity(endpoint='$endpoint', region='$region', accessKey='$accessKey', accessSecret='$accessSecret', securityToken='$securityToken', project='$project', store='$store')"
    }
}
