/*
 * Gson writes each property under its SerializedName key, so a Kotlin property can be renamed
 * freely, but changing a key string changes the request body. The constructor values are fixed
 * once the object is built; the var properties in the body are set on the same object later.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Body of the bid request: the device and app snapshot taken at init, plus the slot fields that
 * each request sets before it is sent.
 */
data class BidParams(
    @SerializedName("request_assets_type") val requestAssetsType: Int,
    @SerializedName("media_id") val mediaId: Int,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("ad_size_type") val adSizeType: Int = 1,
    @SerializedName("android_id") val androidId: String? = null,
    @SerializedName("user_agent") val userAgent: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("ipv6") val ipv6: String? = null,
    @SerializedName("brand") val brand: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("os") val os: String? = null,
    @SerializedName("osv") val osv: String? = null,
    @SerializedName("hwv") val hwv: String? = null,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("ppi") val ppi: Int = 0,
    @SerializedName("density") val density: Float = 0f,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("carrier") val carrier: String? = null,
    @SerializedName("connect_type") val connectType: String? = null,
    @SerializedName("install_time") val installTime: String? = null,
    @SerializedName("last_update_time") val lastUpdateTime: String? = null,
    @SerializedName("upgrade_time") val upgradeTime: String? = null,
    @SerializedName("version") val version: String? = null,
    @SerializedName("bundles") val bundles: String? = null,
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("sdk") val sdk: String? = null,
    @SerializedName("oaid") val oaid: String? = null,
    @SerializedName("imei") val imei: String? = null,
) : Serializable {
    // Body properties stay out of the generated equals, hashCode, toString and copy, so copy() of
    // a filled-in request returns impId 0 and limit 1 again.
    @SerializedName("imp_id")
    var impId: Int = 0
    @SerializedName("limit")
    var limit: Int = 1
    @SerializedName("black_package_status")
    var blackPackageStatus: Int = 0
    // Both launcher strings are non-null and default to empty, so Gson, which skips null fields by
    // default, still writes both keys.
    @SerializedName("quick_launcher_package")
    var quickLauncherPackage: String = ""
    @SerializedName("quick_launcher_version")
    var quickLauncherVersion: String = ""
}
