/*
 * Carries the SDK init settings that Gson reads from JSON, mapping each snake_case key to a
 * property; Serializable lets an instance pass through Java serialization.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property except blackList is nullable, so callers must handle absent timeout, retry,
 * option and link values.
 */
data class SdkInitEntity(
    @SerializedName("black_packages")
    val blackList: List<String>,
    @SerializedName("optimize_option")
    val option: OptimizeOption?,
    @SerializedName("invoke_timeout")
    val quickInitTime: Long?,
    @SerializedName("invoke_retry_count")
    val quickRetryCount: Long?,
    @SerializedName("invoke_retry_interval")
    val quickRetryTime: Long?,
    @SerializedName("hap_link")
    val hapUrl: String?
): Serializable
