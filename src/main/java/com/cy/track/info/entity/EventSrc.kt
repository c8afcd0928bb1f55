/*
 * Lists where an event originates. Each value equals its constant's name.
 */
package com.cy.track.info.entity

enum class EventSrc(val desc:String, val value:String) {

    CLIENT("客户端","CLIENT"),

    SERVER("服务端","SERVER"),

    SYSTEM("系统内置","SYSTEM")
}
