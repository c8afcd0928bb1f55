package com.cy.track.info.diagnostics

import com.cy.track.info.config.SdkConfig
import com.cy.track.info.utils.NetworkUtil

/**
 * Tells whether the device has no usable network. Before SdkConfig is initialized there is no
 * context to ask, so the network counts as available.
 */
internal object NetworkMonitor {

    fun isNetworkUnavailable(): Boolean {
        return SdkConfig.isInitialized() && !NetworkUtil.isNetworkAvailable(SdkConfig.application)
    }
}
