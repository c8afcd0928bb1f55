/*
 * Test or production mode of the SDK. Each value equals its constant's name.
 */
package com.cy.track.info.entity

enum class SdkMode(val desc:String,val value:String) {
    TEST("测试","TEST"),
    PROD("生产","PROD")
}
