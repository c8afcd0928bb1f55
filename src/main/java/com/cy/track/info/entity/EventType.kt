/*
 * Names the kinds of tracked events. For every entry, value repeats the constant's own name.
 */
package com.cy.track.info.entity

enum class EventType(val desc:String, val value:String) {

    INSTALL("App安装","INSTALL"),

    LOGIN("用户登录","LOGIN"),

    LOGOUT("用户退出登录","LOGOUT"),

    VIEW("页面事件","VIEW"),

    CLICK("点击事件","CLICK"),

    DURATION("耗时事件","DURATION")
}
