/*
 * Page visibility states. Their values are the lowercase strings resume and pause, not the
 * constant names.
 */
package com.cy.track.info.entity

enum class PageType(val desc:String, val value:String) {

    RESUME("页面展示","resume"),

    PAUSE("页面隐藏","pause")
}
