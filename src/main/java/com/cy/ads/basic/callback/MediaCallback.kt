/*
 * Holder pairing an optional load callback with an optional show callback; both start null until
 * assigned.
 */
package com.cy.ads.basic.callback

class MediaCallback {
    /**
     * 广告加载相关回调接口
     */
    var adsLoadCallback: AdsLoadCallback? = null

    /**
     * 广告展示相关回调接口
     */
    var adsShowCallback: AdsShowCallback? = null
}
