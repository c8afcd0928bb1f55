/*
 * Receives either the list of bid MediaParams or an error code and message.
 */
package com.cy.ads.basic.callback

import com.cy.ads.basic.network.model.MediaParams

interface SourceCallback {
    fun onSuccess(bidList: List<MediaParams>)
    fun onFailed(code: Int, msg: String)
}
