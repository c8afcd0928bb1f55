/*
 * Carries the apk_scan_timeout setting, which is nullable and has no default.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName

data class OptimizeOption(
    @SerializedName("apk_scan_timeout")
    val apkScanTime     : Long?
)
