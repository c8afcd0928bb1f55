/*
 * Holds the SDK's process-wide state in one singleton: the Application, the bid request parameters
 * built from device and app data, a cached device-info JSON string, and settings taken from the
 * init response. initSdk starts work on a background thread. There it may send the init request
 * and then upload any stored crash log. The requestSdkInit callback sets hapEnabled, the scan and
 * retry timings, and the package name and version resolved from hapUrl. initBidParams builds
 * bidParams once, and every call refreshes deviceInfo. collectDeviceInfo reads application, so
 * application has to be assigned before that method runs.
 */
package com.cy.ads.basic.constants

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.cy.ads.basic.callback.QuickAdsSDK
import com.cy.ads.basic.manager.MediaNetworkManager
import com.cy.ads.basic.network.model.BidParams
import com.cy.ads.basic.network.model.InitialParams
import com.cy.ads.basic.thread.SdkUtils
import com.cy.ads.basic.thread.ThreadUtils
import com.cy.ads.basic.util.AdLog
import com.cy.ads.basic.util.CrashHandler
import com.cy.ads.basic.util.ScreenUtils
import com.cy.ads.basic.util.SystemInfo
import com.cy.ads.basic.utils.NetworkUtil
import java.util.HashMap
import java.util.Locale

/**
 * 功能描述：初始化Sdk 需要的事件  比如采集设备信息、应用包名版本号、投放黑名单
 **/

object MediaConstants {
    /**
     * Must be assigned before collectDeviceInfo runs. Reading it unassigned throws, the outer
     * catch in collectDeviceInfo absorbs that, and the method returns "".
     */
    lateinit var application: Application

    /**
     * 投放黑名单检测结果
     */
    var hapEnabled = false

    /**
     * 快速重试次数
     */
    var quickRetryCount = 0L

    var quickInitEnabled = false

    /**
     * apk缓存扫描时间
     */
    var apkScanTime = 600L

    /**
     * 快速初始化时间
     */
    var quickInitTime = 5L

    /**
     * 快速重试时间
     */
    var quickRetryTime = 3 * 1000L


    /**
     * hapUrl 解析到的包名
     */
    private var packageName = ""

    /**
     * hapUrl 解析到的包名版本
     */
    private var packageVersion = ""

    /**
     * 竞价请求参数
     */
    var bidParams: BidParams? = null
    /**
     * Cached JSON from collectDeviceInfo, stored by initBidParams and read back by getDeviceInfo.
     */
    private var deviceInfo: String? = null

    /**
     * 采集crash信息并上报
     */
    fun uploadCrashLog() {
        // An empty crash string sends nothing. A non-empty one is reported as a one-element list.
        CrashHandler.getInstance().getCrashString().let {
            if (it.isNotEmpty()) {
                MediaNetworkManager.reportLogs(listOf(it))
            }
        }
    }

    /**
     * 初始化 bidparams
     */
    @SuppressLint("HardwareIds")
    fun initBidParams(context: Context) {
        try {
            // bidParams is built only on the first successful call. Later calls keep it as it is
            // and only refresh deviceInfo below.
            if (bidParams == null) {
                //屏幕尺寸 宽=first,高=second
                val screenSize = ScreenUtils.getScreenSize(context)
                // ANDROID_ID can be null. The same value is passed both as androidId and as
                // deviceId.
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // A non-numeric appId gives mediaId 0, as in the fallback below.
                val mediaId = QuickAdsSDK.initialParams.appId.toIntOrNull() ?: 0
                val userId = QuickAdsSDK.initialParams.userId
                val userAgent = SystemInfo.getHttpAgent()
                val ip = NetworkUtil.getIpAddress()
                // A second lookup, called with true, whose result is stored as ipv6.
                val ipv6 = NetworkUtil.getIpAddress(true)
                val brand = SystemInfo.getBrand()
                val model = SystemInfo.getModel()
                val os = "Android"
                val osv = SystemInfo.getOsRelease()
                val hwv = SystemInfo.getHardware()
                val width = screenSize.first
                val height = screenSize.second
                // toInt truncates toward zero, so an xdpi of 403.7 becomes 403.
                val ppi = ScreenUtils.getXdpi(context).toInt()
                val density = ScreenUtils.getDensity(context)
                //国家代码
                val countryCode = Locale.getDefault().country
                //运营商名称--载体
                val carrier = NetworkUtil.getOperatorName(context)
                //网络类型
                val connectType = NetworkUtil.getNetworkType(context).name
                //首次安装时间
                val installTime = ""
                //最后更新时间
                val lastUpdateTime = ""
                //当前版本升级时间
                val upgradeTime = ""
                //版本名称
                val version = SystemInfo.getCurrentVersionName(context)
                // 映射包名
                val bundles = context.packageName
                //纬度
                val lat = 0.0
                //经度
                val lon = 0.0
                val deviceId = androidId

                //sdk 版本
                val sdk = "1.0.6"
                val oaid = QuickAdsSDK.initialParams.oaid
                val imei = QuickAdsSDK.initialParams.imei
                // The sdk string matches SDK_VERSION_NAME in collectDeviceInfo, so change both
                // together. installTime, lastUpdateTime and upgradeTime are sent as empty strings,
                // and lat and lon as 0.0.
                bidParams = BidParams(
                    requestAssetsType = -1,
                    mediaId = mediaId,
                    userId = userId,
                    adSizeType = 1,
                    androidId = androidId,
                    userAgent = userAgent,
                    ip = ip,
                    ipv6 = ipv6,
                    brand = brand,
                    model = model,
                    os = os,
                    osv = osv,
                    hwv = hwv,
                    width = width,
                    height = height,
                    ppi = ppi,
                    density = density,
                    countryCode = countryCode,
                    carrier = carrier,
                    connectType = connectType,
                    installTime = installTime,
                    lastUpdateTime = lastUpdateTime,
                    upgradeTime = upgradeTime,
                    version = version,
                    bundles = bundles,
                    lat = lat,
                    lon = lon,
                    deviceId = deviceId,
                    sdk = sdk,
                    oaid = oaid,
                    imei = imei,
                )
            }
            // Runs on first and repeat calls alike and replaces the cached JSON. collectDeviceInfo
            // catches its own exceptions, so a failure there caches "" instead of reaching the
            // fallback.
            deviceInfo = collectDeviceInfo()
        } catch (e: Exception) {
            // Reached when any collection step throws before bidParams is assigned. The result is
            // a minimal BidParams that holds only the ids and fixed types.
            e.printStackTrace()
            // This keeps a full bidParams if one already exists. A non-numeric appId gives
            // mediaId 0 here instead of throwing again.
            if (bidParams == null) {
                //采集失败时只填入基础参数
                bidParams = BidParams(
                    requestAssetsType = -1,
                    mediaId = QuickAdsSDK.initialParams.appId.toIntOrNull() ?: 0,
                    userId = QuickAdsSDK.initialParams.userId,
                    adSizeType = 1
                )
            }
        }
    }

    /**
     * 异步执行：按需请求 sdk 初始化配置，并上报 crash 日志
     */
    fun initSdk(initialParams: InitialParams, context: Application) {
        // The caller's thread is not blocked. The init request is sent only when aList is true,
        // while the crash log upload is attempted every time.
        ThreadUtils.executeAsync {
            if (initialParams.aList) requestSdkInit(initialParams, context)
            uploadCrashLog()
        }
    }

    fun setPackageName(packageName: String) {
        MediaConstants.packageName = packageName
    }

    /**
     * Returns the cached string when present. Otherwise it collects a fresh one without storing
     * it, so each call repeats the reflection scan until initBidParams has run.
     */
    fun getDeviceInfo(): String {
        if (deviceInfo == null) {
            return collectDeviceInfo()
        }
        return deviceInfo!!
    }


    /**
     * 初始化 skd 请求列表、包名和版本等操作
     */
    fun requestSdkInit(initialParams: InitialParams, context: Application) {
        // An appId that is not numeric sends 0. A null entity leaves every field at its current
        // value.
        MediaNetworkManager.requestSdkInit(initialParams.appId.toIntOrNull() ?: 0) { entity ->
            if (entity != null) {
                try {
                    // hapEnabled stores the result of checking entity.blackList. The lambda passed
                    // in only logs that list, joined by newlines.
                    hapEnabled =
                        SystemInfo.isAnyLauncherPackageInstalled(context, entity.blackList,
                            { _ ->
                                AdLog.printAndBroadcast(
                                    "QuickAdsSDK",
                                    StringBuilder("appBlacklist:\n").append(entity.blackList.joinToString("\n"))
                                        .toString()
                                )
                            })
                    // Every timing value is updated only when option is non-null. apkScanTime
                    // comes from option, but the other three come from entity itself. The
                    // fallbacks 600, 5, 0 and 3000 equal the field defaults, so a missing value
                    // restores the default.
                    entity.option?.let {
                        //扫描apk缓存时间间隔
                        this.apkScanTime = it.apkScanTime ?: 600
                        //延迟init 操作 没有就默认5秒
                        this.quickInitTime = entity.quickInitTime ?: 5
                        //延迟重试 多少次 相隔 3秒请求
                        this.quickRetryCount = entity.quickRetryCount ?: 0
                        this.quickRetryTime = entity.quickRetryTime ?: 3000
                        // Only the first activity that matches hapUrl is resolved. For example, a
                        // resolved versionCode of 120 stores packageVersion "120", while a null
                        // PackageInfo stores "".
                        entity.hapUrl?.let { hapUrl ->
                            val findActivityInfo =
                                SystemInfo.queryUrlActivities(context, hapUrl)
                            if (!findActivityInfo.isNullOrEmpty()) {
                                val packInfo =
                                    SystemInfo.resolvePackageInfo(context, findActivityInfo[0])
                                packageName = packInfo.first
                                packageVersion =
                                    if (packInfo.second == null) "" else packInfo.second!!.versionCode.toString()
                                AdLog.printAndBroadcast(
                                    "QuickAdsSDK",
                                    "quickLauncher:\nhapUrl:${hapUrl}, package:${getPackageName()}, version:${getPackageVersion()}"
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions in the callback are swallowed. Fields assigned before the throw
                    // keep their new values, so hapEnabled may be updated even when the timings
                    // are not.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Like setPackageName, this overwrites whatever the hapUrl lookup resolved, and a later init
     * response can overwrite it again.
     */
    fun setPackageVersion(packageVersion: String) {
        MediaConstants.packageVersion = packageVersion
    }

    fun getPackageName(): String {
        return packageName
    }

    fun getPackageVersion(): String {
        return packageVersion
    }

    /**
     * 采集设备信息
     */
    fun collectDeviceInfo(): String {
        // Stays "" when any outer step throws, so callers receive an empty string rather than an
        // exception.
        var info = ""
        try {
            val infos = HashMap<String, String>()
            val packageManager = application.packageManager
            var packageInfo: PackageInfo? = null
            try {
                // If the package is not found, packageInfo stays null and both app version entries
                // become "".
                packageInfo = packageManager.getPackageInfo(application.packageName, PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // 当前应用版本名称
            infos["APP_VERSION_NAME"] = if (packageInfo != null) packageInfo.versionName ?: "" else ""

            // 当前应用版本号
            infos["APP_VERSION_CODE"] = if (packageInfo != null) packageInfo.versionCode.toString() else ""

            // 当前SDK版本号
            infos["SDK_VERSION_NAME"] = "1.0.6"

            // 当前型号
            infos["MODEL"] = Build.MODEL
            // 当前版本
            infos["SDK_INT"] = Build.VERSION.SDK_INT.toString()
            // 当前产品
            infos["PRODUCT"] = Build.PRODUCT

            // 采集 Build 的所有字段，数组以逗号拼接
            try {
                // Reads every declared field of Build by reflection, passing null as the receiver
                // for static fields. An exception stops the loop, but entries already added stay
                // in the map. Names such as MODEL and PRODUCT overwrite the earlier keys with the
                // same values.
                val fields = Build::class.java.declaredFields
                for (field in fields) {
                    field.isAccessible = true
                    val name = field.name
                    var value = field[null]
                    // Arrays are joined with commas and no spaces, so ["arm64-v8a","armeabi-v7a"]
                    // becomes "arm64-v8a,armeabi-v7a". A null field value becomes the text "null"
                    // through toString.
                    if (value != null && value is Array<*>) {
                        val joined = StringBuffer()
                        for (i in value.indices) {
                            joined.append(value[i])
                            if (i < value.size - 1) {
                                joined.append(",")
                            }
                        }
                        value = joined.toString()
                    }
                    infos[name] = value.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The whole map, including the Build fields, is serialized into one JSON string.
            info = SdkUtils.toJson(infos)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return info
    }
}
