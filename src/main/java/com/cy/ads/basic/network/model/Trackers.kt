/*
 * Holds the strings to report for each ad event, grouped into one list per JSON key such as
 * "impression", "click", the video progress points, download, install, reward and quick-app
 * events. Gson fills the fields through the @SerializedName keys, so a Kotlin property name may
 * differ from its wire key, as videoComplete does from "video_done". The object is Serializable as
 * a whole because every field is an ArrayList of String.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can call. With it, a key absent from the JSON leaves that list empty. An explicit JSON null
 * is still written into the field, though, so callers should not assume a non-null list in that
 * case.
 */
data class Trackers(

    @SerializedName("impression")
    val show: ArrayList<String> = ArrayList(),

    @SerializedName("click")
    val click: ArrayList<String> = ArrayList(),

    @SerializedName("video_3s")
    val videoSecond3: ArrayList<String> = ArrayList(),

    @SerializedName("video_percent_25")
    val videoPercent25: ArrayList<String> = ArrayList(),

    @SerializedName("video_percent_50")
    val videoPercent50: ArrayList<String> = ArrayList(),

    @SerializedName("video_percent_75")
    val videoPercent75: ArrayList<String> = ArrayList(),

    @SerializedName("video_percent_95")
    val videoPercent95: ArrayList<String> = ArrayList(),

    @SerializedName("video_play")
    val videoPlay: ArrayList<String> = ArrayList(),

    @SerializedName("video_done")
    val videoComplete: ArrayList<String> = ArrayList(),

    @SerializedName("video_error")
    val videoError: ArrayList<String> = ArrayList(),

    @SerializedName("video_skip")
    val videoSkip: ArrayList<String> = ArrayList(),

    //试用开始
    @SerializedName("trial_start")
    val trialStart: ArrayList<String> = ArrayList(),

    //试用结束
    @SerializedName("trial_finish")
    val trialFinish: ArrayList<String> = ArrayList(),

    //下载开始
    @SerializedName("download_start")
    val downloadStart: ArrayList<String> = ArrayList(),

    //下载完成
    @SerializedName("download_finish")
    val downloadFinish: ArrayList<String> = ArrayList(),

    //app打开
    @SerializedName("app_open")
    val appOpen: ArrayList<String> = ArrayList(),

    //app安装
    @SerializedName("app_install")
    val appInstall: ArrayList<String> = ArrayList(),

    //竞价结果
    @SerializedName("bid_result")
    val bidResult: ArrayList<String> = ArrayList(),

    //激励触发
    @SerializedName("reward")
    val reward: ArrayList<String> = ArrayList(),

    //转化上报
    @SerializedName("convert")
    val convert: ArrayList<String> = ArrayList(),

    //SDK展示上报
    @SerializedName("sdk_show")
    val sdkShow: ArrayList<String> = ArrayList(),

    //sdk内部点击上报
    @SerializedName("sdk_click")
    val sdkClick: ArrayList<String> = ArrayList(),

    //sdk后台上报
    @SerializedName("sdk_background")
    val sdkBackground: ArrayList<String> = ArrayList(),

    //快应用准备就绪上报
    @SerializedName("qapp_ready")
    val quickReady: ArrayList<String> = ArrayList(),

    //快应用页面展示上报
    @SerializedName("qapp_page_show")
    val quickShow: ArrayList<String> = ArrayList()
) : Serializable
