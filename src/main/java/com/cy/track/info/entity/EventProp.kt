/*
 * Enumerates the keys used in a tracked event record. Each entry pairs a Chinese label in desc
 * with the lowercase snake_case key in value.
 */
package com.cy.track.info.entity

enum class EventProp(val desc:String, val value:String) {
    SDK_APP("埋点App版本","sdk_app"),
    SDK_VER("SDK版本","sdk_ver"),
    SDK_TYPE("埋点SDK类型","sdk_type"),
    SDK_MODE("埋点SDK生产测试模式","sdk_mode"),
    UNI_ID("埋点唯一标识","uni_id"),
    EVT_ID("事件唯一标识","evt_id"),
    EVT_TS("事件时间戳(毫秒)","evt_ts"),
    EVT_DUR("事件停留时长(毫秒)","evt_dur"),
    EVT_PROP("事件属性","evt_prop"),
    EVT_SRC("事件来源(客户端/服务端/系统内置)","evt_src"),
    PUB_PROP("用户静态全局属性","pub_prop"),
    DYN_PROP("用户动态全局属性","dyn_prop")

}
