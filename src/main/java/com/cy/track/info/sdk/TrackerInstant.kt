/*
 * Exposes the SDK's public calls as one singleton that forwards each call unchanged to a single
 * TrackerApi and returns its result. That TrackerApi is built on the first call of any method, not
 * when the class loads. Most methods carry @JvmStatic so Java can call them as statics. The View,
 * Activity and Fragment overloads do not, so Java reaches them through INSTANCE.
 */
package com.cy.track.info.sdk

import android.app.Activity
import android.app.Application
import android.view.View
import androidx.fragment.app.Fragment
import com.cy.track.info.manage.TrackerApi
import kotlin.jvm.JvmStatic
import org.json.JSONObject

// 主要的API

@Suppress("unused", "UNUSED_PARAMETER")
object TrackerInstant {

    /**
     * Nothing here requires init to come before the other methods; each method forwards directly.
     */
    @JvmStatic
    fun init(application: Application, initConfig: InitConfig) = trackerApi.init(application, initConfig)

    @JvmStatic
    fun initPrivacy(privacyConfig: PrivacyConfig) = trackerApi.setPrivacyConfig(privacyConfig)

    @JvmStatic
    fun appendDynamicProp(propKey: String, value: String) = trackerApi.appendDynamicProp(propKey, value)

    /**
     * Takes a set of strings, unlike the single-string overload above.
     */
    @JvmStatic
    fun appendDynamicProp(propKey: String, values: MutableSet<String>) = trackerApi.appendDynamicProp(propKey, values)

    /**
     * Close forwards only to flush; nothing else is released here.
     */
    @JvmStatic
    fun close() = trackerApi.flush()

    @JvmStatic
    fun deleteDynamicProp(propKey: String) = trackerApi.deleteDynamicProp(propKey)

    @JvmStatic
    fun getDeviceId() = trackerApi.getDeviceId()

    @JvmStatic
    fun getDynamicProps() = trackerApi.getDynamicProps()

    @JvmStatic
    fun getUserId() = trackerApi.getUserId()

    @JvmStatic
    fun incrementDynamicProp(propKey: String, number: Number) = trackerApi.incrementProp(propKey, number)

    @JvmStatic
    fun login(userId: String) = trackerApi.login(userId)

    @JvmStatic
    fun logout() = trackerApi.logout()

    @JvmStatic
    fun setDeviceId(identifyId: String) = trackerApi.setDeviceId(identifyId)

    /**
     * These two setters take a whole JSONObject rather than a key and a value.
     */
    @JvmStatic
    fun setDynamicProp(jsonObject: JSONObject) = trackerApi.setDynamicProps(jsonObject)

    @JvmStatic
    fun setPublicProp(jsonObject: JSONObject) = trackerApi.setPublicProps(jsonObject)

    @JvmStatic
    fun setUserId(userId: String) = trackerApi.setUserId(userId)

    @JvmStatic
    fun track(event: String, jsonObject: JSONObject) = trackerApi.trackEvent(event, jsonObject)

    @JvmStatic
    fun trackAppInstall(jsonObject: JSONObject) = trackerApi.trackInstall(jsonObject)

    @JvmStatic
    fun trackTimerEnd(startTimeKey: String, jsonObject: JSONObject) = trackerApi.trackTimerEnd(startTimeKey, jsonObject)

    @JvmStatic
    fun trackTimerPause(startTimeKey: String) = trackerApi.trackTimerPause(startTimeKey)

    @JvmStatic
    fun trackTimerResume(startTimeKey: String) = trackerApi.trackTimerResume(startTimeKey)

    @JvmStatic
    fun trackTimerStart() = trackerApi.trackTimerStart()

    @JvmStatic
    fun trackViewClick(url: String, jsonObject: JSONObject) = trackerApi.trackClick(url, jsonObject)

    @JvmStatic
    fun trackViewScreen(url: String, jsonObject: JSONObject) = trackerApi.trackPageView(url, jsonObject)

    fun trackViewClick(view: View, jsonObject: JSONObject) = trackerApi.trackView(view, jsonObject)

    fun trackViewScreen(activity: Activity, jsonObject: JSONObject) = trackerApi.trackActivity(activity, jsonObject)

    fun trackViewScreen(fragment: Fragment, jsonObject: JSONObject) = trackerApi.trackFragment(fragment, jsonObject)

    /**
     * Uses lazy's default synchronized mode, so concurrent first calls still share one instance.
     */
    private val trackerApi by lazy { TrackerApi() }
}
