/*
 * Collects analytics events from an app, enriches each with SDK metadata, dynamic props and public
 * props, and hands them to a LoggerService for caching. init must run first: it sets context,
 * starts LogManager, installs the crash handler and restores dynamic props from preferences.
 * prepare then fills SdkConfig and registers activity callbacks before public props are built and
 * the logger service starts. Each track method builds an event JSON with a random id and an event
 * type and passes it to reportEvent, which puts the shared dynamicProps and publicProps objects
 * into it. Dynamic props are written back to preferences by their mutators, while public props and
 * timers live only in memory.
 */
package com.cy.track.info.manage

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.cy.track.info.config.SdkConfig
import com.cy.track.info.crash.ActivityTracker
import com.cy.track.info.crash.CrashHandler
import com.cy.track.info.diagnostics.Logger
import com.cy.track.info.diagnostics.TrackConfigPrefs
import com.cy.track.info.entity.EventProp
import com.cy.track.info.entity.EventSrc
import com.cy.track.info.entity.EventType
import com.cy.track.info.entity.PubProp
import com.cy.track.info.entity.SdkType
import com.cy.track.info.entity.UrlType
import com.cy.track.info.logs.LogEvent
import com.cy.track.info.logs.LogManager
import com.cy.track.info.net.LoggerService
import com.cy.track.info.net.api.ApiService
import com.cy.track.info.sdk.InitConfig
import com.cy.track.info.sdk.PrivacyConfig
import com.cy.track.info.utils.CommonParamsUtils
import okhttp3.Dns
import org.json.JSONObject

class TrackerApi {

    /**
     * Assigned by init; initDynamicProps and every method that writes preferences read it, so
     * calling them earlier throws inside their try blocks and only a failure log results.
     */
    lateinit var context: Context


    /**
     * SDK是否初始化
     */
    private var initialized = false

    /**
     * Created on the first getLoggerService call, which may be from reportEvent or flush rather
     * than init.
     */
    private val mLoggerService by lazy { LoggerService() }

    /**
     * 隐私合规配置
     */
    private var agreePrivacy = false


    /**
     * 计时器ID -> Pair<开始时间, 累计时长>
     */
    private val timers = mutableMapOf<String, Pair<Long, Long>>()


    /**
     * 公共参数
     */
    private val publicProps = JSONObject()

    /**
     * 动态埋点参数
     */
    private val dynamicProps = JSONObject()

    /**
     * Delegates to LoggerService.close; if nothing was reported yet, the lazy instance is created
     * here just to be closed.
     */
    fun flush() {
        getLoggerService().close()
    }

    /**
     * 记录页面浏览
     *
     * @param activity 页面标识(Activity)
     */
    fun trackActivity(activity: Activity, jsonObject: JSONObject) {
        // An activity whose title is empty is reported under its fully qualified class name
        // instead.
        val pageName = activity.title.toString().ifEmpty {
            activity.javaClass.name
        }
        trackPageView(pageName, jsonObject)
    }


    /**
     * 核心模块初始化
     */
    fun initCore(context: Application) {
        // Only the crash handler is set up here, with an SDK version name and a package filter
        // applied before it attaches to the application.
        CrashHandler.getInstance()
            .setSdkVersionName("1.0.5.5")
            .setPackageFilter("com.cy.track")
            .init(context)
    }

    /**
     * 初始化SDK
     *
     * @param context 上下文对象（必须是Application Context）
     * @param initConfig 初始化配置
     */
    public fun init(context: Application, initConfig: InitConfig) {
        // Assigned before the initialized check, so a repeated call still replaces the stored
        // context.
        this.context = context
        if (!initialized) {
            LogManager.start()
            initCore(context)
            // Must follow the context assignment, because restoring dynamic props reads
            // preferences through it.
            initDynamicProps()
            // When prepare fails, DNS, public props and the logger service are skipped and
            // initialized stays false, but LogEvent.eventCrash below still runs.
            if (prepare(context, initConfig)) {
                configOkhttpDns(initConfig.okhttpDNS)
                initPublicProps(initConfig.agreePrivacy)
                // Success is reported through the callback with code 0 only once the logger
                // service signals it is ready.
                getLoggerService().init(context) {
                    initialized = true
                    initConfig.callback?.onResult(0, "NovaTracker初始化成功！")
                    LogEvent.log(
                        LogEvent.EVENT.SDK_INIT,
                        params = mapOf("message" to "NovaTracker初始化成功！")
                    )
                }.setOnTokenReady {
                    // Network info is added to publicProps only if consent was given by the time
                    // the token becomes ready.
                    if (agreePrivacy) {
                        CommonParamsUtils.putNetInfo(publicProps)
                    }
                }
            }
            LogEvent.eventCrash()
        } else {
            // An already initialized tracker only answers the callback with code 0 and does no
            // work.
            initConfig.callback?.onResult(0, "NovaTracker已经初始化成功！")
        }
    }

    /**
     * 记录视图点击
     *
     * @param view    需要监控的视图
     */
    fun trackView(view: View, jsonObject: JSONObject) {
        // The click target is the view class name joined to its id, e.g.
        // "android.widget.Button:-1" for a button without an id.
        trackClick(url = "${view.javaClass.name}:${view.id}", jsonObject)
    }

    /**
     * 记录Fragment显示
     *
     * @param fragment    需要监控的Fragment
     */
    fun trackFragment(fragment: Fragment, jsonObject: JSONObject) {
        val pageName = fragment.javaClass.name
        trackPageView(pageName, jsonObject)
    }

    /**
     * 更新隐私合规配置
     */
    fun setPrivacyConfig(privacyConfig: PrivacyConfig) {
        // Always treats consent as given: the config values are copied into SdkConfig and the
        // common params are merged into publicProps.
        initPublicProps(true, privacyConfig)
    }


    /**
     * Removing a key that is absent leaves the map as it was but still rewrites the preferences.
     */
    @Synchronized
    fun deleteDynamicProp(propKey: String) {
        try {
            dynamicProps.remove(propKey)
            TrackConfigPrefs.putString(context, DYNAMIC_PROP_KEY, dynamicProps.toString())
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "deleteDynamicProp error: ${e.message}"))
        }
    }
    /**
     * 自增数值类型的动态参数（如当前值为10，传入5）
     * 非数值类型自动忽略
     * @param propKey 参数键
     * @param number 自增值
     */
    @Synchronized
    fun incrementProp(propKey: String, number: Number) {
        try {
            val currentValue = dynamicProps[propKey]
            // An absent key (null) is also not a Number, so nothing is created or written.
            if (currentValue !is Number) return // 非数值类型忽略

            // The increment's type picks the arithmetic: current 10 plus Long 5 stores Long 15,
            // while current 2.5 plus Int 1 truncates to 2 + 1 = 3; other Number types such as
            // Short store 0.
            val result = when (number) {
                is Int -> currentValue.toInt() + number.toInt()
                is Long -> currentValue.toLong() + number.toLong()
                is Float -> currentValue.toFloat() + number.toFloat()
                is Double -> currentValue.toDouble() + number.toDouble()
                else -> 0 // 不支持的类型写入0
            }
            dynamicProps.remove(propKey)
            dynamicProps.put(propKey, result)
            TrackConfigPrefs.putString(context, DYNAMIC_PROP_KEY, dynamicProps.toString())
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "incrementProp error: ${e.message}"))
        }
    }

    /**
     * 追加标签/枚举到动态参数（如["新用户"]追加"VIP"）
     * **原有基础上追加，支持追加多个**
     * @param propKey 参数键
     * @param value 追加值
     */
    fun appendDynamicProp(propKey: String, value: String) {
        // Wraps the single value in a set so both overloads share one path.
        appendDynamicProp(propKey, setOf(value))
    }

    /**
     * 追加标签/枚举到动态参数（如["新用户"]追加"VIP"）
     * **原有基础上追加，支持追加多个**。
     * @param propKey 参数键
     * @param values 追加的多个值
     */
    @Synchronized
    fun appendDynamicProp(propKey: String, values: Set<String>) {
        try {
            // getString throws JSONException when the key is absent, so appending to a missing
            // prop only logs a failure; non-string values are read as their string form.
            val currentValue = dynamicProps.getString(propKey)
            // Every value gets a trailing comma: current "new," plus {"VIP","A"} gives
            // "new,VIP,A,". Repeats of values already in the string are not removed.
            val result = currentValue + values.joinToString(separator = ",", postfix = ",")
            dynamicProps.remove(propKey)
            dynamicProps.put(propKey, result)
            TrackConfigPrefs.putString(context, DYNAMIC_PROP_KEY, dynamicProps.toString())
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "appendDynamicProp error: ${e.message}"))
        }
    }

    /**
     * 记录自定义事件追踪
     *
     * @param event     事件名称（如：button_click）
     * @param jsonObject    自定义事件属性
     */
    fun trackEvent(event: String, jsonObject: JSONObject) {
       // The caller's event name becomes the event id, with a duration of 0.
       val props = JSONObject()
        props.put(EventProp.UNI_ID.value, CommonParamsUtils.generateRandomId())
        props.put(EventProp.EVT_ID.value, event)
        props.put(EventProp.EVT_DUR.value, 0)
        reportEvent(props, jsonObject)
    }

    /**
     * 配置OkHttp的DNS解析器。
     * @param okhttpDNS 自定义DNS解析器实例，需实现Dns接口
     */
    public fun configOkhttpDns(okhttpDNS: Dns?) {
        Logger.debug(TAG, "configOkhttpDNS: $okhttpDNS")
        // A null resolver leaves whatever DNS ApiService already has.
        okhttpDNS?.let { ApiService.setDns(it) }
    }

    /**
     * 埋点动态参数
     *
     * @param jsonObject
     */
    @Synchronized
    fun setDynamicProps(jsonObject: JSONObject) {
        // Keys in the input overwrite same-named dynamic props, other props stay, and the
        // preferences are written once after the loop.
        try {
            for (key in jsonObject.keys()) {
                if (dynamicProps.has(key)) {
                    dynamicProps.remove(key)
                }
                dynamicProps.put(key, jsonObject.get(key))
            }
            TrackConfigPrefs.putString(context, DYNAMIC_PROP_KEY, dynamicProps.toString())
            Logger.error(TAG, "setDynamicProp dynamicProps:" + dynamicProps)
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "setDynamicProp error: ${e.message}"))
        }
    }

    /**
     * Adds timestamp, source and SDK fields to the caller's own json object, which is changed in
     * place.
     */
    fun reportEvent(json: JSONObject, evtJsonObject: JSONObject? = null) {
        try {
            json.put(EventProp.EVT_TS.value, System.currentTimeMillis())
            json.put(EventProp.EVT_SRC.value, EventSrc.CLIENT.value)
            json.put(EventProp.SDK_TYPE.value, SdkType.ANDROID.value)
            json.put(EventProp.SDK_MODE.value, SdkConfig.sdkMode.value)
            json.put(EventProp.SDK_VER.value, SdkConfig.sdkVersion)
            json.put(EventProp.SDK_APP.value, SdkConfig.appId)
            // EVT_PROP is present only when caller properties are given; login and logout pass
            // none.
            evtJsonObject?.let {
                json.put(EventProp.EVT_PROP.value, evtJsonObject)
            }
            json.put(EventProp.DYN_PROP.value, dynamicProps)
            json.put(EventProp.PUB_PROP.value, publicProps)
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "reportEventLog error: ${e.message}"))
        }

        // Outside the try, so an event is still cached even if adding a field failed, with
        // whatever fields were added before the failure.
        getLoggerService().cacheLog(json)
    }


    /**
     * 初始化公共参数
     * @param agreePrivacy 是否同意隐私协议：true表示同意，false表示不同意
     * @param privacyConfig 隐私合规配置：包含userId、deviceId、oaid、imei、province、city、latitude、longitude
     */
    fun initPublicProps(agreePrivacy: Boolean, privacyConfig: PrivacyConfig? = null) {
        // Stores the consent flag, copies any privacy config into SdkConfig, and then rebuilds
        // publicProps from SdkConfig.
        try {
            this.agreePrivacy = agreePrivacy
            privacyConfig?.let {
                SdkConfig.customUserId = it.userId
                SdkConfig.customDeviceId = it.deviceId
                SdkConfig.oaid = it.oaid
                SdkConfig.imei = it.imei
                SdkConfig.province = it.province
                SdkConfig.city = it.city
                SdkConfig.latitude = it.latitude
                SdkConfig.longitude = it.longitude
            }


            // These six fields are written whether or not consent was given, from values set by
            // prepare or by the latest privacy config.
            publicProps.apply {
                put(PubProp.PROVINCE.value, SdkConfig.province)
                put(PubProp.CITY.value, SdkConfig.city)
                put(PubProp.LOC_LAT.value, SdkConfig.latitude)
                put(PubProp.LOC_LNG.value, SdkConfig.longitude)
                put(PubProp.DEVICE_OAID.value, SdkConfig.oaid)
                put(PubProp.DEVICE_IMEI.value, SdkConfig.imei)
            }

            // Common params are merged only with consent, and they replace any same-named keys
            // already present.
            if (agreePrivacy) {
                val commonParams = CommonParamsUtils.buildCommonParams()
                for (key in commonParams.keys()) {
                    publicProps.put(key, commonParams.get(key))
                }
            }
            LogEvent.globalParams = publicProps
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "initPublicProps error: ${e.message}"))
        }
    }

    /**
     * 获取设备ID
     */
    fun getDeviceId(): String {
        // Throws JSONException when no DEVICE_ID has been put, for example when setDeviceId was
        // never called.
        return publicProps.getString(PubProp.DEVICE_ID.value)
    }

    fun login(userId: String) {
        // The user id is set first, so publicProps already holds it when the login event is
        // reported.
        setUserId(userId)
        val event = JSONObject()
        event.put(EventProp.UNI_ID.value, CommonParamsUtils.generateRandomId())
        event.put(EventProp.EVT_ID.value, EventType.LOGIN.value)
        event.put(EventProp.EVT_DUR.value, 0)
        reportEvent(event)
    }



    /**
     * The timer entry is removed before reporting, so ending the same key a second time reports
     * nothing.
     */
    fun trackTimerEnd(startTimeKey: String, jsonObject: JSONObject) {
        try {
            if (timers.containsKey(startTimeKey)) {
                val (startTime, duration) = timers[startTimeKey] ?: return
                // Adds the time since the last stored start, none while paused (start 0). Continuing
                // the example, end at 12000 gives 3000 + 2000 = 5000. An unknown key reports nothing.
                val currentDuration = duration + if (startTime == 0L) 0L else System.currentTimeMillis() - startTime
                timers.remove(startTimeKey)

                val event = JSONObject()
                event.put(EventProp.UNI_ID.value, CommonParamsUtils.generateRandomId())
                event.put(EventProp.EVT_ID.value, EventType.DURATION.value)
                event.put(EventProp.EVT_DUR.value, currentDuration)
                reportEvent(event, jsonObject)
            }
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "trackTimerEnd error: ${e.message}"))
        }
    }

    /**
     * 设置公共属性
     * @param jsonObject 公共属性
     */
    @Synchronized
    fun setPublicProps(jsonObject: JSONObject) {
        // Only adds keys that are absent: with {"a":1} present, input {"a":2,"b":3} keeps a as 1
        // and adds b. This differs from setDynamicProps, which overwrites.
        try {
            for (key in jsonObject.keys()) {
                if (!publicProps.has(key)) {
                    publicProps.put(key, jsonObject.get(key))
                }
            }
            Logger.error("setPublicProp publicProps:" + publicProps)
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "setPublicProp error: ${e.message}"))
        }
    }


    /**
     * 初始化SDK准备就绪
     *
     * @param application 上下文对象（必须是Application Context）
     * @param initConfig 初始化配置
     * @return 初始化是否成功
     */
    fun prepare(application: Application, initConfig: InitConfig): Boolean {
        // Rejects with code -1 when SdkConfig is already initialized or the app id is null or
        // empty. Otherwise it copies every init field into SdkConfig.
        if (SdkConfig.isInitialized()) {
            initConfig.callback?.onResult(-1, "NovaTracker已经初始化，请勿重复执行")
            return false
        }
        if (initConfig.appId.isNullOrEmpty()) {
            initConfig.callback?.onResult(-1, "NovaTracker初始化失败: App ID 为空")
            return false
        }
        SdkConfig.application = application
        SdkConfig.appId = initConfig.appId
        SdkConfig.sdkMode = initConfig.sdkMode
        SdkConfig.trackingEnabled = initConfig.debugMode
        SdkConfig.customUserId = initConfig.userId
        SdkConfig.customDeviceId = initConfig.deviceId
        SdkConfig.oaid = initConfig.oaid
        SdkConfig.imei = initConfig.imei
        SdkConfig.province = initConfig.province
        SdkConfig.city = initConfig.city
        SdkConfig.latitude = initConfig.latitude
        SdkConfig.longitude = initConfig.longitude

        //注册Activity生命周期监听
        application.registerActivityLifecycleCallbacks(ActivityTracker())
        return true
    }



    /**
     * 退出登录
     *
     */
    fun logout() {
        // The logout event is reported first; after that the custom user id is cleared in
        // SdkConfig and preferences, and USER_ID is refreshed from CommonParamsUtils.getUserId.
        val event = JSONObject()
        event.put(EventProp.UNI_ID.value, CommonParamsUtils.generateRandomId())
        event.put(EventProp.EVT_ID.value, EventType.LOGOUT.value)
        event.put(EventProp.EVT_DUR.value, 0)
        reportEvent(event)

        try {
            SdkConfig.customUserId = ""
            TrackConfigPrefs.putString(context, "user_id", "")
            publicProps.put(PubProp.USER_ID.value, CommonParamsUtils.getUserId())
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "logout error: ${e.message}"))
        }
    }

    /**
     * 获取动态参数
     * @return 动态参数
     */
    fun getDynamicProps(): JSONObject {
        // Returns the live object; a caller's edits change later events but are not saved to
        // preferences.
        return dynamicProps
    }

    /**
     * 设置设备ID
     */
    fun setDeviceId(deviceId: String) {
        // Updates SdkConfig and publicProps only; this method writes nothing to preferences.
        SdkConfig.customDeviceId = deviceId
        publicProps.remove(PubProp.DEVICE_ID.value)
        publicProps.put(PubProp.DEVICE_ID.value, deviceId)
    }


    /**
     * 点击事件埋点
     *
     * @param url 点击对象标识
     * @param jsonObject    自定义事件属性（如：{"source":"banner"}）
     */
    fun trackClick(url: String, jsonObject: JSONObject) {
        val event = JSONObject()
        event.put(EventProp.UNI_ID.value, CommonParamsUtils.generateRandomId())
        event.put(EventProp.EVT_ID.value, EventType.CLICK.value)
        // The target identifier goes under VIEW_URL; trackView feeds this with its class-and-id
        // string.
        event.put(UrlType.VIEW_URL.value, url)
        event.put(EventProp.EVT_DUR.value, 0)

        reportEvent(event,jsonObject)
    }


    /**
     * 记录应用安装事件
     *
     * @param jsonObject   自定义事件属性（如：{"source":"channel","campaign":"summer_sale"}）
     */
    fun trackInstall(jsonObject: JSONObject) {
        val event = JSONObject()
        event.put(EventProp.UNI_ID.value, CommonParamsUtils.generateRandomId())
        event.put(EventProp.EVT_ID.value, EventType.INSTALL.value)
        event.put(EventProp.EVT_DUR.value, 0)
        // Nothing here prevents repeats; each call reports another install event.
        reportEvent(event, jsonObject)
    }
    /**
     * Internal accessor that forces creation of the lazy service.
     */
    internal fun getLoggerService(): LoggerService{
        return mLoggerService
    }


    /**
     * 设置用户ID
     * @param userId 用户唯一标识（如：a823-1000-2000-3000-4000-6000-7000-8888）
     */
    fun setUserId(userId: String) {
        SdkConfig.customUserId = userId
        publicProps.remove(PubProp.USER_ID.value)
        publicProps.put(PubProp.USER_ID.value, userId)
    }

    /**
     * 页面浏览埋点
     *
     * @param url 页面标识（如：HomeActivity）
     * @param jsonObject    自定义事件属性（如：{"source":"banner"}）
     */
    fun trackPageView(url: String, jsonObject: JSONObject) {
        val event = JSONObject()
        event.put(EventProp.UNI_ID.value, CommonParamsUtils.generateRandomId())
        event.put(EventProp.EVT_ID.value, EventType.VIEW.value)
        // Unlike the other event builders, page views carry no EVT_DUR field.
        event.put(UrlType.PAGE_URL.value, url)
        reportEvent(event, jsonObject)
    }

    /**
     * 计时器开始（如页面浏览开始）
     * @return 返回计时器ID
     */
    fun trackTimerStart(): String {
        // Each entry stores the last start time (0 while paused) and the time accumulated before it.
        val startTimeName = CommonParamsUtils.generateRandomId()
        // The returned id is the only handle that pause, resume and end accept.
        timers[startTimeName] = Pair(System.currentTimeMillis(), 0L)
        return startTimeName
    }

    fun initDynamicProps() {
        try {
            // An empty default means nothing is restored when no saved value exists; saved keys
            // overwrite any same-named props already in memory, and malformed JSON is only logged.
            val dynamicPropsString = TrackConfigPrefs.getString(context, DYNAMIC_PROP_KEY, "")
            if (!dynamicPropsString.isNullOrEmpty()) {
                val jsonObject = JSONObject(dynamicPropsString)
                for (key in jsonObject.keys()) {
                    dynamicProps.put(key, jsonObject.get(key))
                }
            }
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "initDynamicProps error: ${e.message}"))
        }
    }

    /**
     * 继续计时器（如页面从暂停恢复）
     */
    fun trackTimerResume(startTimeKey: String) {
        // Unknown keys and timers that are already running are left unchanged.
        try {
            if (timers.containsKey(startTimeKey)) {
                // Keeps the accumulated duration and restarts the clock of a paused timer. Continuing
                // the example, resume at 10000 stores start 10000 and duration 3000.
                timers[startTimeKey]?.let { (startTime, duration) ->
                    if (startTime == 0L) timers[startTimeKey] = Pair(System.currentTimeMillis(), duration)
                }
            }
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "trackTimerResume error: ${e.message}"))
        }
    }

    /**
     * 获取用户ID
     */
    fun getUserId(): String {
        // Throws JSONException when USER_ID has not been put yet.
        return publicProps.getString(PubProp.USER_ID.value)
    }

    /**
     * 暂停计时器（如页面退到后台）
     */
    fun trackTimerPause(startTimeKey: String) {
        // Unknown keys are ignored without a log.
        try {
            if (timers.containsKey(startTimeKey)) {
                timers[startTimeKey]?.let { (startTime, duration) ->
                    val currentTime = System.currentTimeMillis()
                    // Adds the time since the last start and marks the timer paused (start 0); a
                    // second pause adds nothing. For example, start at 1000 and pause at 4000 give
                    // duration 3000 and start 0.
                    val currentDuration = duration + if (startTime == 0L) 0L else currentTime - startTime
                    timers[startTimeKey] = Pair(0L, currentDuration)
                }
            }
        } catch (e: Exception) {
            LogEvent.log(LogEvent.EVENT.TRACKER, LogEvent.STATUS.FAILURE, mapOf("message" to "trackTimerPause error: ${e.message}"))
        }
    }




    companion object {
        /**
         * Preferences key holding the dynamic props as a JSON string, written whenever they change
         * and read by initDynamicProps.
         */
        const val DYNAMIC_PROP_KEY = "track_dynamic_prop"

        const val TAG: String = "TrackerApi"
    }


}
