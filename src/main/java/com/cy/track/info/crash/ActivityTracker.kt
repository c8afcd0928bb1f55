/*
 * Reports page views from activity lifecycle callbacks: each resume and pause sends a screen event
 * through TrackerInstant, and the other callbacks only log. The two reporting callbacks share
 * resumeTime and lastActivityName. That lets a pause event carry how long the page stayed resumed,
 * and a resume event name the page left before it. The callbacks fire only once an instance is
 * registered with the application.
 */
package com.cy.track.info.crash

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.cy.track.info.diagnostics.Logger
import com.cy.track.info.entity.EventProp
import com.cy.track.info.entity.PageType
import com.cy.track.info.sdk.TrackerInstant

import org.json.JSONObject

class ActivityTracker : Application.ActivityLifecycleCallbacks {

    private val tag = ActivityTracker::class.java.simpleName
    /**
     * Set on every resume and never cleared by this class, so it keeps the last resumed activity
     * even after that activity pauses or is destroyed.
     */
    var currentActivity: Activity? = null
    /**
     * Starts at construction time, so a pause with no earlier resume still yields a duration.
     */
    private var resumeTime : Long = System.currentTimeMillis()
    private var lastActivityName : String = ""

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
        Logger.info(tag, "ActivityCreated: ${activity.javaClass.simpleName}")
    }

    override fun onActivityStarted(activity: Activity) {
        Logger.info(tag, "ActivityStarted: ${activity.javaClass.simpleName}")
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.info(tag, "ActivityResumed: ${activity.javaClass.simpleName}")
        resumeTime = System.currentTimeMillis()
        currentActivity = activity //更新一下当前activity
        val currentName = activity.javaClass.name
        TrackerInstant.trackViewScreen(activity,
            JSONObject().also {
                // Resume events carry zero duration, because the elapsed time is reported by the
                // matching pause.
                it.put(EventProp.EVT_DUR.value, 0)
                it.put(PageType.RESUME.value, currentName);
                it.put(PageType.PAUSE.value, lastActivityName)
            }
        )
        lastActivityName = currentName
    }

    override fun onActivityPostStarted(activity: Activity) {
        Logger.info(tag, "ActivityPostStarted: ${activity.javaClass.simpleName}")
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.info(tag, "ActivityPaused: ${activity.javaClass.simpleName}")
        val currentName = activity.javaClass.name
        // Example: resumed at 1000 ms and paused at 4500 ms gives a duration of 3500.
        val cost = System.currentTimeMillis() - resumeTime
        TrackerInstant.trackViewScreen(activity,
            JSONObject().also {
                it.put(EventProp.EVT_DUR.value, cost)
                it.put(PageType.PAUSE.value, currentName)
            }
        )
        // Stores the paused page so the next resume reports it as the page that was left.
        lastActivityName = currentName
    }

    override fun onActivityPostStopped(activity: Activity) {
        Logger.info(tag, "ActivityPostStopped: ${activity.javaClass.simpleName}")
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.info(tag, "ActivityStopped: ${activity.javaClass.simpleName}")
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
        Logger.info(tag, "ActivitySaveInstanceState: ${activity.javaClass.simpleName}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger.info(tag, "ActivityDestroyed: ${activity.javaClass.simpleName}")
    }
}
