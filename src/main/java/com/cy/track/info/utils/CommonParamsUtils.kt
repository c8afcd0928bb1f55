/*
 * Assembles the shared parameter set for tracking data as a JSONObject, covering app, device, OS,
 * screen, user agent, user and network fields. The object's init probes a Huawei build class once
 * to set harmonyFlag, and buildCommonParams uses that flag to choose where the OS version comes
 * from. Identifier getters fall back from SdkConfig custom ids to values stored in
 * TrackConfigPrefs to generated ids, and they write the result back so it stays stable once
 * stored. Several getters read SdkConfig.application without checking isInitialized, so SdkConfig
 * must be initialized before buildCommonParams or those getters run.
 */
package com.cy.track.info.utils

import android.annotation.SuppressLint
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.webkit.WebSettings

import com.cy.track.info.config.SdkConfig
import com.cy.track.info.diagnostics.DeviceInfo
import com.cy.track.info.diagnostics.Logger
import com.cy.track.info.diagnostics.TrackConfigPrefs
import com.cy.track.info.entity.OsType
import com.cy.track.info.entity.PubProp
import com.cy.track.info.ext.screenHeightPixels
import com.cy.track.info.ext.screenWidthPixels

import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/**
 * 公共参数类
 * 使用sdk 配置类 SdkConfig
 */
object CommonParamsUtils {
    /**
     * 鸿蒙系统标志
     */
    internal var harmonyFlag = -1

    /**
     * 通过 BuildEx 的系统品牌判断是否为鸿蒙系统
     */
    init {
        // The flag starts at 1 and drops to 0 on any failure: a missing class, a throwing method,
        // a non-String result or a brand other than "Harmony". The comparison ignores case, so
        // "HARMONY" still yields 1. Because init runs right after the -1 initializer, harmonyFlag
        // is 0 or 1 unless setHarmonyFlag changes it later.
        var flag = 1
        try {
            val buildExCls = Class.forName("com.huawei.system.BuildEx")
            // getOsBrand is invoked with the class object as receiver, which reflection ignores
            // when the method is static.
            val osBrand = buildExCls.getMethod("getOsBrand").invoke(buildExCls)
            if (osBrand !is String || !"Harmony".equals(osBrand, ignoreCase = true)) {
                flag = 0
            }
        } catch (e: Exception) {
            flag = 0
        }
        harmonyFlag = flag
    }

    /**
     * The value is computed once, on the first getResources call. If SdkConfig is not initialized
     * at that moment, Resources.getSystem() is kept for the rest of the process, even after later
     * initialization, and orientation and screen metrics then come from system resources.
     */
    private val resourcesLazy: Lazy<Resources> = lazy {
        if (SdkConfig.isInitialized()) {
            return@lazy SdkConfig.application.resources
        }
        Resources.getSystem()
    }

    /*****************************************************缓存字段******************************************* */
    private val appNameCache: String = ""
    private val packageNameCache: String = ""
    private val versionNameCache: String = ""
    private val userAgentCache: String = ""
    private val hwidVersionCache: String = ""
    private val appMarketVersionCache: String = ""
    private val apiVersionCache: String = ""
    private val oppoMarketVersionCache: String = ""
    private val platformVersionCache: String = ""
    private val deviceIdCache: String = ""
    private val visitorIdCache: String = ""
    private val userIdCache: String = ""
    private val widthOverride: Int = 0
    private val heightOverride: Int = 0
    private val densityOverride: Int = 0

    /**
     * 设置鸿蒙系统标志
     */
    fun setHarmonyFlag(harmonyFlag: Int) {
        CommonParamsUtils.harmonyFlag = harmonyFlag
    }
    /*****************************************************常用对外方法******************************************* */

    /**
     * 构建公共参数 json 对象
     */
    fun buildCommonParams(): JSONObject {
        // Keys are put in a fixed order inside one try, so an exception in any getter skips every
        // later key. In that case the object comes back partially filled.
        val jsonObject = JSONObject()
        try {
            jsonObject.put(PubProp.APP_NAME.value, getAppName())
            jsonObject.put(PubProp.APP_PKG.value, getPackageName())
            jsonObject.put(PubProp.APP_VER.value, getVersionName())
            jsonObject.put(PubProp.DEVICE_ID.value, getDeviceId())

            jsonObject.put(PubProp.DEVICE_BRAND.value, DeviceInfo.getBrand())
            jsonObject.put(PubProp.DEVICE_MODEL.value, DeviceInfo.getModel())
            jsonObject.put(PubProp.DEVICE_MANUFACTURER.value, DeviceInfo.getManufacturer())
            // On Android this key is always present with an empty value.
            jsonObject.put(PubProp.IOS_DEVICE_IDFV.value, "")

            jsonObject.put(PubProp.OS_TYPE.value, OsType.ANDROID.value)
            // On HarmonyOS (flag 1) the value is the hw_sc.build.platform.version system property,
            // which can be an empty string if the read fails. Any other flag value uses
            // DeviceInfo.getOsVersion().
            jsonObject.put(
                PubProp.OS_VER.value,
                if (harmonyFlag == 1) getPlatformVersion() else DeviceInfo.getOsVersion()
            )
            jsonObject.put(PubProp.COUNTRY.value, DeviceInfo.getCountry())


            // Width and height come from the imported screenWidthPixels and screenHeightPixels
            // extensions, not from getScreenWidth or getScreenHeight below.
            jsonObject.put(PubProp.SCREEN_WIDTH.value, screenWidthPixels)
            jsonObject.put(PubProp.SCREEN_HEIGHT.value, screenHeightPixels)
            jsonObject.put(PubProp.SCREEN_ORIENTATION.value, screenOrientation)
            // This is an empty string before SdkConfig is initialized. After that, it is asked
            // from WebSettings on each call.
            jsonObject.put(PubProp.BROWSER_UA.value, userAgent)

            jsonObject.put(PubProp.USER_ID.value, getUserId())
            // putNetInfo catches its own exceptions, so a network lookup failure never removes
            // keys already put. It calls SdkConfig.application without checking
            // initialization.
            putNetInfo(jsonObject)
        } catch (e: Exception) {
            // The exception is only printed, and callers still receive whatever keys were put
            // before it.
            e.printStackTrace()
        }
        return jsonObject
    }


    /*****************************************************常用帮助类方法******************************************* */

    /**
     * 获取访客ID
     */
    fun getVisitorId(): String {
        if(visitorIdCache.isNotEmpty()){
            return visitorIdCache
        }
        // generateRandomId already returns 32 lowercase hex characters, so the result is
        // "visitor_" followed by 32 hex characters.
        val defaultVisitorId = "visitor_"+generateRandomId().lowercase(Locale.ROOT)
        // Without initialization there is nowhere to persist, so each call returns a different
        // fresh id.
        if(!SdkConfig.isInitialized()){
            return defaultVisitorId
        }
        val visitorIdTemp = TrackConfigPrefs.getString(SdkConfig.application, "visitor_user_id") ?: ""
        if(visitorIdTemp.isEmpty()){
            // The first visitor id is stored under "visitor_user_id", and later calls return that
            // stored value.
            TrackConfigPrefs.putString(SdkConfig.application, "visitor_user_id",defaultVisitorId)
            return defaultVisitorId
        }
        return visitorIdTemp
    }

    /**
     * 获取用户ID
     */
    fun getUserId(): String {
        if(userIdCache.isNotEmpty()){
            return userIdCache
        }
        // Before initialization the custom id is returned as is, which may be empty, and nothing
        // is stored.
        if(!SdkConfig.isInitialized()){
            return SdkConfig.customUserId
        }
        // The precedence is SdkConfig.customUserId, then the stored "user_id", then the visitor
        // id. Whatever is chosen after the first check is persisted under "user_id".
        var userIdTemp = SdkConfig.customUserId
        if(userIdTemp.isNotEmpty()){
            return userIdTemp
        }
        userIdTemp =TrackConfigPrefs.getString(SdkConfig.application, "user_id") ?: ""
        if(userIdTemp.isEmpty()){
          // getVisitorId also persists its id under "visitor_user_id", so on first use both keys
          // end up holding the same value.
          userIdTemp = getVisitorId()
        }
        TrackConfigPrefs.putString(SdkConfig.application,"user_id", userIdTemp)
        return userIdTemp
    }

    /**
     * 写入携带的网络信息
     */
    fun putNetInfo(jsonObject: JSONObject) {
        try {
            // The IPV4 key takes getIpAddress() and the IPV6 key takes getIpAddress(true).
            jsonObject.put(PubProp.IPV4.value, NetworkUtil.getIpAddress())
            jsonObject.put(PubProp.IPV6.value, NetworkUtil.getIpAddress(true))
            jsonObject.put(
                PubProp.NET_TYPE.value,
                NetworkUtil.getNetworkType(SdkConfig.application))
            jsonObject.put(
                PubProp.NET_CARRIER.value,
                NetworkUtil.getOperatorName(SdkConfig.application))
            // The whole object is logged, so every key put so far, including ids, appears in debug
            // output.
            Logger.debug("CommonParamsUtils", "loadDeviceNetInfo:$jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /********************************帮助方法*******************************************************************/

    /**
     * 获取app名称
     */
    fun getAppName(): String {
        if(appNameCache.isNotEmpty()){
            return appNameCache
        }
        // This reads SdkConfig.application without an initialization check.
        return DeviceInfo.getAppLabel(SdkConfig.application)
    }

    /**
     * 获取packagename
     */
    fun getPackageName(): String {
        var packageName = packageNameCache
        if (packageName.isEmpty()) {
            // SdkConfig.application is used unchecked here too, and getVersionName and versionCode
            // rely on this name.
            packageName = SdkConfig.application.getPackageName()
        }
        return packageName
    }
    /**
     * 获取版本名称
     */
    fun getVersionName(): String {
        var versionName = versionNameCache
        if (versionName.isEmpty()) {
            try {
                // Any failure, such as the package lookup throwing, gives "", and a null
                // versionName also becomes "".
                versionName = SdkConfig.application.getPackageManager().getPackageInfo(getPackageName(), 0).versionName ?: ""
            } catch (e: Exception) {
                versionName = ""
                e.printStackTrace()
            }
        }
        return versionName
    }

    /**
     * 获取版本号
     */
    val versionCode: Int
        get() {
            var versionCode = 0
            try {
                // This uses the int versionCode of PackageInfo, and any lookup failure yields 0.
                versionCode = SdkConfig.application.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
            } catch (e: Exception) {
                versionCode = 0
                e.printStackTrace()
            }
            return versionCode
        }

    /**
     * 获取设备id
     */
    fun getDeviceId(): String {
        if(deviceIdCache.isNotEmpty()){
            return deviceIdCache
        }
        if(!SdkConfig.isInitialized()){
            // As with getUserId, the custom id is returned before initialization, even when empty,
            // and nothing is persisted.
            return SdkConfig.customDeviceId
        }
        // The precedence is SdkConfig.customDeviceId, then the stored "device_id", then the
        // Android ID, then a random id. The result is written back each time, so later calls stay
        // stable once something is stored.
        var deviceId = SdkConfig.customDeviceId
        if(deviceId.isNotEmpty()){
            return deviceId
        }
        deviceId =TrackConfigPrefs.getString(SdkConfig.application, "device_id") ?: ""
        if(deviceId.isEmpty()){
            deviceId = DeviceInfo.getAndroidId(SdkConfig.application) ?: ""
            if(deviceId.isEmpty()){
                // The random fallback is 32 lowercase hex characters with no prefix, which sets it
                // apart from visitor ids.
                deviceId = generateRandomId()
            }
        }
        TrackConfigPrefs.putString(SdkConfig.application,"device_id", deviceId)
        return deviceId
    }
    /**
     * 获取系统 API 版本
     */
    @SuppressLint("PrivateApi")
    fun getApiVersion(): String {
        var apiVersion = ""
        if (apiVersionCache.isEmpty()) {
            try {
                // android.os.SystemProperties is a hidden class reached by reflection, which is
                // why the lint PrivateApi warning is suppressed.
                val systemPropertiesCls = Class.forName("android.os.SystemProperties")
                val getMethod = systemPropertiesCls.getDeclaredMethod("get", String::class.java)
                // The static get(String) is invoked with the class as receiver. A value is
                // accepted only when it is a non-empty String, otherwise the method returns "".
                val apiVersionTemp = getMethod.invoke(systemPropertiesCls, "hw_sc.build.os.apiversion")
                if (apiVersionTemp is String) {
                    if (apiVersionTemp.length > 0) {
                        apiVersion = apiVersionTemp
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return apiVersion
    }

    /**
     * 获取华为平台版本
     */
    @SuppressLint("PrivateApi")
    fun getPlatformVersion(): String {
        var hwPlatformVersion = ""
        if (platformVersionCache.isEmpty()) {
            try {
                val systemPropertiesCls = Class.forName("android.os.SystemProperties")
                val getMethod = systemPropertiesCls.getDeclaredMethod("get", String::class.java)
                // The same reflective SystemProperties read as getApiVersion, but for the platform
                // version property, which buildCommonParams uses as the OS version on HarmonyOS.
                val hwPlatformVersionTemp = getMethod.invoke(systemPropertiesCls, "hw_sc.build.platform.version")
                if (hwPlatformVersionTemp is String) {
                    if (hwPlatformVersionTemp.length > 0) {
                        hwPlatformVersion = hwPlatformVersionTemp
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return hwPlatformVersion
    }

    /**
     * 获取华为服务版本
     */
    fun getHwidVersion() : String {
        val version = hwidVersionCache
        if(!version.isEmpty()){
            return  version
        }
        if(!SdkConfig.isInitialized()){
            return  ""
        }
        try{
            // If the package is not installed, getPackageInfo throws NameNotFoundException, which
            // the catch turns into "".
            val packageInfo: PackageInfo? = SdkConfig.application.packageManager.getPackageInfo("com.huawei.hwid",PackageManager.GET_CONFIGURATIONS )
            return packageInfo?.versionCode.toString()
        }catch (e: Exception){
            e.printStackTrace()
            return ""
        }
    }
    /** 获取华为应用市场版本  */
    val appMarketVersion: String
        get() {
            // Before initialization this returns "", and otherwise the installed app market's
            // versionCode as text, or "" when the lookup throws.
            val version = appMarketVersionCache
            if (!version.isEmpty()) {
                return version
            }
            if (!SdkConfig.isInitialized()) {
                return ""
            }
            try {
                val packageManager: PackageManager = SdkConfig.application.getPackageManager()
                val packageInfo: PackageInfo? = packageManager.getPackageInfo("com.huawei.appmarket", PackageManager.GET_CONFIGURATIONS)
                return packageInfo?.versionCode.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
        }

    /** 获取oppo平台的版本  */
    val oppoMarketVersion: String
        get() {
            val version = oppoMarketVersionCache
            if (!version.isEmpty()) {
                return version
            }
            if (!SdkConfig.isInitialized()) {
                return ""
            }
            try {
                val packageManager: PackageManager = SdkConfig.application.getPackageManager()
                // A missing package throws and yields "", and a null PackageInfo also maps to ""
                // through the elvis operator.
                val packageInfo: PackageInfo? = packageManager.getPackageInfo("com.oppo.market", 0)
                return packageInfo?.versionCode?.toString() ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
        }

    /**
     * 获取浏览器ua
     */
    val userAgent: String
        get() {
            // The result is not stored back, so each initialized call queries WebSettings again.
            var userAgent = userAgentCache
            if (userAgent.isNotEmpty()) {
                return userAgent
            }
            if(!SdkConfig.isInitialized()){
               return ""
            }
            userAgent  =  WebSettings.getDefaultUserAgent(SdkConfig.application)
            return userAgent
        }

    /**
     * 获取方向
     */
    val screenOrientation: String
        get() = if (getResources().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "Landscape" else "Portrait"

    /**
     * 是否是鸿蒙flag
     */
    fun getHarmonyFlag(): Int {
        // This returns 1 for HarmonyOS and 0 otherwise, or whatever value was last passed to
        // setHarmonyFlag.
        return harmonyFlag
    }

    /**
     * 获取 Resources
     */
    fun getResources(): Resources {
        // The local delegated property reads resourcesLazy.value, so the first call decides which
        // Resources object is used from then on.
        val resources: Resources by resourcesLazy
        return resources
    }

    /**
     * 生成随机数
     */
    fun generateRandomId(): String {
        // A random UUID string has 36 characters. Removing its 4 hyphens leaves 32 hex characters,
        // which are lowercased with the ROOT locale to avoid locale-specific case rules.
        return UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)
    }

    /**
     * 获取屏幕宽度
     */
    fun getScreenWidth(): Int {
        // A non-zero override wins, and zero means the width is read from the display metrics of
        // getResources().
        return if (widthOverride == 0) getResources().getDisplayMetrics().widthPixels
        else widthOverride
    }

    /**
     * 获取屏幕高度
     */
    fun getScreenHeight(): Int {
        return if (heightOverride == 0) getResources().getDisplayMetrics().heightPixels
        else heightOverride
    }

    /**
     * 获取屏幕密度
     */
    fun getScreenDensity(): Int {
        // densityDpi is a dots-per-inch bucket value, for example 480, not a scale factor.
        return if (densityOverride == 0) getResources().getDisplayMetrics().densityDpi
        else densityOverride
    }
}
